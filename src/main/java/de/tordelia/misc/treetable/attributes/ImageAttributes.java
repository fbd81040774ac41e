/*
 * Groups an image's file name and two flags, fit-to-rectangle and keep-ratio, under one
 * non-property node whose own value is null and which ignores writes. The three children are each
 * created with this node as parent and hold the editable values.
 */
package de.tordelia.misc.treetable.attributes;

public class ImageAttributes extends AbstractAttribute {
	private AbstractAttribute[] children = null;

	private final ImageFileProperty file;
	private final BooleanProperty fit_to_rect;
	private final BooleanProperty keep_ratio;

	public ImageAttributes(String name, String image_name, boolean fit_to_rect, boolean keep_ratio) {
		super(name);
		
		file = new ImageFileProperty(this, "attr.image_name", image_name);
		this.fit_to_rect = new BooleanProperty(this, "attr.fit_to_rect", fit_to_rect);
		this.keep_ratio = new BooleanProperty(this, "attr.keep_ratio", keep_ratio);
		// keep_ratio is linked to fit_to_rect through disableIf with the value false.
		this.keep_ratio.disableIf(this.fit_to_rect, false);
	}

	@Override
	public String getValue() {
		return null;
	}
	
	@Override
	public boolean isProperty() {
		return false;
	}

	@Override
	protected void setInternalValue(String value) {
		// Do nothing
	}

	@Override
	public AbstractAttribute[] getChildren() {
		if (children == null) {
			// Built on the first call and reused afterwards, in file, fit, ratio order.
			children = new AbstractAttribute[] { file, fit_to_rect, keep_ratio };
		}

		return children;
	}
}
