/*
 * Supplies the property entries for a text element. Its placeholder, text, alignment and padding
 * entries are put first, then the superclass chain adds the inherited geometry, background and
 * line entries.
 */
package de.tordelia.wizepanel.templateeditor.properties;

import de.tordelia.misc.treetable.attributes.AbstractAttribute;
import de.tordelia.misc.treetable.attributes.AlignmentProperty;
import de.tordelia.misc.treetable.attributes.PlaceholderOptions;
import de.tordelia.misc.treetable.attributes.TextOptions;
import de.tordelia.misc.treetable.attributes.TextPadding;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElementText;

import java.util.LinkedHashMap;

public class TextElement extends RectElement {
	private TemplateElementText elem;
	
	public TextElement(WPTemplates app, TemplateElementText elem) { 
		super(app,elem);
		this.elem=elem;
	}

	/**
	 * Order matters because the map keeps insertion order: for an empty map the editor gets
	 * placeholder, text, alignment, text padding, geometry, background, line. Alignment is built
	 * from the raw "attr.hor_align" and "attr.ver_align" attribute strings.
	 */
	public void getAttributes(LinkedHashMap<String,AbstractAttribute> list) {
		list.put("prop_attr.placeholder",new PlaceholderOptions("prop_attr.placeholder",elem));
		list.put("prop_attr.text",new TextOptions(app,"prop_attr.text",elem));
		list.put("prop_attr.alignment",new AlignmentProperty("prop_attr.alignment",elem.getAttribute("attr.hor_align"),elem.getAttribute("attr.ver_align")));
		list.put("prop_attr.text-padding",new TextPadding("prop_attr.text-padding",elem.getPadding()));
		super.getAttributes(list);
	}


}
