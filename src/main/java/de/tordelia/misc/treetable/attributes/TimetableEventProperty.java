/*
 * Reads a timetable element's event display settings into fifteen child attributes: a font, font
 * colours for current and other days, show and bold flags for time, summary, description and
 * creator, day colours for current and other days, and two alignment lists. Values come from the
 * element's attributes and colour getters at construction only. Each bold flag is linked to its
 * matching show flag through disableIf with false. The node itself has an empty value and ignores
 * writes.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.templateeditor.Txt;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElementTimetable;

public class TimetableEventProperty extends AbstractAttribute {
	private AbstractAttribute[] children = null;

	private final FontProperty event_font;
	private final ListAttribute hor;
	private final ListAttribute ver;

	private final ColorAttribute event_font_color_current_day;
	private final ColorAttribute event_font_color_noncurrent_day;

	private final BooleanProperty time_bold;
	private final BooleanProperty summary_bold;
	private final BooleanProperty desc_bold;
	private final ColorAttribute current_day_color;
	private final ColorAttribute noncurrent_day_color;
	private final BooleanProperty time_show;
	private final BooleanProperty summary_show;
	private final BooleanProperty desc_show;
	private final BooleanProperty creator_show;
	private final BooleanProperty creator_bold;


	public TimetableEventProperty(WPTemplates manager, String name, TemplateElementTimetable element) {
		super(name);

		event_font = new FontProperty("attr.event.font",
				WpTemplateUtils.str2font(element.getAttribute("attr.event.font")));

		// The alignment lists translate their items for display and are not editable as free text.
		hor = new ListAttribute("attr.event.hor_align",
				Txt.getHorAlignList(),
				element.getAttribute("attr.event.hor_align"),
				true, false);
		ver = new ListAttribute("attr.event.ver_align",
				Txt.getVerAlignList(),
				element.getAttribute("attr.event.ver_align"),
				true, false);

		// The font colours come from dedicated element getters rather than string attributes, as
		// do the two day colours further down.
		event_font_color_current_day = new ColorAttribute(manager, "attr.event.font_color_current_day",
				element.getEventCurrentDayFontColor());

		event_font_color_noncurrent_day = new ColorAttribute(manager, "attr.event.font_color_noncurrent_day",
				element.getEventNoncurrentDayFontColor());

		time_show = new BooleanProperty("attr.event.time_show",
				WpUtils.str2bool(element.getAttribute("attr.event.time_show")));

		time_bold = new BooleanProperty("attr.event.time_bold",
				WpUtils.str2bool(element.getAttribute("attr.event.time_bold")));

		summary_bold = new BooleanProperty("attr.event.summary_bold",
				WpUtils.str2bool(element.getAttribute("attr.event.summary_bold")));

		desc_bold = new BooleanProperty("attr.event.desc_bold",
				WpUtils.str2bool(element.getAttribute("attr.event.desc_bold")));


		summary_show = new BooleanProperty("attr.event.summary_show",
				WpUtils.str2bool(element.getAttribute("attr.event.summary_show")));

		desc_show = new BooleanProperty("attr.event.desc_show",
				WpUtils.str2bool(element.getAttribute("attr.event.desc_show")));

		creator_show = new BooleanProperty("attr.event.creator_show",
				WpUtils.str2bool(element.getAttribute("attr.event.creator_show")));

		creator_bold = new BooleanProperty("attr.event.creator_bold",
				WpUtils.str2bool(element.getAttribute("attr.event.creator_bold")));

		current_day_color = new ColorAttribute(manager, "attr.event.current_day_color",
				element.getEventCurrentDayColor());

		noncurrent_day_color = new ColorAttribute(manager, "attr.event.noncurrent_day_color",
				element.getEventNoncurrentDayColor());

		// Each bold flag depends on its show flag, which must already exist, so these links come
		// after all the constructions.
		time_bold.disableIf(time_show, false);
		summary_bold.disableIf(summary_show, false);
		desc_bold.disableIf(desc_show, false);
		creator_bold.disableIf(creator_show, false);
		
		// Each show flag sits directly before its bold flag, and the alignments come last whatever
		// the construction order.
		children = new AbstractAttribute[] {
				event_font,
				event_font_color_current_day,
				event_font_color_noncurrent_day,
				time_show,
				time_bold,
				summary_show,
				summary_bold,
				desc_show,
				desc_bold,
				creator_show,
				creator_bold,
				current_day_color,
				noncurrent_day_color,
				hor, ver };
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
		// The array is filled in the constructor, so after construction this never returns null.
		return children;
	}
}
