/*
 * Holds a font edited as text: getValue formats it with font2str, and setValue replaces it with
 * whatever str2font returns for the string. A null string throws at toString.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.core.WpTemplateUtils;

import java.awt.Font;

public class FontProperty extends AbstractAttribute {
	private Font font;


	public FontProperty(String name, Font font) {
		super(name);
		this.font  = font;
	}

	public String  getValue()      { return WpTemplateUtils.font2str(font); }
	public boolean isProperty()    { return true; }
	public void setInternalValue(String new_value) {
		this.font = WpTemplateUtils.str2font( new_value.toString() );
	}



	public EditorType getEditorType() {
		return EditorType.FONT;
	}



}
