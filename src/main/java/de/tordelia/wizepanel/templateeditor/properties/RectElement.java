/*
 * Adds a line entry to the rectangle-based property list for a plain rectangle element, reading
 * line width, dash pattern, border colour and corner radius from the element.
 */
package de.tordelia.wizepanel.templateeditor.properties;

import de.tordelia.misc.treetable.attributes.AbstractAttribute;
import de.tordelia.misc.treetable.attributes.LineAttributes;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElementRect;

import java.util.LinkedHashMap;

public class RectElement extends RectBaseElement {
	private TemplateElementRect elem;
	
	public RectElement(WPTemplates app, TemplateElementRect elem) { 
		super(app,elem);
		this.elem=elem;
	}

	public void getAttributes(LinkedHashMap<String,AbstractAttribute> list) {
		// The base entries are put first, so geometry and background come before the line entry in
		// the map's insertion order.
		super.getAttributes(list);
		list.put("prop_attr.line",new LineAttributes(app,"prop_attr.line",elem.getLineWidth(), elem.getLineDashes(), elem.getBorderColor(),elem.getCornerRadius()));	
	}	
}
