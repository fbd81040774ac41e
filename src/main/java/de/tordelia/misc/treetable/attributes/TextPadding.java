/*
 * Turns a text element's padding into four non-negative integer children, one per side, each
 * parented to this node. The passed padding object is read only in the constructor, so later edits
 * live in the children.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.templates.elements.TemplateElementText;

public class TextPadding extends AbstractAttribute {
	private AbstractAttribute[] children = null;
	private final TemplateElementText.Padding _padding;

	private final IntegerProperty left;
	private final IntegerProperty top;
	private final IntegerProperty right;
	private final IntegerProperty bottom;

	public TextPadding(String name, TemplateElementText.Padding padding) {
		super(name);

		_padding = padding;

		left = new IntegerProperty(this, "attr.text_padding_left",
				_padding.left, 0, Integer.MAX_VALUE);
		top = new IntegerProperty(this, "attr.text_padding_top",
				_padding.top, 0, Integer.MAX_VALUE);
		right = new IntegerProperty(this, "attr.text_padding_right",
				_padding.right, 0, Integer.MAX_VALUE);
		bottom = new IntegerProperty(this, "attr.text_padding_bottom",
				_padding.bottom, 0, Integer.MAX_VALUE);
	}

	@Override
	public String getValue() {
		// Sides appear in left, top, right, bottom order, as in "[4,2,4,2]".
		return "[" + left.getValue() + "," + top.getValue()
				+ "," + right.getValue() + "," + bottom.getValue() + "]";
	}

	@Override
	public boolean isProperty() {
		return false;
	}

	@Override
	public void setInternalValue(String value) {
		// Writing the combined value stores nothing; it only prints a line to standard error.
		System.err.println("TextPadding.setInternalValue");
	}

	@Override
	public AbstractAttribute[] getChildren() {
		if (children == null) {
			// Built on the first call and reused afterwards.
			children = new AbstractAttribute[] { left, top, right, bottom };
		}

		return children;
	}
}
