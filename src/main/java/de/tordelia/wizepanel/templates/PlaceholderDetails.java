package de.tordelia.wizepanel.templates;

/**
 * A placeholder used by an element of a template: its name, current value and format.
 */
public class PlaceholderDetails {
	public String name;
	public String value;
	public String fmt;

	public PlaceholderDetails(String name, String value, String fmt) {
		this.name = name;
		this.value = value;
		this.fmt = fmt;
	}
}
