package de.tordelia.wizepanel.templates.elements;

import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.templates.Template;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.LinkedList;

/// WizePanel Template Tool Element: Line value.
public class TemplateElementLine extends TemplateElementLineBase {

    /// Helper object for rendering, visibility and intersection testing.
    private Line2D.Double m_line = new Line2D.Double(100, 100, 300, 200);

    /// Line stroke width
    private int m_line_width = 1;
    /// Line stroke close as BasicStroke.CAP_*
    private int m_line_close = BasicStroke.CAP_BUTT;
    /// Line stroke dash pattern
    private float m_line_dashes[] = null;

    /**
     * Only these two names are ever written for the line close. str2lineclose maps any other
     * string to the butt cap.
     */
    final static private String LINECLOSE_ROUND = "lineclose.round";
    final static private String LINECLOSE_BUTT = "lineclose.butt";

    /// Constructor
    /**
     * Initialize a line of a template.
     * @param template Object of class Template which handles this and other elements.
     */
    public TemplateElementLine(final Template template) {
        // The end points m_x1..m_y2 are inherited, so super(template) must run first.
        super(template);

        // Replaces the 100,100 to 300,200 start geometry of m_line with the current end points.
        // These are all 0 after construction, so a new line has zero length until its coordinates
        // are set.
        rebuild();
    }

    /// Template Element method - When the view wants to draw a component, here comes the component where it has to draw itself.
    /**
     * Draw the line on the stage.
     * This method is called from the view to render the component properly.
     * @param g TemplateView stage graphics context.
     */
    @Override
    protected void drawComponent(final Graphics2D g) {
        /// Create the stroke with proper line width and line close.
        if (m_line_dashes != null) {
            // Dashes are set.
            g.setStroke(new BasicStroke(m_line_width, m_line_close, BasicStroke.JOIN_MITER, 1, m_line_dashes, 0));
        } else {
            // No dash pattern, just solid.
            g.setStroke(new BasicStroke(m_line_width, m_line_close, BasicStroke.JOIN_MITER));
        }

        /// Set outline color and draw it on the stage.
        g.setPaint(m_color);
        // The stroke above is built on every call from width, cap and dashes. Changing those
        // attributes needs no rebuild(); only the end points do.
        g.draw(m_line);
    }

    /// Template Element method - Window visibility and intersection check.
    /**
     * Check if the element has any intersection with the given rectangle.
     * This method is used for window visibility check and editor selection check.
     * @param rectangle Bounding rectangle for intersection check.
     * @return true if the given rectangle intersect with any element part o/w false.
     */
    @Override
    public boolean intersects(final Rectangle rectangle) {
        /// When bounding rectangle is possible a bit larger, depending on line width, 
        /// to handle selection and intersection for thicker lines properly.
        Rectangle local_rectangle = rectangle;
        // Widths of 1 and 2 use the caller's rectangle as is. For width 6 the rectangle moves 3
        // left and up and grows by 6 in width and height, a margin of 3 on each side; width 5
        // gives a margin of 2 by integer division.
        if (m_line_width > 2) {
            // Work on a copy so the caller's rectangle stays unchanged.
            local_rectangle = new Rectangle(rectangle);
            local_rectangle.x -= m_line_width / 2;
            local_rectangle.y -= m_line_width / 2;
            local_rectangle.width += 2 * (m_line_width / 2);
            local_rectangle.height += 2 * (m_line_width / 2);
        }
        /// And check if the given rectangle has any intersection with this object and create an approriate answer from that.
        return m_line.intersects(local_rectangle);
    }

    /// Template Element method - Rebuild for normalizing or after changing anything.
    /**
     * Rebuild the line, e.g. after changes are made by the input box.
     */
    @Override
    public void rebuild() {
        /// Build the line for rendering and intersection support.
        m_line.setLine((double) m_x1, (double) m_y1, (double) m_x2, (double) m_y2);
    }

    /**
     * Returns the stored array itself, not a copy. Null means a solid line.
     */
    public float[] getLineDashes() {
        return m_line_dashes;
    }

    public int getLineWidth() {
        return m_line_width;
    }

    /**
     * Same field as color() in the base class.
     */
    public Color getLineColor() {
        return m_color;
    }

    /**
     * Any cap other than CAP_ROUND, including CAP_SQUARE, is written as butt.
     */
    private String lineclose2str(final int lc) {
        if (lc == BasicStroke.CAP_ROUND) {
            return LINECLOSE_ROUND;
        } else {
            // BasicStroke.CAP_BUTT
            return LINECLOSE_BUTT;
        }
    }

    /**
     * Any string other than LINECLOSE_ROUND gives CAP_BUTT. A null string throws
     * NullPointerException.
     */
    private int str2lineclose(final String lc) {
        if(lc.equals(LINECLOSE_ROUND)) {
            return BasicStroke.CAP_ROUND;
        } else {
            // lc.equals(LINECLOSE_BUTT)
            return BasicStroke.CAP_BUTT;
        }
    }

    /// Template Element method - Set value from string.
    /**
     * Modifies attributes for this element.
     * This is a component specific method for direct access to line attributes of this element.
     * @param name Name of the attribute which shall be set.
     * @param value Value as string for the given name.
     * @return True if the value was set, otherwise the result of the base class.
     */
    @Override
    public boolean setAttribute(final String name, final String value) {
        boolean res = true;

        // None of these four attributes needs rebuild(), since drawComponent reads them on each
        // call.
        if (name.equals("attr.line_width")) {
            // Integer.parseInt throws NumberFormatException on non-numeric text before the field
            // changes. BasicStroke rejects a negative width, so a negative value stored here makes
            // drawComponent throw.
            m_line_width = Integer.parseInt(value);
        } else if (name.equals("attr.line_close")) {
            m_line_close = str2lineclose(value);
        } else if (name.equals("attr.line_dash")) {
            m_line_dashes = WpTemplateUtils.str2linedashes(value);
        } else if (name.equals("attr.line_color")) {
            m_color = WpTemplateUtils.str2color(value);
        } else {
            // Unknown names go to the base class, which handles x1..y2 and then passes on to its
            // own base.
            res = super.setAttribute(name, value);
        }

        return res;
    }
    
    /// Template Element method - Get value as string.
    /**
     * Get the attributes value from this element as string.
     * This is a component specific method.
     * @param name Name of the attribute which value is requested.
     * @return Attributes value when found its name, otherwise the result of the base class.
     */
    @Override
    public String getAttribute(final String name) {
        String res = "";

        if (name.equals("attr.line_width")) {
            res = Integer.toString(m_line_width);
        } else if (name.equals("attr.line_close")) {
            res = lineclose2str(m_line_close);
        } else if (name.equals("attr.line_dash")) {
            res = WpTemplateUtils.linedashes2str(m_line_dashes);
        } else if (name.equals("attr.line_color")) {
            res = WpTemplateUtils.color2str(m_color);
        } else {
            /// Check in the base class.
            res = super.getAttribute(name);
        }

        return res;
    }

    /// Template Element method - Get a list of available tool specific attributes.
    /**
     * This method creates and returns the list of available tool specific attributes of this element.
     * @return List of strings where each entry is a name of a attribute of this element.
     */
    @Override
    protected LinkedList<String> getAttributeNames() {
        // The base builds a new list, so base names come first and line attributes follow.
        LinkedList<String> names = super.getAttributeNames();

        names.add("attr.line_width");
        names.add("attr.line_close");
        names.add("attr.line_dash");
        names.add("attr.line_color");

        return names;
    }

    /// Template Element method - Tool type for saving in text file.
    /**
     * @return Tool type string which will be used for saving this element in the dialect file.
     */
    @Override
    public String type() {
        return "tool.line";
    }

    /// Template Element method - Hide element if empty.
    /**
     * Check if the element shall hidden by replacing its placeholder which is not set.
     * @return True if the element shall hidden if empty, otherwise false.
     */
    @Override
    public boolean doHideElement() {
        // A line has no placeholder text, so it is never hidden.
        return false;
    }
}
