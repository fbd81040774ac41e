package de.tordelia.wizepanel.core.locator;

/**
 * One setting of a locator: its key in the property file, its default value, and whether the value
 * is a path below the home folder.
 */
public interface IWpLocatorPropertyType {
	String getName();

	String getValue();

	boolean isFileOrDirectory();
}
