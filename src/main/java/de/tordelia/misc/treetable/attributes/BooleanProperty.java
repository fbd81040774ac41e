/*
 * Holds a boolean shown as an editable leaf with a boolean editor and renderer, converted to and
 * from text with bool2str and str2bool.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.core.WpUtils;

public class BooleanProperty extends AbstractAttribute {
	private boolean value;


	public BooleanProperty(String name, boolean value) {
		super(name);
		this.value = value;
	}

	public BooleanProperty(AbstractAttribute parent, String name, boolean value) {
		super(parent, name);
		this.value = value;
	}

	public String  getValue()      { return WpUtils.bool2str(this.value); }
	public boolean isProperty()    { return true; }
	protected void setInternalValue(String new_value) {
		// Writes are ignored while disabled, but setValue still sends its change notices.
		if   (isEnabled())
		      value = WpUtils.str2bool(new_value);
	}

	public EditorType   getEditorType()   { return EditorType.BOOLEAN;  }
	public RendererType getRendererType() { return RendererType.BOOLEAN; }
}
