package de.tordelia.wizepanel.prot.basic;

/**
 * Tells which operating system the program runs on.
 */
public class WpOsValidator {

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
