/*
 * Base for a named component that can be started and stopped: subclasses supply run, stop and
 * isRunning, while this class holds the name, the essential flag and the run, show and
 * error-on-run flags.
 */
package de.tordelia.wizepanel.server;

abstract class AppWrapper {


	private final String app_name;
	private boolean do_run = true;
	private boolean do_show = true;
	private final Services services;

	private boolean error_on_run = false;

	private final boolean essential;


	/**
	 * Delegates with show set to true.
	 */
	public AppWrapper(Services services, String name, boolean essential) {
		this(services, name, essential, true);
	}
	public AppWrapper(Services services, String name, boolean essential, boolean show) {
		this.services  = services;
		this.app_name  = name;
		this.essential = essential;
		this.do_show   = show;
	}




	public abstract boolean run();

	public boolean errorOnRun() { return this.error_on_run ;}
	public void setErrorOnRun(boolean v) { this.error_on_run = v; }


	public abstract void stop();
	public abstract boolean isRunning();

	public String getAppName() { return this.app_name; }

	public boolean doRun() { return this.do_run; }
	public void setDoRun(boolean v) { this.do_run = v; }

	public boolean isEssential() { return this.essential; }

	public boolean doShow() { return this.do_show ;}








	/**
	 * Identity rests on the name alone: hashCode uses only app_name, and equals also requires the
	 * same runtime class, so two wrappers of one subclass with one name are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((app_name == null) ? 0 : app_name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AppWrapper other = (AppWrapper) obj;
		// Two null names count as equal.
		if (app_name == null) {
			if (other.app_name != null)
				return false;
		} else if (!app_name.equals(other.app_name))
			return false;
		return true;
	}


	protected Services services() {
		return this.services;
	}
}
