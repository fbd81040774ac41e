package de.tordelia.wizepanel.core.locator;

public class WpLocatorStaticFactory {

	private static WpSystemLocator systemLocator = null;
	private static WpServiceLocator serviceLocator = null;

	/**
	 * Creating an instance replaces both shared locators with new ones, outside the lock used by
	 * the getters.
	 */
	public WpLocatorStaticFactory() {
		systemLocator = new WpSystemLocator();
		serviceLocator = new WpServiceLocator(systemLocator);
	}

	public static synchronized WpSystemLocator getSystemLocator() {
		if (null == systemLocator) {
			systemLocator = new WpSystemLocator();
		}
		return systemLocator;
	}

	public static synchronized WpServiceLocator getServiceLocator() {
		if (null == serviceLocator) {
			// Built on the shared system locator, which is created first if needed.
			serviceLocator = new WpServiceLocator(getSystemLocator());
		}
		return serviceLocator;
	}

}
