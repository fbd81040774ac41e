/*
 * Fixed node named root-property whose value is always "the-invisible-root". It is not a property
 * and ignores writes.
 */
package de.tordelia.misc.treetable.attributes;

public class RootProperty extends AbstractAttribute {
	public RootProperty() {
		super("root-property");
	}

	@Override
	public String getValue() {
		return "the-invisible-root";
	}

	@Override
	public boolean isProperty() {
		return false;
	}

	@Override
	public void setInternalValue(String value) {
		// Do nothing
	}
}
