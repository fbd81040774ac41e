/*
 * Builds the property-editor entries for a rectangle-based template element. getAttributes fills a
 * map supplied by the caller with two entries: a geometry entry from the element's current
 * position and size, and a background entry bound to the element itself. Subclasses call it to add
 * these next to their own entries.
 */
package de.tordelia.wizepanel.templateeditor.properties;

import de.tordelia.misc.treetable.attributes.AbstractAttribute;
import de.tordelia.misc.treetable.attributes.BackgroundOptions;
import de.tordelia.misc.treetable.attributes.GeometryAttribute;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElement;
import de.tordelia.wizepanel.templates.elements.TemplateElementRectBase;

import java.util.LinkedHashMap;

public class RectBaseElement extends PropertyBase {
	private TemplateElementRectBase elem;

	public RectBaseElement(WPTemplates app, TemplateElementRectBase elem) { 
		super(app);
		this.elem=elem;
	}

	/**
	 * Each key doubles as the attribute's label. Putting a key that is already present replaces
	 * its value but keeps its original place in the LinkedHashMap order.
	 */
	public void getAttributes(LinkedHashMap<String,AbstractAttribute> list) {
		list.put("prop_attr.geometry",new GeometryAttribute("prop_attr.geometry",elem.getX(),elem.getY(),elem.getWidth(),elem.getHeight()));
		list.put("prop_attr.background",new BackgroundOptions(app,"prop_attr.background",elem));
	}
	
	public TemplateElement getElement() {
		return elem;
	}
}
