/*
 * Leaf integer property whose inclusive range is applied only when a string is written back. The
 * constructors store the initial value as given, even if it lies outside the range, and the range
 * defaults to the full int span.
 */
package de.tordelia.misc.treetable.attributes;

public class IntegerProperty extends AbstractAttribute {	
	private int value;
	private int min = Integer.MIN_VALUE;
	private int max = Integer.MAX_VALUE;

	public IntegerProperty(String name, int value) {
		super(name);
		this.value = value;
	}

	public IntegerProperty(String name, int value, int min, int max) {
		super(name);
		this.value = value;
		this.min = min;
		this.max = max;
	}

	public IntegerProperty(AbstractAttribute parent, String name, int value) {
		super(parent, name);
		this.value = value;
	}

	public IntegerProperty(AbstractAttribute parent, String name, int value, int min, int max) {
		super(parent, name);
		this.value = value;
		this.min = min;
		this.max = max;
	}

	@Override
	public String getValue() {
		return Integer.toString(value);
	}

	@Override
	public void setInternalValue(String value) {
		// Throws NumberFormatException for text that is not an integer. A parsed value outside
		// [min, max] is dropped without error, so with min 0 and max 23, writing "24" keeps the
		// old value.
		int val = Integer.parseInt(value);

		if ((val >= min) && (val <= max)) {
			this.value = val;
		}
	}

	@Override
	public boolean isProperty() {
		return true;
	}

	@Override
	public EditorType getEditorType() {
		return EditorType.NUMBER;
	}

	public int min() {
		return min;
	}

	public int max() {
		return max;
	}
}
