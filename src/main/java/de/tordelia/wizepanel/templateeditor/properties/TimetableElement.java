/*
 * Supplies the property entries for a timetable element, combining placeholder, options, timeline,
 * event and event-padding entries with the inherited geometry, background and line entries. Most
 * entries are handed the element itself, while event padding is built from the value the element
 * returns.
 */
package de.tordelia.wizepanel.templateeditor.properties;

import de.tordelia.misc.treetable.attributes.AbstractAttribute;
import de.tordelia.misc.treetable.attributes.PlaceholderOptions;
import de.tordelia.misc.treetable.attributes.TimetableEventPadding;
import de.tordelia.misc.treetable.attributes.TimetableEventProperty;
import de.tordelia.misc.treetable.attributes.TimetableOptions;
import de.tordelia.misc.treetable.attributes.TimetableTimelineProperty;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElementTimetable;

import java.util.LinkedHashMap;

public class TimetableElement extends RectElement {
	private TemplateElementTimetable elem;
	
	public TimetableElement(WPTemplates app, TemplateElementTimetable elem) { 
		super(app,elem);
		this.elem=elem;
	}

	/**
	 * Its own entries are put before calling super, so in an empty map they come before geometry,
	 * background and line. The placeholder key is the same one text elements use.
	 */
	public void getAttributes(LinkedHashMap<String,AbstractAttribute> list) {
		list.put("prop_attr.placeholder",new PlaceholderOptions("prop_attr.placeholder",elem));
		list.put("prop_attr.timetable_options",new TimetableOptions(app,"prop_attr.timetable_options",elem));
		list.put("prop_attr.timetable_timeline",new TimetableTimelineProperty(app,"prop_attr.timetable_timeline",elem));
		list.put("prop_attr.timetable_event",new TimetableEventProperty(app,"prop_attr.timetable_event",elem));
		list.put("prop_attr.event_padding",new TimetableEventPadding("prop_attr.event_padding",elem.getEventPadding()));
		super.getAttributes(list);
	}
}
