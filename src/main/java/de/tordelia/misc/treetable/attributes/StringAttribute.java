/*
 * Leaf property storing free text. getValue returns exactly what was last stored, and writes
 * replace it without checks, so null passes through unchanged.
 */
package de.tordelia.misc.treetable.attributes;

public class StringAttribute extends AbstractAttribute {
	private String value;

	public StringAttribute(String name, String value) {
		super(name);
		this.value = value;
	}

	public StringAttribute(AbstractAttribute parent, String name, String value) {
		super(parent, name);
		this.value = value;
	}

	@Override
	public boolean isProperty() {
		return true;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setInternalValue(String value) {
		this.value = value;
	}
}
