package de.tordelia.wizepanel.templates.elements;

import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.qr.WPQR;
import de.tordelia.wizepanel.templates.Template;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

/// WizePanel Template Tool Element: QR-Code value.
public class TemplateElementQR extends TemplateElementRectBase {

    /**
     * Attribute names for the code colors, exposed as public constants. The text attribute stays a
     * literal.
     */
    public static final String ATTR_BG_COLOR = "attr.bg_color";
    public static final String ATTR_FG_COLOR = "attr.fg_color";

    /// The code text string.
    private String m_text = "WizePanel";
    /// Generated QR-Code as image ready to paint.
    private BufferedImage generated_image = null;

    /// QR-Code foreground color. Defines the black code parts.
    private Color fg_color = Color.BLACK;
    /// QR-Code background color. Defines the white code parts.
    private Color bg_color = Color.WHITE;

    /// Constructor
    /**
     * Initialize an empty QR Tool.
     * @param template Object of class Template which handles this and other elements.
     */
    public TemplateElementQR(final Template template) {
        super(template);

        // Encodes the default text once, so a new element already has an image or its text
        // fallback.
        rebuild();
    }

    public String getText() {
        return m_text;
    }

    public Color getBackgroundColor() {
        return bg_color;
    }

    public Color getForegroundColor() {
        return fg_color;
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

        final double left = getX();
        final double top = getY();
        final double right = getX() + getWidth();
        final double bottom = getY() + getHeight();

        // Width and height may be negative, so the box is rebuilt from its smaller corner. For
        // x=10 and w=-4 it spans x 6 to 10 with width 4.
        final double x_min = Math.min(left, right);
        final double y_min = Math.min(top, bottom);
        final double w = Math.abs(left - right);
        final double h = Math.abs(top - bottom);

        return new Rectangle2D.Double(x_min, y_min, w, h).intersects(rectangle);
    }

    /// Template Element method - Tool type for saving in text file.
    /**
     * @return Tool type string which will be used for saving this element in the dialect file.
     */
    @Override
    public String type() {
        return "tool.qr";
    }

    /// Template Element method - Rebuild for normalizing or after changing anything.
    /**
     * Regenerate the QR-Code image, e.g. after changes are made by the input box.
     * On any encoding error no image is kept.
     */
    @Override
    public void rebuild() {
        try {
            // Packs each color as ARGB with alpha forced to 0xFF, so any transparency in bg_color
            // or fg_color is dropped. Color(255, 0, 0) gives 0xFFFF0000.
            final int bg = 0xFF000000 | ((bg_color.getRed() & 0xFF) << 16) | ((bg_color.getGreen() & 0xFF) << 8) | (bg_color.getBlue() & 0xFF);
            final int fg = 0xFF000000 | ((fg_color.getRed() & 0xFF) << 16) | ((fg_color.getGreen() & 0xFF) << 8) | (fg_color.getBlue() & 0xFF);
            // The image is generated for the current width and height. setSize and setPosition do
            // not regenerate it; only the next rebuild() does.
            generated_image = WPQR.encode(m_text, "UTF-8", getWidth(), getHeight(), bg, fg);
        } catch (Exception e) {
            // Any exception thrown above clears the image, so drawComponent falls back to the
            // plain text.
            generated_image = null;
        }
    }

    /// Template Element method - When the view wants to draw a component, here comes the component where it has to draw itself.
    /**
     * Draw the QR-Code on the stage, or its plain text if no image could be generated.
     * @param g TemplateView stage graphics context.
     */
    @Override
    protected void drawComponent(final Graphics2D g) {
        if (generated_image == null) {
            if (m_text != null) {
                // drawString puts y on the text baseline, so the fallback text sits above the
                // element's top edge.
                g.drawString(m_text, getX(), getY());
            }
        } else {
            // Drawn unscaled at the stored top left, at the size it was generated with.
            g.drawImage(generated_image, null, getX(), getY());
        }
    }

    /// Template Element method - Draw helpers, e.g. selection marks, on glasspane.
    /**
     * Called by the view drawing the marks onto the glasspane, e.g. selection marks.
     * @param g View glasspane graphics context.
     */
    @Override
    protected void drawHelpers(final Graphics2D g) {
        draw_sys_border(g);
    }

    /// Template Element method - Get a list of available tool specific attributes.
    /**
     * This method creates and returns the list of available tool specific attributes of this element.
     * @return List of strings where each entry is a name of a attribute of this element.
     */
    @Override
    protected LinkedList<String> getAttributeNames() {
        final LinkedList<String> names = super.getAttributeNames();

        // Base attributes come first, then the text and the two colors.
        names.add("attr.text");
        names.add(TemplateElementQR.ATTR_BG_COLOR);
        names.add(TemplateElementQR.ATTR_FG_COLOR);

        return names;
    }

    /// Template Element method - Get value as string.
    /**
     * Get the attributes value from this element as string.
     * @param name Name of the attribute which value is requested.
     * @return Attributes value when found its name, otherwise the result of the base class.
     */
    @Override
    public String getAttribute(final String name) {
        if (name.equals("attr.text")) {
            return m_text;
        } else if (name.equals(TemplateElementQR.ATTR_BG_COLOR)) {
            return WpTemplateUtils.color2str(bg_color);
        } else if (name.equals(TemplateElementQR.ATTR_FG_COLOR)) {
            return WpTemplateUtils.color2str(fg_color);
        } else {
            /// Check in the base class.
            return super.getAttribute(name);
        }
    }

    /// Template Element method - Set value from string.
    /**
     * Modifies attributes for this QR-Code element.
     * @param name Name of the attribute which shall be set.
     * @param value Value as string for the given name.
     * @return True if the value was set, otherwise the result of the base class.
     */
    @Override
    public boolean setAttribute(final String name, final String value) {
        if (name.equals("attr.text")) {
            // Each QR attribute changes the encoded image, so rebuild() runs right after the field
            // is set.
            m_text = value;
            rebuild();
            return true;
        } else if (name.equals(TemplateElementQR.ATTR_BG_COLOR)) {
            bg_color = WpTemplateUtils.str2color(value);
            rebuild();
            return true;
        } else if (name.equals(TemplateElementQR.ATTR_FG_COLOR)) {
            fg_color = WpTemplateUtils.str2color(value);
            rebuild();
            return true;
        } else {
            /// Check in the base class.
            return super.setAttribute(name, value);
        }
    }

    /// Template Element method - Update placeholder.
    /**
     * Change text for this placeholder element with the given new content.
     * @param text New text for this placeholder element.
     */
    @Override
    public void setPlaceholderValue(final String text) {
        // The placeholder value and attr.text share this one field.
        m_text = text;

        rebuild();
    }

    /// Template Element method - Current displayed placeholder.
    /**
     * @return Return current displayed text of this placeholder.
     */
    @Override
    public String getPlaceholderValue() {
        return m_text;
    }

    /// Template Element method - Hide element if empty.
    /**
     * Check if the element shall hidden by replacing its placeholder which is not set.
     * @return True if the element shall hidden if empty, otherwise false.
     */
    @Override
    public boolean doHideElement() {
        // m_text must not be null here, because isEmpty() is called before the flag is checked.
        // The element is hidden only when the text is empty and hide-if-empty is set.
        return m_text.isEmpty() && _placeholder_hide_if_empty;
    }
}
