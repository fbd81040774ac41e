package de.tordelia.wizepanel.core;

/**
 * Runtime settings shared by all parts.
 */
public class WpCore {

	public static final String HOME_ENV_VAR = "WIZEPANEL_HOME";

	/**
	 * The home folder (conf/, system/, logs/ ...) from the environment variable WIZEPANEL_HOME, or the
	 * current directory when it is unset.
	 */
	public static String homeDir() {
		final String home = System.getenv(HOME_ENV_VAR);
		return null != home ? home : ".";
	}
}
