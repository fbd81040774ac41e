package de.tordelia.wizepanel.ide.views.adapters.wizard;

import org.eclipse.jface.dialogs.IMessageProvider;

public class WizardError {

	private String msg = null;
	/**
	 * Type ERROR is a blocking error and WARNING an ignorable warning. A warning leaves notSet true,
	 * so later checks still run.
	 */
	private int type = IMessageProvider.ERROR;

	public void setError(String msg) { this.msg = msg; this.type = IMessageProvider.ERROR; }
	public void setIgnorableWarning(String msg) { this.msg = msg; this.type = IMessageProvider.WARNING; }

	@Override
	public boolean equals(Object arg0) {
		if(arg0 instanceof String) {
			if(msg == null) return arg0 == null;
			else return msg.equals(arg0);
		}
		return super.equals(arg0);
	}

	public boolean notSet() { return msg == null || type != IMessageProvider.ERROR; }

	public boolean canNext() { return msg == null || type == IMessageProvider.WARNING; }

	public String msg() { return msg; }
	public int type() { return type; }
}
