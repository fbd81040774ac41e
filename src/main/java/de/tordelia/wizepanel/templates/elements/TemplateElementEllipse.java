/*
 * Draws an ellipse that fills the element's bounding box, with an optional background fill and an
 * optional outline that can be solid or dashed. rebuild caches the box as an Ellipse2D, and
 * drawComponent and intersects both read that cache, so call rebuild after any change to position
 * or size. Line width and dash pattern are added to the inherited attribute set.
 */
package de.tordelia.wizepanel.templates.elements;

import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.templates.Template;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.util.LinkedList;

/** Ellipse element. */
public class TemplateElementEllipse extends TemplateElementRectBase {
    /** Ellipse. */
    private Ellipse2D.Double m_ellipse = new Ellipse2D.Double();
    /** Line outline width. 0 = Don't draw outline. */
    private int m_line_width = 1;
    /** Dash pattern. null = solid line. Dash pattern: "phase ; width1, dash1, width2, dash2,..." */
    private float m_line_dashes[] = null;


    /** Standard constructor. */
    public TemplateElementEllipse(Template tpl) {
        super(tpl);
        // Builds the ellipse frame right away so drawing and hit-testing work before any attribute
        // is set.
        rebuild();
    }


    @Override
    protected void drawComponent(Graphics2D g2d) {
        // With no fill and a zero line width nothing is visible, so the method returns without
        // changing the paint or stroke.
        if (m_line_width == 0 && !m_fill_bg) return;
        if (m_fill_bg) {
            g2d.setPaint(m_fill_color);
            g2d.fill(m_ellipse); // fill shape
        }
        if (m_line_width != 0) {
            if (m_line_dashes != null) {
                g2d.setStroke(new BasicStroke(m_line_width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, m_line_dashes, 0.0f));
            } else g2d.setStroke(new BasicStroke(m_line_width));
            g2d.setPaint(m_border_color);
            g2d.draw(m_ellipse); // draw outline
        }
    }

    @Override
    public boolean intersects(Rectangle rect) {
        return m_ellipse.intersects(rect);
    }

    @Override
    public void rebuild() {
        // A negative width or height is folded into a positive frame. For example, x=50 and
        // width=-20 give x1=50 and x2=30, so the frame has x=30 and w=20.
        double x1 = getX(), y1 = getY(), x2 = getX() + getWidth(), y2 = getY() + getHeight();
        double x = Math.min(x1, x2), y = Math.min(y1, y2);
        double w = Math.abs(x1-x2), h = Math.abs(y1-y2);
        m_ellipse.setFrame(x, y, w, h);
    }

    /** Returns outline stroke width. */
    public int getLineWidth() {
        return m_line_width;
    }
    public float[] getLineDashes() {
        return m_line_dashes;
    }

    @Override
    public String type() { return "tool.ellipse"; }
    
    @Override
    public boolean setAttribute(String name, String value) {
        // Keys are matched case-sensitively here. Unmatched keys go to the superclass. A
        // non-numeric width makes parseInt throw NumberFormatException.
        if (name.equals(ATTR_LINE_WIDTH)) { m_line_width = Integer.parseInt(value); return true; }
        else if (name.equals(ATTR_LINE_DASHES)) { m_line_dashes = WpTemplateUtils.str2linedashes(value); return true; }
        else return super.setAttribute(name, value);
    }

    @Override
    public String getAttribute(String key) {
        if (key.equals(ATTR_LINE_WIDTH)) return Integer.toString(m_line_width);
        else if (key.equals(ATTR_LINE_DASHES)) return WpTemplateUtils.linedashes2str(m_line_dashes);
        else return super.getAttribute(key);
    }

    @Override
    protected LinkedList<String> getAttributeNames() {
        // Both names are appended after the superclass names, so attributes() also collects the
        // outline settings.
        LinkedList<String> result = super.getAttributeNames();
        result.add(ATTR_LINE_WIDTH);
        result.add(ATTR_LINE_DASHES);
        return result;
    }
}
