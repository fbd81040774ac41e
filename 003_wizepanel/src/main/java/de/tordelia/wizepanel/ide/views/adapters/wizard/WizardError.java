package de.tordelia.wizepanel.ide.views.adapters.wizard;

public class WizardError {

	private String msg = null;
	/**
	 * Type 3 is a blocking error and 2 an ignorable warning. A warning leaves notSet true, so
	 * later checks still run.
	 */
	private int type = 3;

	public void setError(String msg) { this.msg = msg; this.type = 3; }
	public void setIgnorableWarning(String msg) { this.msg = msg; this.type = 2; }

	@Override
	public boolean equals(Object arg0) {
		if(arg0 instanceof String) {
			if(msg == null) return arg0 == null;
			else return msg.equals(arg0);
		}
		return super.equals(arg0);
	}

	public boolean notSet() { return msg == null || type != 3; }

	public boolean canNext() { return msg == null || type == 2; }

	public String msg() { return msg; }
	public int type() { return type; }
}
