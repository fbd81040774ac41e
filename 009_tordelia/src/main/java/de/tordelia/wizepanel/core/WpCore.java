package de.tordelia.wizepanel.core;

/**
 * Core settings shared by all programs.
 */
public class WpCore {

	/**
	 * The home directory of the installation, taken from the environment variable WIZEPANEL_HOME.
	 */
	public static String homeDir() {
		return System.getenv("WIZEPANEL_HOME");
	}
}
