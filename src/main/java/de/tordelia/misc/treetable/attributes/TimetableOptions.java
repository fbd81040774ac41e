/*
 * Reads a timetable element's event data text, start and end hours, and time-indicator line width
 * and colour into five child attributes under a non-property node with an empty value that ignores
 * writes.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElementTimetable;

public class TimetableOptions extends AbstractAttribute {
	private final AbstractAttribute[] children;

	private final StringAttribute content_json;
	private final IntegerProperty time_ind_line_width;
	private final ColorAttribute time_ind_line_color;
	private final IntegerProperty time_start;
	private final IntegerProperty time_end;

	public TimetableOptions(WPTemplates manager, String name, TemplateElementTimetable element) {
		super(name);

		content_json = new StringAttribute("attr.events_data",
				element.getAttribute("attr.events_data"));


		time_ind_line_color = new ColorAttribute(manager, "attr.time.indicator_line_color",
				element.getTimeIndLineColor());

		// Integer.parseInt throws if an attribute value is null or not a number, so construction
		// fails for such an element. A parsed value is kept even outside its range; the 0 to 23
		// bound for start and end applies only to later writes.
		time_ind_line_width = new IntegerProperty(this, "attr.time.indicator_line_w",
				Integer.parseInt(element.getAttribute("attr.time.indicator_line_w")), 0, Integer.MAX_VALUE);

		time_start = new IntegerProperty(this, "attr.time.start",
				Integer.parseInt(element.getAttribute("attr.time.start")), 0, 23);

		time_end = new IntegerProperty(this, "attr.time.end",
				Integer.parseInt(element.getAttribute("attr.time.end")), 0, 23);

		// The indicator colour is linked to the line width through disableIf with the value 0.
		time_ind_line_color.disableIf(time_ind_line_width, 0);

		children = new AbstractAttribute[] { content_json, time_start, time_end, time_ind_line_width, time_ind_line_color };
	}

	@Override
	public String getValue() {
		return "";
	}

	@Override
	public boolean isProperty() {
		return false;
	}

	@Override
	public void setInternalValue(String value) {
		// Do nothing
	}

	@Override
	public AbstractAttribute[] getChildren() {
		return children;
	}
}
