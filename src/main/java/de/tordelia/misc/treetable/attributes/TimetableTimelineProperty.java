/*
 * Groups the timeline settings of a timetable element into one tree node that is not itself a
 * property. The constructor reads each setting from the TemplateElementTimetable, mostly as a
 * string, converts it to a font, integer or boolean, and wraps it in a typed attribute. The two
 * colors come from their own getters and are tied to the templates. The node's own value is empty
 * and setInternalValue ignores its input, so all editing happens on the ten children that
 * getChildren returns.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.templateeditor.Txt;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElementTimetable;

public class TimetableTimelineProperty extends AbstractAttribute {

	private final AbstractAttribute children[];

	private final FontProperty time_font;
	private final ListAttribute hor;
	private final IntegerProperty time_padding;
	private final ListAttribute time_format;
	private final ColorAttribute time_font_color;
	private final ColorAttribute time_fill_color;
	private final BooleanProperty fill_bg;
	private final BooleanProperty show_halfhour_mark;
	private final IntegerProperty time_w;
	private final IntegerProperty time_interval;

	public TimetableTimelineProperty(WPTemplates templates, String name,
			TemplateElementTimetable timetable) {
		super(name);
		time_font = new FontProperty("attr.time.font",
				WpTemplateUtils.str2font(timetable
						.getAttribute("attr.time.font")));
		hor = new ListAttribute("attr.time.hor_align",
				Txt.getHorAlignList(),
				timetable.getAttribute("attr.time.hor_align"), true, false);
		// Integer.parseInt throws NumberFormatException when the stored string is not a decimal
		// integer, so a malformed padding, width or interval value stops construction; padding and
		// width are bounded from 0 up to Integer.MAX_VALUE.
		time_padding = new IntegerProperty(this, "attr.time.padding",
				Integer.parseInt(timetable
						.getAttribute("attr.time.padding")), 0,
				Integer.MAX_VALUE);
		time_format = new ListAttribute("attr.time.format",
				WpTemplateUtils.getDefaultDateFormats(),
				timetable.getAttribute("attr.time.format"), false, true);
		time_font_color = new ColorAttribute(templates,
				"attr.time.font_color", timetable.getTimeFontColor());
		time_fill_color = new ColorAttribute(templates,
				"attr.time.background", timetable.getTimeFillColor());
		fill_bg = new BooleanProperty("attr.time.fill_bg",
				WpUtils.str2bool(timetable.getAttribute("attr.time.fill_bg")));
		time_w = new IntegerProperty(this, "attr.time.w", Integer
				.parseInt(timetable.getAttribute("attr.time.w")), 0,
				Integer.MAX_VALUE);
		// The interval is limited to the range 0 to 23.
		time_interval = new IntegerProperty(this,
				"attr.time.interval", Integer.parseInt(timetable
						.getAttribute("attr.time.interval")), 0, 23);
		show_halfhour_mark = new BooleanProperty("attr.time.half_hour_mark",
				WpUtils.str2bool(timetable
						.getAttribute("attr.time.half_hour_mark")));
		// The order of this array, not the order of the field declarations, decides the order in
		// which getChildren hands out the child attributes.
		children = new AbstractAttribute[] { time_format, time_font,
				time_font_color, fill_bg, time_fill_color, time_w, hor,
				time_padding, time_interval, show_halfhour_mark };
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
	public AbstractAttribute[] getChildren() {
		return children;
	}

	@Override
	public void setInternalValue(String newValue) {
	}

}
