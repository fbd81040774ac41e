package de.tordelia.wizepanel.core.locator;

public class WpLocatorStaticFactory {

	private static WpSystemLocator systemLocator = null;
	private static WpServiceLocator serviceLocator = null;

	/**
	 * Creating an instance replaces the shared service locator with a new one, under the lock
	 * used by the getters.
	 */
	public WpLocatorStaticFactory() {
		synchronized (WpLocatorStaticFactory.class) {
			systemLocator = WpSystemLocator.getLocator();
			serviceLocator = new WpServiceLocator(systemLocator);
		}
	}

	public static synchronized WpSystemLocator getSystemLocator() {
		if (null == systemLocator) {
			systemLocator = WpSystemLocator.getLocator();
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
