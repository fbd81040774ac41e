package de.tordelia.wizepanel.templates.elements;

import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.templates.Template;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.util.LinkedList;

/// WizePanel Template Tool Element: Rectangle value.
public class TemplateElementRect extends TemplateElementRectBase {

    /// Helper object for rendering, visibility and intersection testing.
    private Rectangle2D.Double m_rect = new Rectangle2D.Double();
    /**
     * rebuild() keeps this in step with m_rect. It is drawn instead of m_rect only when
     * m_cornerradius is not 0.
     */
    private RoundRectangle2D.Double m_round_rect = new RoundRectangle2D.Double();

    /// Line width
    private int m_line_width = 1;
    /// Border corner radius. 0=no radius
    private int m_cornerradius = 0;
    /// Line dash pattern.
    private float m_line_dashes[] = null;

    /// Constructor
    /**
     * Initialize an empty rectangle of a template.
     * @param template Object of class Template which handles this and other elements.
     */
    public TemplateElementRect(final Template template) {
        super(template);

        rebuild();
    }

    /// Template Element method - When the view wants to draw a component, here comes the component where it has to draw itself.
    /**
     * Draw the rectangle on the stage.
     * This method is called from the view to render the component properly.
     * @param g TemplateView stage graphics context.
     */
    @Override
    protected void drawComponent(final Graphics2D g) {
        /// Fill the object, if not transparent, with fillColor,
        if (m_fill_bg) {
            // The fill is painted before the outline, so the border lies over the fill's edge.
            g.setPaint(m_fill_color);
            RectangularShape r = null;
            if(m_cornerradius == 0) {
                r = m_rect;
            } else {
                r = m_round_rect;
            }
            g.fill(r);
        }

        /// Draw the outline with borderColor and borderWidth as stroke.
        if(m_line_width > 0) {
            // A width of 0 or less skips the outline entirely, so BasicStroke never gets a
            // negative width here. Dashed outlines use butt caps; the solid one uses BasicStroke's
            // defaults.
            if (m_line_dashes != null) {
                // Dashes are set.
                g.setStroke(new BasicStroke(m_line_width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, m_line_dashes, 0));
            } else {
                // No dash pattern, just solid.
                g.setStroke(new BasicStroke(m_line_width));
            }
            // The border color comes from the base class and is set by attr.line_color.
            g.setPaint(m_border_color);
            if(m_cornerradius == 0) {
                g.draw(m_rect);
            } else {
                g.draw(m_round_rect);
            }
        }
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
        // Tests the plain rectangle even when corners are rounded, so the corner areas outside the
        // arcs also count as hits.
        return m_rect.intersects(rectangle);
    }

    /// Template Element method - Rebuild for normalizing or after changing anything.
    /**
     * Rebuild the rectangle outline, e.g. after changes are made by the input box.
     */
    @Override
    public void rebuild() {
        /// Build the rectangle for rendering and intersection support.
        final double left = getX();
        final double top = getY();
        final double right = getX() + getWidth();
        final double bottom = getY() + getHeight();
  
        // Width and height may be negative before normalize(), so both shapes are built from the
        // smaller corner with absolute sizes. For x=50 and w=-20 the rectangle spans 30 to 50.
        double x_min = Math.min(left, right);
        double y_min = Math.min(top, bottom);
        double w = Math.abs(left - right);
        double h = Math.abs(top - bottom);
        
        m_rect.setRect(x_min, y_min, w, h);
        // The radius is passed as both arc width and arc height of RoundRectangle2D.
        m_round_rect.setRoundRect(x_min, y_min, w, h, m_cornerradius, m_cornerradius);
    }

    public int getCornerRadius() {
        return m_cornerradius;
    }
    
    /**
     * Returns the stored array itself. Null means a solid outline.
     */
    public float[] getLineDashes() {
        return m_line_dashes;
    }

    public int getLineWidth() {
        return m_line_width;
    }

    /// Template Element method - Tool type for saving in text file.
    /**
     * @return Tool type string which will be used for saving this element in the dialect file.
     */
    @Override
    public String type() {
        return "tool.rect";
    }

    /// Template Element method - Set value from string.
    /**
     * Modifies attributes for this rectangle element.
     * This is a specific method for direct access an element attributes.
     * @param name Name of the attribute which shall be set.
     * @param value Value as string for the given name.
     * @return True if the value was set, otherwise the result of the base class.
     */
    @Override
    public boolean setAttribute(final String name, final String value) {
        boolean res = true;
      
        if(name.equals("attr.corner_radius")) {
            // parseInt throws NumberFormatException on bad text. Negative values are clamped to 0,
            // which selects the plain rectangle.
            m_cornerradius = Integer.parseInt(value);
            if(m_cornerradius < 0) m_cornerradius = 0;
            // rebuild() is needed because the round rectangle stores the arc size. Line width and
            // dashes are read at draw time.
            rebuild();
        } else if(name.equals("attr.line_width")) {
            // Stored unclamped. drawComponent skips the outline for values of 0 or less.
            m_line_width = Integer.parseInt(value);
        } else if(name.equals("attr.line_dash")) {
            m_line_dashes = WpTemplateUtils.str2linedashes(value);
        } else {
            /// Check in the base class.
            res = super.setAttribute(name, value);
        }
        
        return res;
    }
    
    /// Template Element method - Get value as string.
    /**
     * Get the specific attributes value from this element as string.
     * @param name Name of the attribute which value is requested.
     * @return Attributes value when found its name, otherwise the result of the base class.
     */
    @Override
    public String getAttribute(final String name) {
        String res = "";

        if(name.equals("attr.corner_radius")) {
            res = Integer.toString(m_cornerradius);
        } else if(name.equals("attr.line_width")) {
            res = Integer.toString(m_line_width);
        } else if(name.equals("attr.line_dash")) {
            res = WpTemplateUtils.linedashes2str(m_line_dashes);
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
        // Base names come first, then corner radius, width and dashes.
        LinkedList<String> names = super.getAttributeNames();

        names.add("attr.corner_radius");
        names.add("attr.line_width");
        names.add("attr.line_dash");
          
        return names;
    }

    /// Template Element method - Hide element if empty.
    /**
     * Check if the element shall hidden by replacing its placeholder which is not set.
     * @return True if the element shall hidden if empty, otherwise false.
     */
    @Override
    public boolean doHideElement() {
        // A rectangle has no placeholder text, so it is never hidden.
        return false;
    }
}
