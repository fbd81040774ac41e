/*
 * Renders a one-day timetable as a template element: a left column of hour labels with optional
 * half-hour dots and hour lines, and to its right one box per event, placed by its start and end
 * time. Styling arrives as string attributes and event data as a JSON object with CURRENT_DAY and
 * EVENTLIST. The setters in this class only store the value and set rebuildNeeded. drawComponent
 * calls rebuild when that flag is set; rebuild turns fonts, sizes and data into cached
 * TextlineLayout and EventLayout lists, which drawComponent then paints. Inside rebuild, each
 * event passes through splitParagraph, justifyEventLayout and append_ellipsis in that order.
 */
package de.tordelia.wizepanel.templates.elements;

import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.templates.Template;
import de.tordelia.wizepanel.templates.format.FormatterFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Position, size, fill color and base attributes come from the superclass. Cached layouts hold
 * coordinates relative to the element, and getX/getY are added only when drawing.
 */
public class TemplateElementTimetable extends TemplateElementRect
{
    
    /**
     * Set by every attribute or data change here and cleared at the start of rebuild.
     * drawComponent checks it, so layout work happens once per change rather than once per paint.
     */
    private boolean rebuildNeeded = false;

    //Timeline Styles    
    protected String timelineFormat = "{date:HH:mm}";
    /**
     * Font for the hour labels; while it or eventFont is null, rebuild lays nothing out.
     */
    private Font timelineFont = null;
    private Alignment timelineHoriAlign = Alignment.LEFT;
    private Color timelineFontColor = Color.BLACK;
    protected Color timelineBackgroundColor = Color.WHITE;
    protected boolean fillTimelineBackground = false;
    /**
     * Width in pixels of the hour column, capped to the element width by getTimeWidth; the event
     * column starts at this offset.
     */
    protected int timelineWidth = 90;
    /**
     * First and last hour shown, both inclusive, so 8 to 18 gives eleven hour rows; setAttribute
     * reduces values modulo 24.
     */
    protected int timelineStartHour = 8;
    protected int timelineEndHour = 18;
    /**
     * Step in hours between labels; rebuild moves each label down by 60 times this many minutes.
     */
    protected int timelineDisplayInterval = 1;
    /**
     * Inset on both sides of the hour column, used for label x, half-hour dot x and the start of
     * the hour lines.
     */
    protected int timelineTextPadding = 10;
    private boolean timelineHalfhourMark = true;
    
    protected Color timeIndicatorLineColor = Color.BLACK;
    /**
     * Stroke width of the hour lines; 0 turns them off in drawComponent.
     */
    protected int timeIndicatorLineWidth = 1;
    
    //Event Styles
    private Alignment eventHoriAlign = Alignment.LEFT;
    private Alignment eventVertAlign = Alignment.TOP;
    private Font eventFont = null;
    private Color eventFontColorCurrentDay = Color.WHITE;
    private Color eventFontColorNoncurrentDay = Color.WHITE;
    protected boolean eventTimeShow = true;
    protected boolean eventTimeBold = true;
    /**
     * Cached "..." layouts, one per event section and rendered in that section's font.
     * update_styled_ellipsis fills them, and each stays null until its section is first laid out.
     */
    private TextLayout eventTimeEllipsis;
    protected boolean eventSummaryShow = true;
    protected boolean eventSummaryBold = false;
    private TextLayout eventSummaryEllipsis;
    protected boolean eventDescriptionShow = true;
    protected boolean eventDescriptionBold = false;
    private TextLayout eventDescriptionEllipsis;
    protected boolean eventCreatorShow = false;
    protected boolean eventCreatorBold = false;
    private TextLayout eventCreatorEllipsis;
    private Color eventBackgroundColorCurrentDay = Color.BLACK;
    private Color eventBackgroundColorNoncurrentDay = Color.BLACK;
    /**
     * Inset of event text inside each event box; EventLayout subtracts it to get its content size,
     * and drawComponent adds left and top when drawing.
     */
    private Padding eventTextPadding = new Padding();
    /**
     * Gap kept free at the right edge of the event column, subtracted in getContentWidth.
     */
    private int EVENT_RIGHT_PADDING = 5;
    /**
     * Stroke width of the separator drawn along the top edge of each event box.
     */
    private int EVENT_TOP_MARGIN = 2;

    
    //Timetable Data
    private JSONObject timetableJsonData = new JSONObject();
    
    private static final String ELLIPSIS = "...";
    
    /**
     * Event boxes from the last rebuild, painted in list order, so a later entry covers an earlier
     * one where boxes overlap.
     */
    private final LinkedList<EventLayout> eventLayouts 
        = new LinkedList<EventLayout>();
    /**
     * Positioned hour labels from the last rebuild; x is relative to the padded column and y is a
     * baseline relative to the element top.
     */
    private final LinkedList<TextlineLayout> timelineLayouts 
        = new LinkedList<TextlineLayout>();
    
    /**
     * Names returned by attributesToCopy: only the two font settings.
     */
    private static final String[] attributes_to_copy = 
    {
        "attr.time.font",
        "attr.event.font",
    };
    
    /**
     * Returns the live padding object, so field changes made through it show up on the next
     * rebuild but do not set rebuildNeeded themselves.
     */
    public Padding getEventPadding()
    {
        return eventTextPadding;
    }
    
    
    public TemplateElementTimetable(Template tpl)
    {
        super(tpl);
        // No branch in this class matches this key, so it passes to the superclass; with a line
        // width of 0, drawHelpers draws the system border instead.
        setAttribute("attr.line_width", Integer.toString(0));
    }
    
    @Override
    protected void drawComponent(Graphics2D g)
    {
        // Superclass painting comes first so the timeline and the events are drawn on top of it.
        super.drawComponent(g);
        
        // Layouts are recomputed lazily here, so several attribute changes in a row cost only one
        // rebuild.
        if (rebuildNeeded)
            rebuild();
        
        if (fillTimelineBackground)
        {
            g.setColor(timelineBackgroundColor);
            // The background covers the hour column for the full element height.
            g.fillRect(getX(), getY(), getTimeWidth(), getContentHeight());
        }
        
        //Draw hour labels
        g.setColor(timelineFontColor);
        for (TextlineLayout layout : timelineLayouts)
        {
            // Labels sit inside the left padding; layout.y is already a baseline.
            layout.textLayout.draw(g,
                getX() + Math.round(layout.x) + timelineTextPadding,
                getY() + Math.round(layout.y));
        }
        
        //Draw hour indicator lines
        float vertIntervalSize 
            = (float)getContentHeight() / ((timelineEndHour - timelineStartHour + 1) * 60);
        
        // Half-hour dots need a font size and a non-zero column; one dot is drawn per hour row,
        // walking from the last row up to the first.
        if (timelineHalfhourMark && timelineWidth > 0 && timelineFont != null)
        {
            // Dot diameter is a third of the label font size, e.g. a 12 pt font gives 4 px.
            int size = Math.round(timelineFont.getSize() / 3.0f);
            // vertIntervalSize is pixels per minute: height divided by (end - start + 1) * 60
            // minutes. With height 660 and hours 8 to 18 that is 1 px per minute, so the first dot
            // sits 30 px down, moved up by half its size to center it.
            float y = getY() + vertIntervalSize * 30 - size / 2;
            int x = getX();
            
            // Dots follow the label alignment inside the padded column, e.g. column content 70 and
            // dot 4 put a centered dot 33 px past the padding.
            switch (timelineHoriAlign)
            {
            case CENTER:
                x += (getTimeContentWidth() - size) / 2 + timelineTextPadding;
                break;
                
            case RIGHT:
                x += getTimeContentWidth() - size + timelineTextPadding;
                break;
                
            default:
                x += timelineTextPadding;
            }
            
            // i counts hour rows from the top, so each dot lands 60 minutes below the one in the
            // row above.
            for (int i = timelineEndHour - timelineStartHour; i >= 0; --i)
            {
                g.fillOval(x, Math.round(y + i * vertIntervalSize * 60), size, size);
            }
        }
        
        
        if (timeIndicatorLineWidth > 0)
        {
            g.setColor(timeIndicatorLineColor);
            g.setStroke(new BasicStroke(timeIndicatorLineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
            // One line per hour boundary at i * 60 minutes, running from the inner edge of the
            // hour column's right padding to the element's right edge. The lower bounds of 0 keep
            // both ends from going left of getX.
            for (int i = timelineEndHour - timelineStartHour; i >= 0; --i)
            {
                // A 1 px stroke is pulled back one pixel so it ends on the element's last column
                // instead of the column just past it.
                int adjust = (timeIndicatorLineWidth == 1) ? 1 : 0;
                
                g.drawLine(
                    getX() + ((getTimeWidth() - timelineTextPadding > 0) ? getTimeWidth() - timelineTextPadding : 0), 
                    Math.round(getY() + i * 60 * vertIntervalSize), 
                    getX() + ((getWidth() - adjust > 0) ? getWidth() - adjust : 0), 
                    Math.round(getY() + i * 60 * vertIntervalSize));
            }
        }
        
        
        //Draw Event backgrounds, text and boarder
        for (EventLayout layout : eventLayouts)
        {
            
            //Draw event backboard
            g.setColor(layout.backgroundColor);
            // Boxes are placed relative to the element; the float geometry is rounded only here.
            g.fillRect(
                getX() + Math.round(layout.x), 
                getY() + Math .round(layout.y), 
                Math.round(layout.getBoxWidth()), 
                Math.round(layout.getBoxHeight()));
 
            //Draw event boader        
            g.setColor(getFillColor());
            // The separator is drawn in the element fill color just above each box, so boxes that
            // touch appear separated by a gap of EVENT_TOP_MARGIN pixels.
            g.setStroke(new BasicStroke(EVENT_TOP_MARGIN));
            g.drawLine(
                getX() + getTimeWidth() + 1, 
                getY() + Math.round(layout.y - 1), 
                getX() + getTimeWidth() + getContentWidth(), 
                getY() + Math.round(layout.y - 1));
                
            // Draw Event Text
            g.setColor(layout.fontColor);
            // Section lines carry an x and a baseline y relative to the box content area, so the
            // box position and padding are added here. Hidden sections get no lines at rebuild,
            // and the flag is also checked again at draw time.
            if (eventTimeShow == true)
            {
                for (TextlineLayout sub_layout : layout.timeLayouts)
                {
                    sub_layout.textLayout.draw(g,
                        getX() + sub_layout.x + Math.round(layout.x) + eventTextPadding.left, 
                        getY() + sub_layout.y + Math.round(layout.y) + eventTextPadding.top);
                }
            }
            
            if (eventSummaryShow == true)
            {
                for (TextlineLayout sub_layout : layout.summaryLayouts)
                {
                    sub_layout.textLayout.draw(g,
                        getX() + sub_layout.x + Math.round(layout.x) + eventTextPadding.left, 
                        getY() + sub_layout.y + Math.round(layout.y) + eventTextPadding.top);
                }
            }
            
            if (eventDescriptionShow == true)
            {
                for (TextlineLayout sub_layout : layout.descriptionLayouts)
                {
                    sub_layout.textLayout.draw(g,
                        getX() + sub_layout.x + Math.round(layout.x) + eventTextPadding.left, 
                        getY() + sub_layout.y + Math.round(layout.y) + eventTextPadding.top);
                }
            }
            
            if (eventCreatorShow == true)
            {
                for (TextlineLayout sub_layout : layout.creatorLayouts)
                {
                    sub_layout.textLayout.draw(g,
                        getX() + sub_layout.x + Math.round(layout.x) + eventTextPadding.left, 
                        getY() + sub_layout.y + Math.round(layout.y) + eventTextPadding.top);
                }
            }
        }
    }
    
    @Override
    public void setPlaceholderValue(String value)
    {
        // Acts only when the element has a placeholder name. A null or empty value and unparsable
        // JSON both leave an empty data object, which removes all events on the next rebuild and
        // can hide the element through doHideElement.
        if (_placeholder.length() != 0)
        {
            try
            {
                timetableJsonData = (value != null && !value.isEmpty()) ? new JSONObject(value) : new JSONObject();
                rebuildNeeded = true;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                timetableJsonData = new JSONObject();
                rebuildNeeded = true;
            } 
        }
    }

    @Override
    public String getPlaceholderValue()
    {
        // Mirrors setPlaceholderValue: an element without a placeholder reports an empty string.
        return (_placeholder.length() != 0) ? timetableJsonData.toString() : "";
    }
    
    @Override
    public String toString()
    {
        return timetableJsonData.toString();
    }

    private Alignment str2alignment(String alignment)
    {
        // Matches exact lower-case names only; any other text, "center" included, yields CENTER.
        if(alignment.equals("left"))
            return Alignment.LEFT;
        else if(alignment.equals("right"))
            return Alignment.RIGHT;
        else if(alignment.equals("top"))
            return Alignment.TOP;
        else if(alignment.equals("bottom"))
            return Alignment.BOTTOM;
        else if(alignment.equals("justification"))
            return Alignment.JUSTIFICATION;
        else 
            return Alignment.CENTER; 
    }
    
    private String alignment2str(Alignment align)
    {
        // Inverse of str2alignment, so getAttribute returns strings that setAttribute reads back
        // to the same value.
        switch (align)
        {
        case RIGHT:
            return "right";
            
        case LEFT:
            return "left";
            
        case TOP:
            return "top";
            
        case BOTTOM:
            return "bottom";
            
        case JUSTIFICATION:
            return "justification";
            
        default:
            return "center";
        }
    }

    /**
     * Recognises the timeline, event, data and padding keys: it stores the converted value, sets
     * rebuildNeeded and returns true, and other keys go to the superclass. Integer values are read
     * with Integer.parseInt, so non-numeric text throws NumberFormatException out of this method.
     */
    @Override
    public boolean setAttribute(String attr, String val)
    {
        // attr.time.* attributes
        if(attr.equals("attr.time.font"))
        {
            this.timelineFont = WpTemplateUtils.str2font(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.time.hor_align"))
        {
            this.timelineHoriAlign = str2alignment(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.time.padding"))
        {
            // Negative padding is clamped to 0.
            if(Integer.parseInt(val) <= 0)
            {
                this.timelineTextPadding = 0;
            }
            else
            {
                timelineTextPadding = Integer.parseInt(val);
            }
            
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.time.format"))
        {
            this.timelineFormat = val;
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.time.font_color"))
        {
            this.timelineFontColor = WpTemplateUtils.str2color(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.time.background"))
        {
            this.timelineBackgroundColor = WpTemplateUtils.str2color(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.time.indicator_line_color"))
        {
            this.timeIndicatorLineColor = WpTemplateUtils.str2color(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.time.indicator_line_w"))
        {
            // Clamped at 0; a width of 0 disables the hour lines.
            if(Integer.parseInt(val) <= 0)
            {
                this.timeIndicatorLineWidth = 0;
            }
            else
            {
                timeIndicatorLineWidth = Integer.parseInt(val);
            }
            
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.time.fill_bg"))
        {
            this.fillTimelineBackground = WpUtils.str2bool(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.time.w"))
        {
            // Not range-checked here; getTimeWidth caps it to the element width where it is used.
            this.timelineWidth = Integer.parseInt(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.time.start"))
        {
            // Wrapped into a single day, e.g. 25 becomes 1 and 24 becomes 0.
            this.timelineStartHour = Integer.parseInt(val) % 24;
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.time.end"))
        {
            this.timelineEndHour = Integer.parseInt(val) % 24;
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.time.interval"))
        {
            // A zero or negative interval falls back to 2, which keeps the label loop in rebuild
            // advancing.
            this.timelineDisplayInterval = Integer.parseInt(val) > 0 ? Integer.parseInt(val) : 2;
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.time.half_hour_mark"))
        {
            this.timelineHalfhourMark = WpUtils.str2bool(val);
            rebuildNeeded = true;
            return true;
        }
        
        // attr.event.* attributes
        else if(attr.equals("attr.event.hor_align"))
        {
            this.eventHoriAlign = str2alignment(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.event.ver_align"))
        {
            this.eventVertAlign = str2alignment(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.event.font"))
        {
            this.eventFont = WpTemplateUtils.str2font(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.event.font_color_current_day"))
        {
            this.eventFontColorCurrentDay = WpTemplateUtils.str2color(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.event.font_color_noncurrent_day"))
        {
            this.eventFontColorNoncurrentDay = WpTemplateUtils.str2color(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.event.time_show"))
        {
            this.eventTimeShow = WpUtils.str2bool(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.event.time_bold"))
        {
            this.eventTimeBold = WpUtils.str2bool(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.event.summary_show"))
        {
            this.eventSummaryShow = WpUtils.str2bool(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.event.summary_bold"))
        {
            this.eventSummaryBold = WpUtils.str2bool(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.event.desc_show"))
        {
            this.eventDescriptionShow = WpUtils.str2bool(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.event.desc_bold"))
        {
            this.eventDescriptionBold = WpUtils.str2bool(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.event.creator_show"))
        {
            this.eventCreatorShow = WpUtils.str2bool(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.event.creator_bold"))
        {
            this.eventCreatorBold = WpUtils.str2bool(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.event.current_day_color"))
        {
            this.eventBackgroundColorCurrentDay = WpTemplateUtils.str2color(val);
            rebuildNeeded = true;
            return true;
        }
        else if(attr.equals("attr.event.noncurrent_day_color"))
        {
            this.eventBackgroundColorNoncurrentDay = WpTemplateUtils.str2color(val);
            rebuildNeeded = true;
            return true;
        }
        
        // attr.events_data attribute
        else if (attr.equals("attr.events_data"))
        {
            try
            {
                // Unlike setPlaceholderValue, this needs no placeholder. Unparsable text clears
                // the data and returns false, but still requests a rebuild so old events
                // disappear.
                timetableJsonData = new JSONObject(val);
                rebuildNeeded = true;
                return true;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                timetableJsonData = new JSONObject();
                rebuildNeeded = true;
                return false;
            }
        }
        
        // attr.text_padding attribute
        else if (attr.equals("attr.text_padding_left"))
        {
            // Padding values are taken as given, negatives included, and apply to every event box
            // on the next rebuild.
            eventTextPadding.left = Integer.parseInt(val);
            rebuildNeeded = true;
            return true;
        }
        else if (attr.equals("attr.text_padding_top"))
        {
            eventTextPadding.top = Integer.parseInt(val);
            rebuildNeeded = true;
            return true;
        }
        else if (attr.equals("attr.text_padding_right"))
        {
            eventTextPadding.right = Integer.parseInt(val);
            rebuildNeeded = true;
            return true;
        }
        else if (attr.equals("attr.text_padding_bottom"))
        {
            eventTextPadding.bottom = Integer.parseInt(val);
            rebuildNeeded = true;
            return true;
        }
        
        // Failed.
        return super.setAttribute(attr, val);
    }

    /**
     * Serves the same keys setAttribute accepts, converted back to strings. Clamped or wrapped
     * values come back in their stored form, e.g. a start hour of 25 reads back as 1.
     */
    @Override
    public String getAttribute(String attr)
    {
        // attr.time.* attributes
        if(attr.equals("attr.time.font"))
            return WpTemplateUtils.font2str(timelineFont);
        else if(attr.equals("attr.time.hor_align"))
            return alignment2str(timelineHoriAlign);
        else if(attr.equals("attr.time.padding"))
            return Integer.toString(timelineTextPadding);
        else if(attr.equals("attr.time.format"))
            return timelineFormat;
        else if(attr.equals("attr.time.font_color"))
            return WpTemplateUtils.color2str(timelineFontColor);
        else if(attr.equals("attr.time.background"))
            return WpTemplateUtils.color2str(timelineBackgroundColor);
        else if(attr.equals("attr.time.indicator_line_color"))
            return WpTemplateUtils.color2str(timeIndicatorLineColor);
        else if(attr.equals("attr.time.indicator_line_w"))
            return Integer.toString(timeIndicatorLineWidth);
        else if(attr.equals("attr.time.fill_bg"))
            return WpUtils.bool2str(fillTimelineBackground);
        else if(attr.equals("attr.time.w"))
            return Integer.toString(timelineWidth);
        else if(attr.equals("attr.time.start"))
            return Integer.toString(timelineStartHour);
        else if(attr.equals("attr.time.end"))
            return Integer.toString(timelineEndHour);
        else if(attr.equals("attr.time.interval"))
            return Integer.toString(timelineDisplayInterval);
        else if(attr.equals("attr.time.half_hour_mark"))
            return WpUtils.bool2str(timelineHalfhourMark);        
        
        // attr.event.* attributes
        else if(attr.equals("attr.event.hor_align"))
            return alignment2str(eventHoriAlign);
        else if(attr.equals("attr.event.ver_align"))
            return alignment2str(eventVertAlign);
        else if(attr.equals("attr.event.font"))
            return WpTemplateUtils.font2str(eventFont);
        else if(attr.equals("attr.event.font_color_current_day")) 
            return WpTemplateUtils.color2str(eventFontColorCurrentDay);
        else if(attr.equals("attr.event.font_color_noncurrent_day"))
            return WpTemplateUtils.color2str(eventFontColorNoncurrentDay);
        else if(attr.equals("attr.event.time_show"))
            return WpUtils.bool2str(eventTimeShow);
        else if(attr.equals("attr.event.time_bold"))
            return WpUtils.bool2str(eventTimeBold);
        else if (attr.equals("attr.event.summary_show")) 
            return WpUtils.bool2str(eventSummaryShow);
        else if(attr.equals("attr.event.summary_bold"))
            return WpUtils.bool2str(eventSummaryBold);
        else if(attr.equals("attr.event.desc_show"))
            return WpUtils.bool2str(eventDescriptionShow);
        else if(attr.equals("attr.event.desc_bold"))
            return WpUtils.bool2str(eventDescriptionBold);
        else if(attr.equals("attr.event.creator_show"))
            return WpUtils.bool2str(eventCreatorShow);
        else if(attr.equals("attr.event.creator_bold"))
            return WpUtils.bool2str(eventCreatorBold);
        else if(attr.equals("attr.event.current_day_color"))
            return WpTemplateUtils.color2str(eventBackgroundColorCurrentDay);
        else if(attr.equals("attr.event.noncurrent_day_color"))
            return WpTemplateUtils.color2str(eventBackgroundColorNoncurrentDay);
            
        // attr.events_data attribute
        else if (attr.equals("attr.events_data"))
            return timetableJsonData.toString();
            
        // attr.text_padding attribute
        else if (attr.equals("attr.text_padding_left"))
            return Integer.toString(eventTextPadding.left);
        else if (attr.equals("attr.text_padding_top"))
            return Integer.toString(eventTextPadding.top);
        else if (attr.equals("attr.text_padding_right"))
            return Integer.toString(eventTextPadding.right);
        else if (attr.equals("attr.text_padding_bottom"))
            return Integer.toString(eventTextPadding.bottom);
        
        // Failed.
        return super.getAttribute(attr);
    }

    @Override
    public LinkedList<String> getAttributeNames()
    {
        // Extends the superclass list with every key this class handles in setAttribute and
        // getAttribute.
        LinkedList<String> l = super.getAttributeNames();
        l.add("attr.events_data");
        l.add("attr.time.font");
        l.add("attr.time.format");
        l.add("attr.time.hor_align");
        l.add("attr.time.padding");
        l.add("attr.time.font_color");
        l.add("attr.time.background");
        l.add("attr.time.indicator_line_color");
        l.add("attr.time.indicator_line_w");
        l.add("attr.time.fill_bg");
        l.add("attr.time.w");
        l.add("attr.time.start");
        l.add("attr.time.end");
        l.add("attr.time.interval");
        l.add("attr.time.half_hour_mark");
        l.add("attr.event.hor_align");
        l.add("attr.event.ver_align");
        l.add("attr.event.font");
        l.add("attr.event.font_color_current_day");
        l.add("attr.event.font_color_noncurrent_day");
        l.add("attr.event.time_show");
        l.add("attr.event.time_bold");
        l.add("attr.event.summary_show");
        l.add("attr.event.summary_bold");
        l.add("attr.event.desc_show");
        l.add("attr.event.desc_bold");
        l.add("attr.event.creator_show");
        l.add("attr.event.creator_bold");
        l.add("attr.event.current_day_color");
        l.add("attr.event.noncurrent_day_color");
        l.add("attr.text_padding_left");
        l.add("attr.text_padding_top");
        l.add("attr.text_padding_right");
        l.add("attr.text_padding_bottom");
        
        return l;
    }
    
    
    /**
     * These color getters return the stored values and do not trigger a rebuild.
     */
    public Color getEventCurrentDayFontColor()
    {
        return eventFontColorCurrentDay;
    }
    
    public Color getEventNoncurrentDayFontColor()
    {
        return eventFontColorNoncurrentDay;
    }
    
    public Color getEventCurrentDayColor()
    {
        return eventBackgroundColorCurrentDay;
    }
    
    public Color getEventNoncurrentDayColor()
    {
        return eventBackgroundColorNoncurrentDay;
    }
    
    public Color getTimeFontColor()
    {
        return timelineFontColor;
    }
    
    public Color getTimeFillColor()
    {
        return timelineBackgroundColor;
    }
    
    public Color getTimeIndLineColor()
    {
        return timeIndicatorLineColor;
    }
    
    @Override
    public String type()
    {
        return "tool.timetable";
    }
    
    /**
     * Rebuilds both cached lists from the current settings and data. The flag is cleared first, so
     * an early return does not cause a retry on every paint. The early returns for missing fonts
     * and a non-positive scale come before eventLayouts is cleared, so event boxes from an earlier
     * rebuild remain.
     */
    @Override
    public void rebuild()
    {
        super.rebuild();
        
        this.rebuildNeeded = false;
        
        if (timelineFont == null || eventFont == null)
            return;
        
        //Rebuild Timeline Hour Labels
        this.timelineLayouts.clear();
        // Pixels per minute, the same formula as in drawComponent; a zero-height element gives 0
        // and stops the rebuild here.
        float labelDiff = (float)getContentHeight() / ((timelineEndHour - timelineStartHour + 1) * 60);
        if (labelDiff <= 0)
            return;
        LinkedList<TextlineLayout> labels = new LinkedList<TextlineLayout>();
        // One label per interval step, starting at the first hour and never past the last, e.g. 8
        // to 18 with interval 2 gives 8, 10, 12, 14, 16 and 18. Hours below 10 get a leading zero
        // before formatting.
        for (int i = timelineStartHour; i <= timelineEndHour; i += timelineDisplayInterval)
        {
            String txt = i < 10 ? ("0" + i) : ("" + i);
            txt = buildTime(txt);
            splitParagraph(txt, labels);
        }
        
        // Baselines start half an ascent below the top, so each label is vertically centered on
        // its hour line. Each further label moves down by interval * 60 minutes, e.g. 120 px at 1
        // px per minute and interval 2.
        float yStart = labels.getFirst().textLayout.getAscent() / 2;
        for (TextlineLayout label : labels)
        {
            timelineLayouts.add(justifyLayout(label.textLayout, yStart));
            yStart += labelDiff * (60 * timelineDisplayInterval);
        }
        
        
        //Rebuild Event Layout
        this.eventLayouts.clear();
    
        // Try to find info of current day
        String current_day_tmp = "";
        String current_date_str = null;
        // CURRENT_DAY must match this compact pattern and is read as UTC; a missing key or a
        // different layout ends the rebuild with no events.
        SimpleDateFormat json_fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        json_fmt.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        Date current_date = null;
        try
        {
            current_date_str = timetableJsonData.getString("CURRENT_DAY");
            current_date = json_fmt.parse(current_date_str);
        }
        catch (JSONException | ParseException e)
        {
            current_date = null;
        }
        
        // Without a reference day no events are laid out, but the hour labels built above remain.
        if (current_date == null)
            return;
                
        // Set up date object from attributes
        Calendar tz_cal = Calendar.getInstance(); // use default timezone
        // The template's time zone is used only if the runtime knows its ID; otherwise the default
        // zone decides where the day begins and ends.
        if (_tpl.getTimeZone() != null && Arrays.asList(TimeZone.getAvailableIDs()).contains(_tpl.getTimeZone().getID()))
            tz_cal = Calendar.getInstance(_tpl.getTimeZone()); // use template timezone
        
        Calendar current_cal = (Calendar) tz_cal.clone();
        current_cal.setTimeInMillis(current_date.getTime());

        // The day bounds run from midnight to midnight of the reference day in the chosen zone,
        // and events are clipped to that local day.
        Calendar current_day_start = (Calendar) current_cal.clone();
        current_day_start.set(Calendar.HOUR_OF_DAY, 0);
        current_day_start.clear(Calendar.MINUTE);
        current_day_start.clear(Calendar.SECOND);
        current_day_start.clear(Calendar.MILLISECOND);
        
        Calendar current_day_end = (Calendar) current_day_start.clone();
        // Adding one calendar day, rather than a fixed number of milliseconds, makes a day with a
        // daylight-saving change still end at the next midnight.
        current_day_end.add(Calendar.DAY_OF_MONTH, 1);
        if (current_day_end.before(current_day_start))
        {
            current_day_end.add(Calendar.YEAR, 1);
        }
        
        // tz_cal still holds the time of the rebuild, so this compares today's date with the
        // reference day and chooses the current-day or other-day colors.
        boolean is_current_day = false;
        if (tz_cal.get(Calendar.YEAR) == current_day_start.get(Calendar.YEAR) && 
            tz_cal.get(Calendar.DAY_OF_YEAR) == current_day_start.get(Calendar.DAY_OF_YEAR))
        {
            is_current_day = true;
        }
        
        JSONObject events = null;
        try
        {
            // EVENTLIST is required; without it the stack trace is printed and no events are laid
            // out.
            events = timetableJsonData.getJSONObject("EVENTLIST");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        if (events == null)
            return;

        
        // Two calendars in the chosen zone are reused for every event, so each iteration sets them
        // fully before reading hour and minute.
        Calendar startDateTime = (Calendar) tz_cal.clone();
        Calendar endDateTime = (Calendar) tz_cal.clone();
        // Keys are visited in sorted string order, which fixes the paint order of overlapping
        // events.
        for (Iterator<?> iter = events.keySet().stream().sorted().iterator(); iter.hasNext();)
        {
            EventLayout curr_layout = new EventLayout();
            String key = (String)iter.next();

            // An exception while reading or laying out one event skips only that event, e.g. when
            // SUMMARY or DESCRIPTION is missing.
            try
            {
                // Each entry is read as a string and parsed as its own JSON object.
                JSONObject json_event = new JSONObject(events.getString(key));
                
                //Set its start time and end time
                String dt_start = json_event.getString("DTSTART");
                startDateTime.setTimeInMillis(WpTimeUtils.str2date(dt_start).getTime());
                String dt5_startTime = "00:00";
                
                // Events starting at or after the end of the day are skipped; events starting at
                // or before midnight are pinned to the top with a 00:00 label.
                if(!startDateTime.after(current_day_end) && !startDateTime.equals(current_day_end))
                {
                    if(startDateTime.before(current_day_start) || startDateTime.equals(current_day_start))
                    {
                        curr_layout.y = 0;
                        dt5_startTime = "00:00";
                    }
                    else
                    {
                        // The top is the offset from the timeline start in minutes times pixels
                        // per minute, e.g. start hour 8, an event at 09:30 and 1 px per minute
                        // give y = 90. Events that start before the first shown hour clamp to 0.
                        curr_layout.y = (startDateTime.get(Calendar.HOUR_OF_DAY) * 60.0f + startDateTime.get(Calendar.MINUTE) 
                                    - this.timelineStartHour * 60.0f) * labelDiff;
                        if (curr_layout.y < 0)
                            curr_layout.y = 0;
                            
                        // The label is formatted from the original string in the template zone,
                        // not from the calendar.
                        dt5_startTime = FormatterFactory.format("{date:HH:mm}", dt_start, _tpl.getTimeZone());
                        
                    }
                    
                    String dt_end = json_event.getString("DTEND");
                    endDateTime.setTimeInMillis(WpTimeUtils.str2date(dt_end).getTime());
                    String dt5_endTime = "00:00";
                    
                    // Events ending at or before midnight are skipped; events running to or past
                    // the day end fill to the bottom and show 23:59.
                    if(!endDateTime.before(current_day_start) && !endDateTime.equals(current_day_start))
                    {
                        if(endDateTime.after(current_day_end) || endDateTime.equals(current_day_end))
                        {
                            curr_layout.h = getContentHeight() - curr_layout.y;
                            dt5_endTime = "23:59";
                        }
                        else
                        {
                            // Height is the end offset minus the rounded top, e.g. an 11:00 end
                            // with y = 90 gives 180 - 90 = 90 px. It is then cut at the bottom,
                            // and a zero or negative result, such as an event ending before the
                            // first shown hour, skips the event.
                            curr_layout.h = (endDateTime.get(Calendar.HOUR_OF_DAY) * 60.0f + endDateTime.get(Calendar.MINUTE) 
                                - this.timelineStartHour * 60.0f) * labelDiff - Math.round(curr_layout.y);
                    
                            dt5_endTime = FormatterFactory.format("{date:HH:mm}", dt_end, _tpl.getTimeZone());
                
                            if (curr_layout.h + curr_layout.y > getContentHeight())
                            {
                                curr_layout.h = getContentHeight() - curr_layout.y;
                            }
                            
                            if (curr_layout.h <= 0)
                                continue;
                        }
                        
                        // Set x point and width
                        curr_layout.x = getTimeWidth();
                        // Every box spans the whole event column, so overlapping events are drawn
                        // over each other rather than side by side.
                        curr_layout.w = getContentWidth();
                        
                        // Set background and font color
                        curr_layout.backgroundColor = 
                            is_current_day ? eventBackgroundColorCurrentDay : eventBackgroundColorNoncurrentDay;
                        curr_layout.fontColor = 
                            is_current_day ? eventFontColorCurrentDay : eventFontColorNoncurrentDay;
                        
                        if(eventTimeShow == true)
                        {
                            // The time is one paragraph, and its trailing space is part of the
                            // text passed to the line breaker.
                            String dt_time = dt5_startTime + " - " + dt5_endTime + " ";
                            splitParagraph(new String[] { dt_time }, curr_layout, EventElement.TIME);
                        }
                        
                        // Get the essential elements
                        String sum = json_event.getString("SUMMARY");
                        // Tabs and the listed special space characters become ordinary spaces
                        // before layout.
                        sum = sum.replaceAll("[\t\u00a0\u1680\u180e\u2000\u200a\u202f\u205f\u3000]"," ");
                        
                        String desc = json_event.getString("DESCRIPTION");
                        desc = desc.replaceAll("[\t\u00a0\u1680\u180e\u2000\u200a\u202f\u205f\u3000]"," ");
                        
                        String cre = "";
                        // CREATOR is optional and defaults to empty. SUMMARY and DESCRIPTION are
                        // not: a missing one throws and skips the event.
                        if(json_event.has("CREATOR"))
                        {
                            cre = json_event.getString("CREATOR");
                            cre = cre.replaceAll("[\t\u00a0\u1680\u180e\u2000\u200a\u202f\u205f\u3000]"," ");
                        }
                      
                        // When a description or creator line will follow, the summary keeps room
                        // for one extra line (see the 3x check in splitParagraph).
                        curr_layout.reserve_description_line = (eventDescriptionShow && !desc.isEmpty())
                            || (eventCreatorShow && !cre.isEmpty());
                        if (eventSummaryShow == true)
                        {
                            // Runs of blank lines become a single line holding a space, e.g.
                            // "a\n\n\nb" splits into a, a space and b. This matters because
                            // splitParagraph stops at the first empty paragraph.
                            sum = sum.replaceAll("\n\n+", "\n \n");
                            String [] paras_sum = sum.split("\n");
                            splitParagraph(paras_sum, curr_layout, EventElement.SUMMARY);
                        }
                        
                        if (eventDescriptionShow == true)
                        {
                            desc = desc.replaceAll("\n\n+", "\n \n");
                            String [] paras_desc = desc.split("\n");
                            splitParagraph(paras_desc, curr_layout, EventElement.DESCRIPTION);
                        }
                        
                        if (eventCreatorShow == true)
                        {
                            cre = cre.replaceAll("\n\n+", "\n \n");
                            String [] paras_cre = cre.split("\n");
                            splitParagraph(paras_cre, curr_layout, EventElement.CREATOR);
                        }

                        // Order matters: lines must have their final x and y before
                        // append_ellipsis places the ellipses next to them.
                        this.justifyEventLayout(curr_layout);
                        this.append_ellipsis(curr_layout);
                        this.eventLayouts.add(curr_layout);
                    }
                }
            }
            catch (Exception ex)
            {
                //should continue
                continue;
            }
        }
    }
    
    
    /**
     * Turns a two-digit hour into a label by placing it in a fixed-date UTC timestamp, e.g. "08"
     * becomes 19000101T080000Z. Formatting in GMT keeps any zone shift from changing the hour.
     */
    private String buildTime(String time)
    {
        String rv = time;
        if (!timelineFormat.isEmpty())
            rv = FormatterFactory.format(timelineFormat, "19000101T" + time + "0000Z", TimeZone.getTimeZone("GMT+0"));

        return rv;
    }
    
    private int getContentWidth()
    {
        // Event column width: element width minus the hour column and EVENT_RIGHT_PADDING, e.g.
        // 400 - 90 - 5 = 305. It is 0 when the element is not wider than the hour column plus one.
        return (getWidth() > timelineWidth + 1) ? getWidth() - timelineWidth - EVENT_RIGHT_PADDING:  0;
    }
    
    private int getTimeContentWidth()
    {
        // Hour column width after padding on both sides, e.g. 90 - 2 * 10 = 70; it goes negative
        // when the padding exceeds half the column.
        return (getWidth() > timelineWidth ? timelineWidth : getWidth()) - 2 * timelineTextPadding; 
    }
    
    private int getTimeWidth()
    {
        // Hour column width, limited to the element width.
        return getWidth() > timelineWidth ? timelineWidth : getWidth();
    }
    
    
    private int getContentHeight()
    {
        return getHeight();
    }
    
    
    /**
     * Lays out "..." once in the section's font so its width and height match that section's text.
     * splitParagraph calls this before any line check that reads these fields.
     */
    protected void update_styled_ellipsis(Hashtable<TextAttribute, Font> attrs,
        EventElement identity)
    {
        AttributedCharacterIterator iter =
            new AttributedString(ELLIPSIS, attrs).getIterator();
        LineBreakMeasurer measurer =
            new LineBreakMeasurer(iter, create_font_renderer_context());
        // An unlimited wrapping width keeps the three dots on a single layout.
        measurer.setPosition(iter.getBeginIndex());
        
        switch (identity)
        {
        case TIME:
            eventTimeEllipsis = measurer.nextLayout(Float.MAX_VALUE);
            break;
            
        case SUMMARY:
            eventSummaryEllipsis = measurer.nextLayout(Float.MAX_VALUE);
            break;
            
        case DESCRIPTION:
            eventDescriptionEllipsis = measurer.nextLayout(Float.MAX_VALUE);
            break;
            
        case CREATOR:
            eventCreatorEllipsis = measurer.nextLayout(Float.MAX_VALUE);
            break;

        default:
            break;
        }
    }

    
    
    
    /**
     * Lays out one hour label on a single line with no wrapping limit; empty text adds nothing.
     * The position is set later by justifyLayout.
     */
    private void splitParagraph(String paragraph, LinkedList<TextlineLayout> txtlayouts)
    {
        if (paragraph.length() == 0)
            return;
        
        Hashtable<TextAttribute, Font> attrs = new Hashtable<TextAttribute, Font>();
        attrs.put(TextAttribute.FONT, this.timelineFont);
        AttributedCharacterIterator iter =
            new AttributedString(paragraph, attrs).getIterator();
        LineBreakMeasurer measurer =
            new LineBreakMeasurer(iter, create_font_renderer_context());
        measurer.setPosition(iter.getBeginIndex());
        TextLayout txtLayout = null;
        float wrappingWidth = Float.MAX_VALUE;
        if (measurer.getPosition() < iter.getEndIndex())
        {
            txtLayout = measurer.nextLayout(wrappingWidth);
            txtlayouts.add(new TextlineLayout(txtLayout, lineHeight(txtLayout), false));
        }
    }
    
    /**
     * Breaks a section's paragraphs into lines that fit the box content width and appends them to
     * that section's list in parent. Each line's height is added to parent.textHeight so later
     * sections see how much room is left. It stops when the box is full, when a line cannot fit,
     * or at an empty paragraph; the last line that fits may be shortened to leave room for an
     * ellipsis and is then marked wasTrimmed.
     */
    private void splitParagraph(String[] paragraphs, EventLayout parent,
        EventElement identity)
    {
        if (paragraphs.length == 0)
            return;
        
        // Bold follows the section's flag and italic is taken from eventFont; Font.PLAIN is 0, so
        // the ORs only combine the other two bits.
        int style = Font.PLAIN;
        Hashtable<TextAttribute, Font> attrs = 
            new Hashtable<TextAttribute, Font>();
        switch (identity)
        {
        case TIME:
            style = Font.PLAIN | (eventTimeBold ? Font.BOLD
                : Font.PLAIN) | (eventFont.isItalic() ? Font.ITALIC
                : Font.PLAIN);
            attrs.put(TextAttribute.FONT, 
                eventFont.deriveFont(style));
            break;
            
        case SUMMARY:
            style = Font.PLAIN | (eventSummaryBold ? Font.BOLD
                : Font.PLAIN) | (eventFont.isItalic() ? Font.ITALIC
                : Font.PLAIN);
            attrs.put(TextAttribute.FONT,
                eventFont.deriveFont(style));
            break;
        
        case DESCRIPTION:
            style = Font.PLAIN | (eventDescriptionBold ? Font.BOLD
                : Font.PLAIN) | (eventFont.isItalic() ? Font.ITALIC
                : Font.PLAIN);
            attrs.put(TextAttribute.FONT,
                eventFont.deriveFont(style));
            break;
            
        case CREATOR:
            style = Font.PLAIN | (eventCreatorBold ? Font.BOLD
                : Font.PLAIN) | (eventFont.isItalic() ? Font.ITALIC
                : Font.PLAIN);
            attrs.put(TextAttribute.FONT,
                eventFont.deriveFont(style));
            break;

        default:
            break;
        }
        
        float max_width = parent.getContentWidth();
        // Must run before the height checks below, which read the ellipsis layout built here.
        this.update_styled_ellipsis(attrs, identity);
        

        
        boolean last_paragraph = false;
        for (String paragraph : paragraphs)
        {
            // The previous paragraph ended on the last line that fits, so this leftover paragraph
            // is not shown. Marking the section's last line trimmed makes append_ellipsis add
            // "..." after it.
            if (last_paragraph)
            {
                switch (identity)
                {
                case TIME:
                    if (parent.timeLayouts.size() > 0)
                    {
                        parent.timeLayouts.getLast().wasTrimmed = true;
                    }
                    break;
                        
                case SUMMARY:
                    if (parent.summaryLayouts.size() > 0)
                    {
                        parent.summaryLayouts.getLast().wasTrimmed = true;
                    }
                    break;
                    
                case DESCRIPTION:
                    if (parent.descriptionLayouts.size() > 0)
                    {
                        parent.descriptionLayouts.getLast().wasTrimmed = true;
                    }
                    break;
            
                case CREATOR:
                    if (parent.creatorLayouts.size() > 0)
                    {
                        parent.creatorLayouts.getLast().wasTrimmed = true;
                    }
                    break;
                default:
                    break;
                }
                break;
            }
            
            // An empty paragraph ends the section, which is why rebuild turns blank lines into a
            // single space.
            if(paragraph.isEmpty())
                break;

            AttributedCharacterIterator iter =
                new AttributedString(paragraph, attrs).getIterator();
            LineBreakMeasurer measurer =
                new LineBreakMeasurer(iter, create_font_renderer_context());
            measurer.setPosition(iter.getBeginIndex());
            
            TextLayout current_style_ellipsis = null;
            switch (identity)
            {
            case TIME:
                // If not even one ellipsis-height line fits below the text so far, the section
                // gets no lines at all.
                if ((int)(parent.textHeight + lineHeight(this.eventTimeEllipsis)) 
                    > parent.getContentHeight())
                {
                    return;
                }
                current_style_ellipsis = this.eventTimeEllipsis;
                break;
                
            case SUMMARY:
                if ((int)(parent.textHeight + lineHeight(this.eventSummaryEllipsis)) 
                    > parent.getContentHeight())
                {
                    return;
                }
                current_style_ellipsis = this.eventSummaryEllipsis;
                break;
                
            case CREATOR:
                if ((int)(parent.textHeight + lineHeight(this.eventCreatorEllipsis)) 
                    > parent.getContentHeight())
                {
                    return;
                }
                current_style_ellipsis = this.eventCreatorEllipsis;
                break;

            case DESCRIPTION:
            default:
                if ((int)(parent.textHeight + lineHeight(this.eventDescriptionEllipsis)) 
                    > parent.getContentHeight())
                {
                    return;
                }
                current_style_ellipsis = this.eventDescriptionEllipsis;
                break;
            }
            
            while (measurer.getPosition() < iter.getEndIndex() && !last_paragraph)
            {
                if (identity == EventElement.SUMMARY && parent.reserve_description_line)
                {
                    if ((int)(parent.textHeight 
                        + 3.0f * lineHeight(current_style_ellipsis))
                        > parent.getContentHeight())
                    {
                        last_paragraph = true;
                    }
                }
                else if ((int)(parent.textHeight 
                    + 2.0f * lineHeight(current_style_ellipsis))
                    > parent.getContentHeight())
                {
                    last_paragraph = true;
                }

                boolean line_was_trimmed = false;
                TextLayout line = null;
                try
                {
                    // On the last line, when the rest of the paragraph needs more than one line,
                    // the width shrinks by the ellipsis advance. The remaining text, minus its
                    // final character, is then cut two characters at a time until it fits on one
                    // line or is empty.
                    if (last_paragraph 
                        && measurer.nextOffset(max_width) < iter.getEndIndex())
                    {
                        if (identity == EventElement.TIME)
                        {
                            max_width -= this.eventTimeEllipsis.getAdvance();
                        }
                        else if (identity == EventElement.SUMMARY)
                        {
                            max_width -= this.eventSummaryEllipsis.getAdvance();
                        }
                        else if (identity == EventElement.DESCRIPTION)
                        {
                            max_width -= this.eventDescriptionEllipsis.getAdvance();
                        }
                        else if (identity == EventElement.CREATOR)
                        {
                            max_width -= this.eventCreatorEllipsis.getAdvance();
                        }
                        
                        line_was_trimmed = true;
                        paragraph = paragraph.substring(measurer.getPosition(), 
                            iter.getEndIndex() - 1);
                        // The cut text gets a new iterator and measurer, so the fit test measures
                        // only what is left.
                        iter = new AttributedString(paragraph, attrs).getIterator();
                        do
                        {
                            paragraph =
                                paragraph.substring(0, iter.getEndIndex() - 2);
                            if (paragraph.isEmpty())
                                break;
                                
                            iter = new AttributedString(paragraph, attrs).getIterator();
                            measurer =
                                new LineBreakMeasurer(iter, create_font_renderer_context());
                        } while (measurer.nextOffset(max_width) < iter.getEndIndex());
                    }
                    
                    // A line whose visible width still exceeds the limit, or a layout call that
                    // throws, ends the section.
                    line = measurer.nextLayout(max_width);
                    if (max_width < line.getVisibleAdvance())
                    {
                        // Line does not fit into the available width
                        line = null;
                    }
                }
                catch (IllegalArgumentException e)
                {
                    line = null;
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    line = null;
                }
                
                if (line == null)
                    break;

                // Lines are stored without a position; justifyEventLayout assigns x and y.
                TextlineLayout txtline = new TextlineLayout(line, lineHeight(line), 
                    line_was_trimmed);
                switch (identity)
                {
                case TIME:
                    parent.timeLayouts.add(txtline);
                    parent.textHeight += txtline.height;
                    break;
                    
                case SUMMARY:
                    parent.summaryLayouts.add(txtline);
                    parent.textHeight += txtline.height;
                    break;
                    
                case DESCRIPTION:
                    parent.descriptionLayouts.add(txtline);
                    parent.textHeight += txtline.height;
                    break;
                    
                case CREATOR:
                    parent.creatorLayouts.add(txtline);
                    parent.textHeight += txtline.height;
                    break;

                default:
                    break;
                }
            }
        }
    }
        
    /**
     * Full line pitch: ascent plus descent plus leading.
     */
    private float lineHeight(TextLayout line)
    {
        return line.getAscent() + line.getDescent() + line.getLeading();
    }
    
    /**
     * Computes the x offset of an hour label inside the padded column, e.g. column content 70 and
     * label advance 30: CENTER gives 20, RIGHT gives 40 and LEFT gives 0, while right-to-left text
     * uses its own formulas. JUSTIFICATION stretches the layout instead, and TOP or BOTTOM leave
     * the offset at 0. drawComponent adds the padding.
     */
    private TextlineLayout justifyLayout(TextLayout line,
        float y)
    {
        TextLayout result = line;
        float transX = 0.0f;
        switch (timelineHoriAlign)
        {
        case CENTER:
            if (result.isLeftToRight())
            {
                transX += (getTimeContentWidth() - line.getAdvance()) / 2;
            }
            else
            {
                transX += (getTimeContentWidth() + line.getAdvance()) / 2
                    - line.getAdvance();
            }
            break;
            
        case RIGHT:
            if (result.isLeftToRight())
            {
                transX += (getTimeContentWidth() - line.getAdvance());
            }
            else
            {
                transX += getTimeContentWidth();
            }
            break;
            
        case JUSTIFICATION:
            result = line.getJustifiedLayout(getTimeContentWidth());
            break;
            
        case LEFT:
            if (!result.isLeftToRight())
            {
                transX += (getTimeContentWidth() - line.getAdvance());
            }
            else
            {
                transX += 0;
            }
            break;

        default:
            break;
        }
        
        return new TextlineLayout(result, transX, y, lineHeight(result));
    }
    
    
    /**
     * Assigns each section's lines their final x and baseline y inside the box content area,
     * stacking time, summary, description and creator in that order. Vertical alignment applies
     * only when the text is shorter than the area, e.g. area 100 and text 40: CENTER starts at 30,
     * BOTTOM at 60, and TOP or any other value at 0.
     */
    private void justifyEventLayout(EventLayout layout)
    {
        // Vertical alignment
        float savedY = 0.0f;
        float translateX = 0.0f;
        if (layout.textHeight < layout.getContentHeight())
        {
            switch (eventVertAlign)
            {
            case CENTER:
                savedY = (layout.getContentHeight() - layout.textHeight) / 2;
                break;
                
            case BOTTOM:
                savedY = layout.getContentHeight() - layout.textHeight;
                break;
                
            case TOP:
                savedY = 0;
                break;

            default:
                break;
            }
        }
        for (TextlineLayout txtLayout : layout.timeLayouts)
        {
            TextLayout line = txtLayout.textLayout;
            // savedY moves down by the ascent to reach this line's baseline, then after the line
            // by descent plus leading to the top of the next line.
            savedY += line.getAscent();
            switch (eventHoriAlign)
            {
            case JUSTIFICATION:
                translateX = 0;
                // Trimmed lines are not stretched, so the ellipsis can sit directly after their
                // text.
                if (!txtLayout.wasTrimmed)
                {
                    line = line.getJustifiedLayout(layout.getContentWidth());
                }
                break;
                
            case CENTER:
                if (line.isLeftToRight())
                {
                    // The ellipsis width counts as part of a trimmed line, e.g. content 200,
                    // advance 120 and ellipsis 12 give (200 - 120 - 12) / 2 = 34.
                    translateX = (layout.getContentWidth()
                        - line.getAdvance()
                        - (txtLayout.wasTrimmed ? 
                            this.eventTimeEllipsis.getAdvance() : 0) ) / 2;
                }
                else
                {
                    translateX = (layout.getContentWidth()
                        - line.getAdvance()
                        - (txtLayout.wasTrimmed ? 
                            this.eventTimeEllipsis.getAdvance() : 0)) / 2
                        + (txtLayout.wasTrimmed ? 
                            this.eventTimeEllipsis.getAdvance() : 0);
                }
                break;

            case LEFT:
                if (line.isLeftToRight())
                {
                    translateX = 0;
                }
                else
                {
                    // For right-to-left text the ellipsis goes to the left of the line, so the
                    // line shifts right by the ellipsis width.
                    translateX = txtLayout.wasTrimmed ? this.eventTimeEllipsis
                        .getAdvance() : 0;
                }
                break;
                
            case RIGHT:
                if (line.isLeftToRight())
                {
                    // Right alignment uses the visible advance, which leaves out trailing spaces
                    // such as the one ending the time text.
                    translateX = layout.getContentWidth()
                        - line.getVisibleAdvance()
                        - (txtLayout.wasTrimmed ? 
                            this.eventTimeEllipsis.getAdvance() : 0);
                }
                else
                {
                    translateX = layout.getContentWidth()
                        - line.getAdvance();
                }
                break;

            default:
                break;
            }
            txtLayout.x = translateX;
            txtLayout.y = savedY;
            txtLayout.textLayout = line;
            txtLayout.height = lineHeight(line);
            savedY += (line.getDescent() + line.getLeading());
        }
        // Same placement as the time lines, using the summary ellipsis width.
        for (TextlineLayout txtLayout : layout.summaryLayouts)
        {
            TextLayout line = txtLayout.textLayout;
            savedY += line.getAscent();
            switch (eventHoriAlign)
            {
            case JUSTIFICATION:
                translateX = 0;
                if (!txtLayout.wasTrimmed)
                {
                    line = line.getJustifiedLayout(layout.getContentWidth());
                }
                break;
                
            case CENTER:
                if (line.isLeftToRight())
                {
                    translateX = (layout.getContentWidth()
                        - line.getAdvance()
                        - (txtLayout.wasTrimmed ? 
                            this.eventSummaryEllipsis.getAdvance() : 0) ) / 2;
                }
                else
                {
                    translateX = (layout.getContentWidth()
                        - line.getAdvance()
                        - (txtLayout.wasTrimmed ? 
                            this.eventSummaryEllipsis.getAdvance() : 0)) / 2
                        + (txtLayout.wasTrimmed ? 
                            this.eventSummaryEllipsis.getAdvance() : 0);
                }
                break;

            case LEFT:
                if (line.isLeftToRight())
                {
                    translateX = 0;
                }
                else
                {
                    translateX = txtLayout.wasTrimmed ? this.eventSummaryEllipsis
                        .getAdvance() : 0;
                }
                break;
                
            case RIGHT:
                if (line.isLeftToRight())
                {
                    translateX = layout.getContentWidth()
                        - line.getVisibleAdvance()
                        - (txtLayout.wasTrimmed ? 
                            this.eventSummaryEllipsis.getAdvance() : 0);
                }
                else
                {
                    translateX = layout.getContentWidth()
                        - line.getAdvance();
                }
                break;

            default:
                break;
            }
            txtLayout.x = translateX;
            txtLayout.y = savedY;
            txtLayout.textLayout = line;
            txtLayout.height = lineHeight(line);
            savedY += (line.getDescent() + line.getLeading());
        }
        // Same placement as the time lines, using the description ellipsis width.
        for (TextlineLayout txtLayout : layout.descriptionLayouts)
        {
            TextLayout line = txtLayout.textLayout;
            savedY += line.getAscent();
            switch (eventHoriAlign)
            {
            case JUSTIFICATION:
                translateX = 0;
                if (!txtLayout.wasTrimmed)
                {
                    line = line.getJustifiedLayout(layout.getContentWidth());
                }
                break;
                
            case CENTER:
                if (line.isLeftToRight())
                {
                    translateX = (layout.getContentWidth()
                        - line.getAdvance()
                        - (txtLayout.wasTrimmed ? 
                            this.eventDescriptionEllipsis.getAdvance() : 0) ) / 2;
                }
                else
                {
                    translateX = (layout.getContentWidth()
                        - line.getAdvance()
                        - (txtLayout.wasTrimmed ? 
                            this.eventDescriptionEllipsis.getAdvance() : 0)) / 2
                        + (txtLayout.wasTrimmed ? 
                            this.eventDescriptionEllipsis.getAdvance() : 0);
                }
                break;

            case LEFT:
                if (line.isLeftToRight())
                {
                    translateX = 0;
                }
                else
                {
                    translateX = txtLayout.wasTrimmed ? this.eventDescriptionEllipsis
                        .getAdvance() : 0;
                }
                break;
                
            case RIGHT:
                if (line.isLeftToRight())
                {
                    translateX = layout.getContentWidth()
                        - line.getVisibleAdvance()
                        - (txtLayout.wasTrimmed ? 
                            this.eventDescriptionEllipsis.getAdvance() : 0);
                }
                else
                {
                    translateX = layout.getContentWidth()
                        - line.getAdvance();
                }
                break;

            default:
                break;
            }
            txtLayout.x = translateX;
            txtLayout.y = savedY;
            txtLayout.textLayout = line;
            txtLayout.height = lineHeight(line);
            savedY += (line.getDescent() + line.getLeading());
        }
        // Same placement as the time lines, using the creator ellipsis width.
        for (TextlineLayout txtLayout : layout.creatorLayouts)
        {
            TextLayout line = txtLayout.textLayout;
            savedY += line.getAscent();
            switch (eventHoriAlign)
            {
            case JUSTIFICATION:
                translateX = 0;
                if (!txtLayout.wasTrimmed)
                {
                    line = line.getJustifiedLayout(layout.getContentWidth());
                }
                break;
                
            case CENTER:
                if (line.isLeftToRight())
                {
                    translateX = (layout.getContentWidth()
                        - line.getAdvance()
                        - (txtLayout.wasTrimmed ? 
                            this.eventCreatorEllipsis.getAdvance() : 0) ) / 2;
                }
                else
                {
                    translateX = (layout.getContentWidth()
                        - line.getAdvance()
                        - (txtLayout.wasTrimmed ? 
                            this.eventCreatorEllipsis.getAdvance() : 0)) / 2
                        + (txtLayout.wasTrimmed ? 
                            this.eventCreatorEllipsis.getAdvance() : 0);
                }
                break;

            case LEFT:
                if (line.isLeftToRight())
                {
                    translateX = 0;
                }
                else
                {
                    translateX = txtLayout.wasTrimmed ? this.eventCreatorEllipsis
                        .getAdvance() : 0;
                }
                break;
                
            case RIGHT:
                if (line.isLeftToRight())
                {
                    translateX = layout.getContentWidth()
                        - line.getVisibleAdvance()
                        - (txtLayout.wasTrimmed ? 
                            this.eventCreatorEllipsis.getAdvance() : 0);
                }
                else
                {
                    translateX = layout.getContentWidth()
                        - line.getAdvance();
                }
                break;

            default:
                break;
            }
            txtLayout.x = translateX;
            txtLayout.y = savedY;
            txtLayout.textLayout = line;
            txtLayout.height = lineHeight(line);
            savedY += (line.getDescent() + line.getLeading());
        }
    }
    
    
    /**
     * Adds an ellipsis layout after each trimmed line, on the same baseline, at the end of that
     * line's section list so drawComponent paints it with the section. Each loop walks a copy
     * because the list grows while it is read. The added entries are not trimmed, so they never
     * get an ellipsis of their own.
     */
    private void append_ellipsis(EventLayout parent)
    {
        float translateX = 0.0f;
        float translateY = 0.0f;
        for (TextlineLayout line : new LinkedList<TextlineLayout>(parent.timeLayouts))
        {
            if(line.wasTrimmed)
            {
                // Left-to-right text gets the ellipsis right after its visible end; right-to-left
                // text gets it one ellipsis width to the left of the line start.
                if(line.textLayout.isLeftToRight())
                {
                    translateX = line.x + line.textLayout.getVisibleAdvance();
                    translateY = line.y;
                }
                else
                {
                    translateX = line.x - this.eventTimeEllipsis.getAdvance();
                    translateY = line.y;
                }
                parent.timeLayouts.add(new TextlineLayout(this.eventTimeEllipsis, 
                    translateX, translateY, lineHeight(this.eventTimeEllipsis)));
            }
        }
        
        for (TextlineLayout line : new LinkedList<TextlineLayout>(parent.summaryLayouts))
        {
            if(line.wasTrimmed)
            {
                if(line.textLayout.isLeftToRight())
                {
                    translateX = line.x + line.textLayout.getVisibleAdvance();
                    translateY = line.y;
                }
                else
                {
                    translateX = line.x - this.eventSummaryEllipsis.getAdvance();
                    translateY = line.y;
                }
                parent.summaryLayouts.add(new TextlineLayout(this.eventSummaryEllipsis, translateX, translateY,
                    lineHeight(this.eventSummaryEllipsis)));
            }
        }
        
        for (TextlineLayout line : new LinkedList<TextlineLayout>(parent.descriptionLayouts))
        {
            if(line.wasTrimmed)
            {
                if(line.textLayout.isLeftToRight())
                {
                    translateX = line.x + line.textLayout.getVisibleAdvance();
                    translateY = line.y;
                }
                else
                {
                    translateX = line.x - this.eventDescriptionEllipsis.getAdvance();
                    translateY = line.y;
                }
                parent.descriptionLayouts.add(new TextlineLayout(this.eventDescriptionEllipsis, translateX, translateY,
                    lineHeight(this.eventDescriptionEllipsis)));
            }
        }
        
        for (TextlineLayout line : new LinkedList<TextlineLayout>(parent.creatorLayouts))
        {
            if(line.wasTrimmed)
            {
                if(line.textLayout.isLeftToRight())
                {
                    translateX = line.x + line.textLayout.getVisibleAdvance();
                    translateY = line.y;
                }
                else
                {
                    translateX = line.x - this.eventCreatorEllipsis.getAdvance();
                    translateY = line.y;
                }
                parent.creatorLayouts.add(new TextlineLayout(this.eventCreatorEllipsis, translateX, translateY,
                    lineHeight(this.eventCreatorEllipsis)));
            }
        }
    }

    /**
     * Draws guide lines over the element: the system border when there is no regular border, the
     * divider between the hour column and the events, and the two padding edges of the hour column
     * when padding is set.
     */
    @Override
    protected void drawHelpers(Graphics2D g)
    {
        if(getLineWidth()  == 0)
        {
            draw_sys_border(g);
        }
        
        g.setColor(this._sys_fg);
        g.setStroke(SYS_BORDER_STROKE);
        
        int x = getX();
        int y = getY();
        int height = getContentHeight();
        
        if(getContentWidth() > 0)
        {
            // The divider uses the raw timelineWidth, not the width capped by getTimeWidth.
            g.drawLine(x + timelineWidth, y, x + timelineWidth, y + height);
        }
        
        if(timelineTextPadding != 0)
        {
            g.drawLine(x + timelineTextPadding, y, x + timelineTextPadding, y + height);
            g.drawLine(x + getTimeWidth() - timelineTextPadding, y, x + getTimeWidth()- timelineTextPadding, y + height);
        }
        
    }

    
    /**
     * All text is measured with an identity transform, antialiasing as set on the template display
     * and no fractional metrics, so layout widths depend on that display setting.
     */
    private FontRenderContext create_font_renderer_context()
    {
        return new FontRenderContext(null, 
            this._tpl.getDisplay().isTextAntialiasing(), 
            false);
    }

    
    
    
    
    
    /**
     * Mutable event text insets; the defaults leave 10 px on the left and top and nothing on the
     * right or bottom.
     */
    public class Padding
    {
        public int left   = 10;
        public int top    = 10;
        public int right  =  0;
        public int bottom =  0;
    }
    
    
    /**
     * One laid-out line with its offset and height. The four-argument constructor creates a
     * positioned line; the three-argument one creates a line at 0,0 that justifyEventLayout
     * positions later.
     */
    private class TextlineLayout
    {
        public TextLayout textLayout = null;
        public float x = 0;
        public float y = 0;
        public float height = 0;
        /**
         * Set on a line that ends where text was cut; it changes the alignment offsets and makes
         * append_ellipsis add "..." after the line.
         */
        public boolean wasTrimmed = false;
        
        public TextlineLayout(TextLayout textLayout, float x, float y,
            float height)
        {
            this.textLayout = textLayout;
            this.x = x;
            this.y = y;
            this.height = height;
        }
        
        public TextlineLayout(TextLayout textLayout, 
            float height, boolean wasTrimmed)
        {
            this.textLayout = textLayout;
            this.height = height;
            this.wasTrimmed = wasTrimmed;
        }
    }
    
    
    /**
     * Geometry and text of one event box. x, y, w and h are relative to the element origin, and
     * the content size is the box minus eventTextPadding. textHeight sums the heights of the lines
     * added so far, and splitParagraph compares it with getContentHeight.
     */
    private class EventLayout
    {
        private float x = 0.0f;
        private float y = 0.0f;
        private float h = 0.0f;
        private float w = 0.0f;
        public Color backgroundColor = Color.BLACK;
        public Color fontColor = Color.WHITE;
        public LinkedList<TextlineLayout> timeLayouts 
            = new LinkedList<TextlineLayout>();
        public LinkedList<TextlineLayout> summaryLayouts 
            = new LinkedList<TextlineLayout>();
        public LinkedList<TextlineLayout> descriptionLayouts
            = new LinkedList<TextlineLayout>();
        public LinkedList<TextlineLayout> creatorLayouts
            = new LinkedList<TextlineLayout>();
        private float textHeight = 0.0f;
        /**
         * Overwritten for every event in rebuild before the summary is split.
         */
        private boolean reserve_description_line = true;
        
        
        public float getContentWidth()
        {
            return w - eventTextPadding.left - eventTextPadding.right; 
        }
        
        public float getContentHeight()
        {
            return h - eventTextPadding.top - eventTextPadding.bottom;
        }
        
        public float getBoxWidth()
        {
            return w;
        }
        
        public float getBoxHeight()
        {
            return h;
        }
    }
    
    
    @Override
    public boolean canCopyAttributes()
    {
        return true;
    }

    
    /**
     * Only the two font attributes are offered for copying.
     */
    @Override
    public String[] attributesToCopy()
    {
        return TemplateElementTimetable.attributes_to_copy;
    }
    
    /**
     * Hides the element only when the data object has no keys and the placeholder is set to hide
     * when empty. Data whose events all get skipped still counts as data.
     */
    @Override
    public boolean doHideElement()
    {
        return (timetableJsonData.length() == 0) && _placeholder_hide_if_empty;
    }
    
    
    /**
     * One enum serves both axes: CENTER applies horizontally and vertically, TOP and BOTTOM only
     * vertically, and LEFT, RIGHT and JUSTIFICATION only horizontally.
     */
    private static enum Alignment
    { CENTER, LEFT, RIGHT, TOP, BOTTOM, JUSTIFICATION };
    /**
     * Names the event section a call lays out, which chooses its bold flag, line list and
     * ellipsis.
     */
    private static enum EventElement
    { TIME, SUMMARY, DESCRIPTION, CREATOR };
}
