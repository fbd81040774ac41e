package de.tordelia.wizepanel.core.locator;

/**
 * A setting of a locator: its key in the property file, its built-in value and whether the value
 * names a file or directory below the home directory.
 */
public interface IWpLocatorPropertyType {
	String getName();

	String getValue();

	boolean isFileOrDirectory();
}
