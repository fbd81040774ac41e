/*
 * Groups the display settings for timetable events into one tree node that is not itself a
 * property and whose values are held by child attributes. The constructor builds each child from
 * the TemplateElementTimetable's current state: fonts and alignments come from attribute strings,
 * flags are parsed with WpUtils.str2bool, and colors come from dedicated getters. It links
 * time_bold to time_show and then fixes the children array. getChildren returns that array, while
 * getValue and setInternalValue carry no data of their own.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.templateeditor.Txt;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElementTimetable;

public class TimetableEventProperty extends AbstractAttribute
{
   /**
    * Stays null until the constructor ends; the order of its entries, not the order of these
    * fields, is the order getChildren reports, so hor and ver come last.
    */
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


   public TimetableEventProperty(WPTemplates t, String name, TemplateElementTimetable te)
   {
      super(name);
      // The stored attribute string is converted to a font by WpTemplateUtils.str2font before the
      // FontProperty is built.
      event_font = new FontProperty("attr.event.font", WpTemplateUtils.str2font(te.getAttribute("attr.event.font")));
      // Offers the options of Txt.getHorAlignList (left, center, right, justification) and
      // preselects the element's stored value.
      hor = new ListAttribute("attr.event.hor_align", Txt.getHorAlignList(), te.getAttribute("attr.event.hor_align"), true, false);
      ver = new ListAttribute("attr.event.ver_align", Txt.getVerAlignList(), te.getAttribute("attr.event.ver_align"), true, false);
      event_font_color_current_day = new ColorAttribute(t, "attr.event.font_color_current_day", te.getEventCurrentDayFontColor());
      event_font_color_noncurrent_day = new ColorAttribute(t, "attr.event.font_color_noncurrent_day", te.getEventNoncurrentDayFontColor());
      time_show = new BooleanProperty("attr.event.time_show", WpUtils.str2bool(te.getAttribute("attr.event.time_show")));
      time_bold = new BooleanProperty("attr.event.time_bold", WpUtils.str2bool(te.getAttribute("attr.event.time_bold")));
      summary_bold = new BooleanProperty("attr.event.summary_bold", WpUtils.str2bool(te.getAttribute("attr.event.summary_bold")));
      desc_bold = new BooleanProperty("attr.event.desc_bold", WpUtils.str2bool(te.getAttribute("attr.event.desc_bold")));
      current_day_color = new ColorAttribute(t, "attr.event.current_day_color", te.getEventCurrentDayColor());
      noncurrent_day_color = new ColorAttribute(t, "attr.event.noncurrent_day_color", te.getEventNoncurrentDayColor());
      // Ties the enabled state of time_bold to the value of time_show; this has to run after both
      // exist.
      time_bold.disableIf(time_show, false);
      // Listed order: font, the two font colors, time flags, bold flags, the two day colors, then
      // both alignments.
      children = new AbstractAttribute[]
      {
         event_font,
         event_font_color_current_day,
         event_font_color_noncurrent_day,
         time_show,
         time_bold,
         summary_bold,
         desc_bold,
         current_day_color,
         noncurrent_day_color,
         hor,
         ver
      };
   }


   @Override
   public String getValue()
   {
      // The node has no value of its own; every setting is read through the children.
      return "";
   }


   @Override
   public boolean isProperty()
   {
      // Reports false because the node only groups properties and has no editable value of its
      // own.
      return false;
   }


   @Override
   public void setInternalValue(String value)
   {
   }


   @Override
   public AbstractAttribute[] getChildren()
   {
      return children;
   }

}
