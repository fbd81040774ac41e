/*
 * Leaf property holding one image file name as its string value. Writes replace it without checks,
 * null included, and the IMAGE editor type selects the input offered for it.
 */
package de.tordelia.misc.treetable.attributes;

public class ImageFileProperty extends AbstractAttribute {	
	private String image_name;

	public ImageFileProperty(String name, String image_name) {
		super(name);

		this.image_name = image_name;
	}

	public ImageFileProperty(AbstractAttribute parent, String name, String image_name) {
		super(parent, name);

		this.image_name = image_name;
	}

	@Override
	public String getValue() {
		return image_name;
	}

	@Override
	public boolean isProperty() {
		return true;
	}
	
	@Override
	public void setInternalValue(String value) {
		image_name = value;
	}	

	@Override
	public EditorType getEditorType() {
		return EditorType.IMAGE;
	}
}
