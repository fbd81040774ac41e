/*
 * Lays out a text string inside this element's rectangle, inset by padding, using Java2D line
 * breaking, and draws the positioned lines. Each attribute setter in this class and a placeholder
 * value only mark the layout stale; drawComponent rebuilds it lazily before painting. rebuild
 * filters the text and splits it into paragraphs; split_paragraph breaks each paragraph into
 * TextLayout lines and sums their heights; justify_lines places them by alignment into
 * _layout_lines; append_ellipsis adds " ..." when trimming cut the text short. The trim kind
 * depends on both break_text and trim_text: vertical when wrapping, horizontal when not.
 */
package de.tordelia.wizepanel.templates.elements;

import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.templates.Template;
import de.tordelia.wizepanel.templates.format.FormatterFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.LinkedList;

public class TemplateElementText extends TemplateElementRect
{	
	/**
	 * Set by the setters in this class and by setPlaceholderValue, cleared at the start of
	 * rebuild, and checked by drawComponent so that several changes cost a single layout.
	 */
	private boolean m_need_rebuild = false;
	
	// formatting
	
	private Color m_text_color = Color.BLACK;
	
	/**
	 * Each character of this string is deleted from the text before layout; the empty default
	 * deletes nothing.
	 */
	private String m_filter_chars = "";
	
	private static final String ELLIPSIS = " ...";
	/**
	 * Rebuilt in the current font for every non-empty paragraph; its advance is reserved on a
	 * trimmed line and it is drawn as a separate line after that line's text.
	 */
	private TextLayout m_ellipsis;
	
	/**
	 * One enum serves both axes: vertically only BOTTOM and CENTER move the text, any other value
	 * keeps it at the top; horizontally TOP and BOTTOM match no case in justify_lines, so such
	 * lines start at x 0.
	 */
	private enum Alignment {
		CENTER, LEFT, RIGHT, TOP, BOTTOM, JUSTIFICATION
	}
	
	/**
	 * VERTICAL drops the lines that no longer fit the content height; HORIZONTAL keeps one line
	 * per paragraph, cut to the content width.
	 */
	private enum Trim {
		NONE, VERTICAL, HORIZONTAL
	}   
    
	private Alignment m_hor_align = Alignment.LEFT, m_ver_align = Alignment.TOP;
	private Trim m_trim = Trim.NONE;
    private boolean m_wrap = false;
    
	/**
	 * Stays null until attr.font is set, and is put unchanged into the style map used for layout.
	 */
	private Font m_font = null;
	
	public class Padding {
        public int left = 0;
        public int top = 0;
        public int right = 0;
        public int bottom = 0;
	}
    /**
     * getPadding hands out this live object, so changes made through it do not set m_need_rebuild.
     */
    private Padding m_padding = new Padding();
    
    // content
	
	private String m_text = "";
	
	// layout cache
	
    private float wrapping_width = 0;
    /**
     * True while the paragraph being laid out is followed by further paragraphs.
     */
    private boolean m_more_paragraphs = false;
    /**
     * Sum of the heights of the lines laid out so far; split_paragraph checks it against the
     * content height and justify_lines uses it for vertical alignment.
     */
    private float _text_height = 0;
    /**
     * One line with its offset inside the content box (x, and y as the baseline) and its height;
     * last_line marks the final line of a paragraph, which justification leaves at natural width.
     */
    private class LayoutLine
    {
    	public TextLayout layout = null;
    	public float x = 0;
    	public float y = 0;
    	public float height=0;
    	public boolean last_line=false;
    	
    	public LayoutLine(TextLayout layout_, float x_, float y_, float h_) {
    		layout = layout_;
    		x = x_;
    		y = y_;
    		height = h_;
    	}
    	public LayoutLine(TextLayout layout_, float h_) {
    		layout = layout_;
    		height = h_;
    	}
    }
    /**
     * Positioned lines that drawComponent paints; split_paragraph fills a separate unpositioned
     * list that justify_lines copies in here.
     */
    private final LinkedList<LayoutLine> _layout_lines = new LinkedList<LayoutLine>();

	public TemplateElementText(Template tpl)
	{
		super(tpl);
		// A zero line width makes drawHelpers draw the system border instead.
		setAttribute("attr.line_width", Integer.toString(0));
	}

	@Override
	protected void drawComponent(Graphics2D d) 
    {
	    super.drawComponent(d);
	    
	    if (m_need_rebuild) {
	        rebuild();
	    }
	    
        d.setColor(m_text_color);
        for (LayoutLine line: _layout_lines) {
            // Offsets are relative to the content box, so the element origin and padding are
            // added; y is a baseline, as TextLayout.draw expects.
            line.layout.draw(d, getX() + m_padding.left + line.x, getY() + m_padding.top + line.y);
        }
    }

	@Override
	public void setPlaceholderValue(String val) 
	{
	    // Only an element with a placeholder takes values; otherwise the call is ignored and
	    // getPlaceholderValue returns "".
	    if (_placeholder.length() != 0)
	    {
	        m_text = (val==null) ? ("") : (val);
	        m_need_rebuild = true;
	    }
	}

	@Override
	public String getPlaceholderValue() 
	{
	    if (_placeholder.length() != 0)
	    {
	        return m_text;
	    } else {
	        return "";
	    }
	}
	
	public String toString() {
	    return m_text;
	}
	
	/**
	 * Every string not listed here, "center" included, maps to CENTER; a null s throws
	 * NullPointerException.
	 */
	private Alignment str2alignment(String s)
	{
	    if (s.equals("left")) {
	        return Alignment.LEFT;
	    }else if (s.equals("right")) {
            return Alignment.RIGHT;
        }else if (s.equals("top")) {
            return Alignment.TOP;
        }else if (s.equals("bottom")) {
            return Alignment.BOTTOM;
        }else if (s.equals("justification")) {
            return Alignment.JUSTIFICATION;
        }else {
	        return Alignment.CENTER;
	    }
	}
	
	private String alignment2str(Alignment a)
	{
	    switch (a) {
	    case LEFT: return "left";
	    case RIGHT: return "right";
	    case TOP: return "top";
	    case BOTTOM: return "bottom";
	    case JUSTIFICATION: return "justification";
	    case CENTER: default: return "center";
	    }
	}
	
	/**
	 * Each attribute handled here returns true and marks the layout stale; all other names go to
	 * the superclass.
	 */
	public boolean setAttribute(String name, String value)
	{
	    if (name.equals("attr.text"))
	    {
	        m_text = (value == null) ? ("") : (value);
	        m_need_rebuild = true;
	        return true;
        }
	    else if (name.equals("attr.text_color"))
        {
	        m_text_color = WpTemplateUtils.str2color(value);
	        m_need_rebuild = true;
            return true;
        }
	    else if (name.equals("attr.font"))
	    {
	        m_font = WpTemplateUtils.str2font(value);
	        m_need_rebuild = true;
	        return true;
	    }
	    else if (name.equals("attr.hor_align"))
        {
            m_hor_align = str2alignment(value);
            m_need_rebuild = true;
            return true;
        }
	    else if (name.equals("attr.ver_align"))
        {
            m_ver_align = str2alignment(value);
            m_need_rebuild = true;
            return true;
        }
	    else if (name.equals("attr.break_text"))
	    {
	        // When trimming is on, its kind follows the new wrap setting, so the two attributes
	        // can arrive in either order: trim_text true then break_text true gives HORIZONTAL,
	        // then VERTICAL.
	        m_wrap = WpUtils.str2bool(value);
	        if (m_trim != Trim.NONE) {
	            m_trim = m_wrap ? Trim.VERTICAL : Trim.HORIZONTAL;
	        }
	        m_need_rebuild = true;
	        return true;
	    }
	    else if (name.equals("attr.trim_text"))
	    {
	        if (WpUtils.str2bool(value)) {
	            if (m_wrap) {
	                m_trim = Trim.VERTICAL;
	            } else {
	                m_trim = Trim.HORIZONTAL;
	            }
	        } else {
	            m_trim = Trim.NONE;
	        }
	        m_need_rebuild = true;
	        return true;
	    }
	    else if (name.equals("attr.filter_chars"))
        {
            m_filter_chars = value;
            m_need_rebuild = true;
            return true;
        }
	    else if (name.equals("attr.text_padding_left"))
        {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, leaving the
            // padding unchanged; the same holds for the other three sides.
            m_padding.left = Integer.parseInt(value);
            m_need_rebuild = true;
            return true;
        }
	    else if (name.equals("attr.text_padding_top"))
        {
            m_padding.top = Integer.parseInt(value);
            m_need_rebuild = true;
            return true;
        }
	    else if (name.equals("attr.text_padding_right"))
        {
            m_padding.right = Integer.parseInt(value);
            m_need_rebuild = true;
            return true;
        }
	    else if (name.equals("attr.text_padding_bottom"))
        {
            m_padding.bottom = Integer.parseInt(value);
            m_need_rebuild = true;
            return true;
        }
	    else {
	        return super.setAttribute(name, value);
	    }
	}
	
	public String getAttribute(String name)
    {
        if (name.equals("attr.text")) {
            return m_text;
        } else if (name.equals("attr.font")) {
            return WpTemplateUtils.font2str(m_font);
        } else if (name.equals("attr.hor_align")) {
            return alignment2str(m_hor_align);
        } else if (name.equals("attr.ver_align")) {
            return alignment2str(m_ver_align);
        } else if (name.equals("attr.break_text")) {
            return WpUtils.bool2str(m_wrap);
        } else if (name.equals("attr.filter_chars")) {
            return m_filter_chars;
        } else if (name.equals("attr.trim_text")) {
            // Reported as on for either trim kind.
            return WpUtils.bool2str(m_trim!=Trim.NONE);
        } else if (name.equals("attr.text_color")) {
            return WpTemplateUtils.color2str(m_text_color);
        } else if (name.equals("attr.text_padding_left")) {
            return Integer.toString(m_padding.left);
        } else if (name.equals("attr.text_padding_top")) {
            return Integer.toString(m_padding.top);
        } else if (name.equals("attr.text_padding_right")) {
            return Integer.toString(m_padding.right);
        } else if (name.equals("attr.text_padding_bottom")) {
            return Integer.toString(m_padding.bottom);
        } else {
            return super.getAttribute(name);
        }
    }

	@Override
	public LinkedList<String> getAttributeNames()
	{
		// Adds this class's attribute names to the list the superclass returns.
		final LinkedList<String> attrs = super.getAttributeNames();
		
		attrs.add("attr.text");
		attrs.add("attr.font");
		attrs.add("attr.hor_align");
		attrs.add("attr.ver_align");
		attrs.add("attr.break_text");
		attrs.add("attr.filter_chars");
		attrs.add("attr.trim_text");
		attrs.add("attr.text_color");
		attrs.add("attr.text_padding_left");
		attrs.add("attr.text_padding_top");
		attrs.add("attr.text_padding_right");
		attrs.add("attr.text_padding_bottom");
		
		return attrs;
	}
	
    public Color getTextColor() {
        return m_text_color;
    }
    
    public Padding getPadding() {
        return m_padding;
    }

    @Override
    public String type() {
        return "tool.text";
    }
	
	@Override
    public void rebuild()
    {
        super.rebuild();
        
        m_need_rebuild = false;
        // The final field is null only before this class's initialisers have run, such as in a
        // call from a superclass constructor; layout is then skipped.
        if (_layout_lines == null) return;
        _layout_lines.clear();
        
        // Empty text leaves no lines to draw.
        if (m_text.length() == 0) return;
        
        LinkedList<LayoutLine> lines_ = new LinkedList<TemplateElementText.LayoutLine>();
        _text_height = 0;
        
        String txt_ = m_text;
        boolean need_ellipsis = false;
        
        txt_ = apply_filters(txt_);
        // Runs of blank lines collapse into one paragraph holding a space, so they still take a
        // line's height: "a\n\n\nb" becomes "a\n \nb", which splits into "a", " " and "b"; a plain
        // empty paragraph would yield no line.
        txt_ = txt_.replaceAll("\n\n+", "\n \n");
        
        String[] paragraphs_ = txt_.split("\n");
        for (int i = 0; i < paragraphs_.length; i++) 
        {
        	String p = paragraphs_[i];
        	// Tells split_paragraph whether later paragraphs still follow, which decides if a
        	// vertically trimmed last line needs the ellipsis.
        	m_more_paragraphs = (i + 1 < paragraphs_.length);
        	boolean need_stop = split_paragraph(p, lines_);
        	// A paragraph that had to be cut ends the layout; the paragraphs after it are dropped.
        	if (need_stop) {
        		need_ellipsis=true;
        		break;
        	}
        }
        
        // Lines are positioned first because append_ellipsis reads the last positioned line.
        justify_lines(lines_);
        
        if (need_ellipsis) {
        	append_ellipsis();
        }
    }
	
	private String apply_filters(String text)
	{
		// The placeholder format, if any, is applied before characters are removed. For example,
		// filter characters "-/" turn "12-05/x" into "1205x", since String.replace removes every
		// literal occurrence.
		if (!_placeholder_format.isEmpty()) {
			text = FormatterFactory.format(_placeholder_format, text, _tpl.getTimeZone());
		}
        
        for (int i=0; i<m_filter_chars.length(); i++) 
        {
            String filter_cmd = m_filter_chars.substring(i, i+1);
            text = text.replace(filter_cmd, "");
        }
        
        return text;
	}
    
    private int getContentWidth() {
    	// Negative when the padding exceeds the size; with wrapping on, split_paragraph then lays
    	// out nothing.
    	return getWidth() - m_padding.left - m_padding.right;
    }
    private int getContentHeight() {
    	return getHeight() - m_padding.top - m_padding.bottom;
    }
    
    
    protected void update_styled_ellipsis(Hashtable<TextAttribute, Font> text_style) 
    {
    	AttributedCharacterIterator ellipsis_string_iterator = new AttributedString(ELLIPSIS, text_style).getIterator();
    	LineBreakMeasurer ellipsis_layout_measure = new LineBreakMeasurer(ellipsis_string_iterator, create_font_renderer_context());
    	ellipsis_layout_measure.setPosition(ellipsis_string_iterator.getBeginIndex());
    	// An unlimited width keeps the ellipsis in a single layout.
    	m_ellipsis = ellipsis_layout_measure.nextLayout(Float.MAX_VALUE);
    }
    
    
    private boolean split_paragraph(String paragraph, LinkedList<LayoutLine> lines)
    {
    	// An empty paragraph gives no line and does not stop the layout.
    	if (paragraph.length() == 0) return false;
    	
    	Hashtable<TextAttribute, Font> text_style = new Hashtable<TextAttribute, Font>();
        text_style.put(TextAttribute.FONT, m_font);
        
    	AttributedCharacterIterator string_iterator = new AttributedString(paragraph, text_style).getIterator();
        
    	@SuppressWarnings("resource")
		LineBreakMeasurer layout_measure = new LineBreakMeasurer(string_iterator, create_font_renderer_context());
        layout_measure.setPosition(string_iterator.getBeginIndex());
        
        update_styled_ellipsis(text_style);
        
        // Wrapping uses the content width; without wrapping, HORIZONTAL trim also uses it but
        // keeps one line, and otherwise the whole paragraph goes on one unlimited line.
        if (m_wrap) {
        	wrapping_width = getContentWidth();
        	if (wrapping_width < 0) return false;
        } else {
        	wrapping_width = Float.MAX_VALUE;
        	if (m_trim == Trim.HORIZONTAL) {
        		wrapping_width = getContentWidth();
        	}	
        }
        
        // Once set it stays set for the paragraph: with an ellipsis line height of 20, a content
        // height of 100 and 61 already used, 61 + 40 = 101 exceeds 100, so the next line is laid
        // out as the last one.
        boolean too_large_needle = false;
        LayoutLine last_line_layout = null;
        TextLayout next_layout = null;
        boolean need_stop = false;
        
        while (layout_measure.getPosition() < string_iterator.getEndIndex())
        {
        	// no room left for another line plus the ellipsis
        	if (m_trim == Trim.VERTICAL && (int)(_text_height + 2 * line_height(m_ellipsis)) > (getContentHeight())) {
        		too_large_needle = true;
        	}
        	
        	next_layout = null;
        	
        	try {
	        	// If the rest of the paragraph does not fit on this line, or later paragraphs would
	        	// not fit below it, room is kept for the ellipsis and the layout stops after this
	        	// line. For example, a width of 200 with an ellipsis advance of 15 lays the line
	        	// out in 185.
	        	if ((m_trim == Trim.HORIZONTAL || too_large_needle) && (layout_measure.nextOffset(wrapping_width) < string_iterator.getEndIndex() || (too_large_needle && m_more_paragraphs))) {
	        		wrapping_width -= m_ellipsis.getAdvance();
	        		need_stop = true;
	        	}
	        	next_layout = layout_measure.nextLayout(wrapping_width);
        	}
        	catch (ArrayIndexOutOfBoundsException e) {
        		// handled like a missing layout below
        	}
        	
        	// No layout ends this paragraph at once; last_line stays unset and the caller goes on
        	// to the next paragraph.
        	if (next_layout == null) return false;
        	
        	// Height is ascent plus descent plus leading, for example 12 + 3 + 1 = 16.
        	last_line_layout = new LayoutLine(next_layout, line_height(next_layout));
        	lines.add(last_line_layout);
        	_text_height += last_line_layout.height;
        	if (need_stop) break;
        	// HORIZONTAL keeps only the first line; when need_stop is false that line already held
        	// the whole paragraph.
        	if (m_trim == Trim.HORIZONTAL) break;
        }
        
        if (last_line_layout != null) 
        {
        	last_line_layout.last_line = true;
        }
        
        return need_stop;
    }
    
    private float line_height(TextLayout l) 
    {
    	return l.getAscent() + l.getDescent() + l.getLeading();
    }

    private void justify_lines(LinkedList<LayoutLine> lines)
    {
    	float layout_y = 0;
    	// Text that is trimmed and fills the box stays at the top. Otherwise, with a content
    	// height of 100 and text height 40, BOTTOM starts at 60 and CENTER at 30.
    	if (m_trim == Trim.NONE || _text_height < getContentHeight())
    	{
        	switch (m_ver_align) {
	        	case BOTTOM: layout_y = (float)getContentHeight() - _text_height; break;
	        	case CENTER: layout_y = ((float)getContentHeight() - _text_height) / 2.f; break;
				default: break;
	        	}
    	}
    	
        for (LayoutLine line: lines) 
        {
            TextLayout layout = line.layout;
            
            // y moves by the ascent to reach this line's baseline, and by descent plus leading
            // after it to reach the next line's top.
            layout_y += layout.getAscent();
            float layout_x = 0;
            
            switch (m_hor_align) {
            case LEFT:
            	if (layout.isLeftToRight()) {
                    layout_x += 0;
                } else {
                    // A right-to-left line under LEFT is set against the far edge: x = content
                    // width minus its advance.
                    layout_x += (float)getContentWidth() - layout.getAdvance();
                }
                break;
                
            case RIGHT:
            	if (layout.isLeftToRight()) {
                    // Visible advance ignores trailing whitespace, so a width of 200 and a visible
                    // advance of 150 give x 50.
                    layout_x += (float)getContentWidth() - layout.getVisibleAdvance();
                } else {
                    layout_x += 0;
                }
                break;
                
            case CENTER:
                if (layout.isLeftToRight()) {
                    layout_x += (((float)getContentWidth()) - layout.getVisibleAdvance()) / 2.f;
                } else {
                    layout_x += ((((float)getContentWidth()) + layout.getAdvance()) / 2.f - layout.getAdvance());
                }
                break;

            case JUSTIFICATION:
            	if (!line.last_line) {
            		// Every line except the last of a paragraph is stretched to the content width;
            		// it keeps x 0.
            		layout = layout.getJustifiedLayout(getContentWidth());
            	}
            	break;
            }
            // Height is taken again from the possibly justified layout.
            _layout_lines.add(new LayoutLine(layout, layout_x, layout_y, line_height(layout)));
            layout_y += (layout.getDescent() + layout.getLeading());
        }
    }
    
    private void append_ellipsis()
    {
    	// Only called after a stop, and split_paragraph signals a stop only once it has added a
    	// line, so the list is not empty.
    	LayoutLine last = _layout_lines.getLast();
    	// The text and the ellipsis are aligned as one unit: under CENTER, with a width of 200, a
    	// line advance of 150 and an ellipsis of 20, x = (200 - 170) / 2 = 15.
    	float last_advance = last.layout.getAdvance() + m_ellipsis.getAdvance();
    	
    	switch(m_hor_align)
    	{
    	case RIGHT:
    		if (last.layout.isLeftToRight()) {
    			last.x = ((float)getContentWidth()) - last_advance;
    		} else {
    			last.x = 0;
    		}
    		break;
    		
    	case CENTER:
    		if (last.layout.isLeftToRight()) {
    			last.x = (((float)getContentWidth()) - last_advance) / 2.f;
    		} else {
    			last.x = ((((float)getContentWidth()) + last_advance) / 2.f) - last_advance;
    		}
    		break;
    		
    	default: break;
    	}
    	
    	// The ellipsis sits right after the visible end of the last line, on the same baseline.
    	float sub_x = last.x + last.layout.getVisibleAdvance();
    	float sub_y = last.y;
    	
    	_layout_lines.add(new LayoutLine(m_ellipsis, sub_x, sub_y, line_height(m_ellipsis)));
    }
    
    protected void drawHelpers(Graphics2D d)
    {
    	// With no border line, the system border marks the element's bounds.
    	if (getLineWidth() == 0) 
    	{
    		draw_sys_border(d);
    	}
    	
        d.setColor(_sys_fg);
        d.setStroke(SYS_BORDER_STROKE);
        
        int x0 = getX() + m_padding.left;
        int y0 = getY() + m_padding.top;
        int w = getContentWidth();
        int h = getContentHeight();
        
        // Padding wider or taller than the element gives a negative size; the box is flipped so
        // the lines are still drawn with positive extents.
        if (w < 0) {
        	x0 += w;
        	w = -w;
        }
        if (h < 0) {
        	y0 += h;
        	h = -h;
        }
        
        // Only sides with non-zero padding get a guide line along the content edge.
        if (m_padding.top != 0) {
        	d.drawLine(x0, y0, x0 + w, y0);
        }
        if (m_padding.left != 0) {
        	d.drawLine(x0, y0, x0, y0 + h);
        }
        if (m_padding.right != 0) {
        	d.drawLine(x0 + w, y0, x0 + w, y0 + h);
        }
        if (m_padding.bottom != 0) {
        	d.drawLine(x0, y0 + h, x0 + w, y0 + h);
        }
        
    }
    
    private FontRenderContext create_font_renderer_context()
    {
    	// A null transform means identity; antialiasing follows the display setting and fractional
    	// metrics are off, and line widths are measured under these settings.
    	return new FontRenderContext(null, _tpl.getDisplay().isTextAntialiasing(), false);
    }
    
	public boolean canCopyAttributes() {
		return true;
	}
	/**
	 * @return attribute names that can get copied from another element of the same type
	 */
	public String[] attributesToCopy() {
		return attributes_to_copy;
	}
	/**
	 * Only the font is copied from another element of this type.
	 */
	private static final String[] attributes_to_copy = { 
			"attr.font",
	};
	
}
