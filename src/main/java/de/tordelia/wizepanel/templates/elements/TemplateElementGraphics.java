package de.tordelia.wizepanel.templates.elements;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.templates.Template;
import de.tordelia.wizepanel.templates.format.FormatterFactory;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.imageio.ImageIO;

/**
 * Element for importing and displaying graphics.
 */
public class TemplateElementGraphics extends TemplateElementRectBase {
    /** Image filename (relative filename). */
    private String m_image_name = "";
    /**
     * Whether to draw the image at original size or scaled to the size of the bounding box.
     */
    private boolean m_fit_to_rect = false;
    /** Keep aspect ratio in m_fit_to_rect = true. */
    private boolean m_keep_ratio = false;
    /** External image. Kept for fast scaling. */
    private BufferedImage raw_image = null;
    /** Source: Imported RGB-Image; target: directly painted. */
    private BufferedImage m_image = null;

    
    /** Standard constructor. */
    public TemplateElementGraphics(Template tpl) {
        super(tpl);
    }

    @Override
    public boolean intersects(Rectangle rect) {
        // Builds a positive-size box so negative widths or heights still hit-test; x=50, w=-20
        // tests from x=30 with width 20.
        double x1 = getX(), y1 = getY(), x2 = getX() + getWidth(), y2 = getY() + getHeight();
        double x = Math.min(x1, x2), y = Math.min(y1, y2);
        double w = Math.abs(x1-x2), h = Math.abs(y1-y2);
        return new Rectangle2D.Double(x, y, w, h).intersects(rect);
    }

    @Override
    protected void drawComponent(Graphics2D g2d) {
        if (m_image == null) return;
        if (m_fit_to_rect) {
            if (m_keep_ratio) {
                // Fits the largest box of the image's aspect ratio into the element. A 200x100
                // image (ratio 2) in a 150x120 box first tries 240x120, which is too wide, then
                // settles on 150x75.
                float image_ratio = (float)m_image.getWidth() / m_image.getHeight();
                int h2 = getHeight();
                int w2 = (int)(h2 * image_ratio); // try to scale at max w
                if (w2 > getWidth()) {  // need to re-scale
                    w2 = getWidth();
                    h2 = (int)(w2 / image_ratio);
                }
                if (h2 > getHeight()) {  // need to re-scale
                    h2 = getHeight();
                    w2 = (int)(h2 * image_ratio);
                }
                // The scaled image is anchored at the top-left corner, not centred in the box.
                g2d.drawImage(m_image, getX(), getY(), w2, h2, null, null);
            } else 
              g2d.drawImage(m_image, getX(), getY(), getWidth(), getHeight(), null, null);
        }
        else
          g2d.drawImage(m_image, getX(), getY(), null);
    }

    @Override
    protected void drawHelpers(Graphics2D g2d) {
        // The dashed border marks the element only while no image has been loaded.
        if (m_image == null) draw_sys_border(g2d); // indicate invalid element (no bitmap imported yet)
    }

    @Override
    public void rebuild() {
        // Re-imports the kept raw image so m_image is converted again from the unscaled source.
        import_image(raw_image);
    }

    /** Returns the image name.
     *  @return Filename (relative to template directory).
     */
    public String getImageName() {
        return m_image_name;
    }

    /** Returns whether to draw the image at original size or image sized to rect.
     *  @return  True for scaling image sized to rect.
     */
    public boolean getFitToRect() {
        return m_fit_to_rect;
    }

    /** Returns whether to keep aspect ratio while scaling to rect or not.
     * @return  True for keeping aspect ratio.
     */
    public boolean getKeepRatio() {
        return m_keep_ratio;
    }


    @Override
    public void setPlaceholderValue(String value) {
        // A null or empty value keeps whatever image is currently shown.
        if (value == null || value.isEmpty()) return;
        // Cleared before reading, so a failed read leaves the element without an image rather than
        // with the previous one.
        raw_image = null;
        m_image = null;
        File file = new File(value);
        // Only relative values go through the placeholder format, expanded with the template's
        // time zone. Absolute paths are read as given.
        if (!file.isAbsolute() && !_placeholder_format.isEmpty()) {
            file = new File(FormatterFactory.format(_placeholder_format, value, _tpl.getTimeZone()));
        }
        try {
            // An IOException is swallowed. ImageIO.read also returns null when no reader accepts
            // the file, and import_image then returns false.
            raw_image = ImageIO.read(file);
        } catch (IOException ex) {
        }
        import_image(raw_image);
    }

    @Override
    public void setPlaceholderFormat(String format) {
        if(!format.isEmpty() && !format.endsWith("/") && !format.endsWith("\\")) format += File.separator;
        super.setPlaceholderFormat(format);
    }
    
    @Override
    public String type() { return "tool.graphics"; }
    
    @Override
    public boolean setAttribute(String key, String value) {
        if (key.equals(ATTR_IMAGE_NAME)) {
            // When the template has no such image, the key is still reported as handled and
            // m_image_name keeps its earlier value.
            raw_image = _tpl.getImage(value);
            if (raw_image == null) return true;
            if (import_image(raw_image)) // Import & scale image
              _tpl.removeImageOnSave(m_image_name);
            m_image_name = value;
            return true;
        }
        if (key.equals(ATTR_RESIZABLE)) { setResizable(WpUtils.str2bool(value)); return true; }
        if (key.equals(ATTR_FIT_TO_RECT)) { m_fit_to_rect = WpUtils.str2bool(value); return true; }
        if (key.equals(ATTR_KEEP_RATIO)) { m_keep_ratio = WpUtils.str2bool(value); return true; }
        return super.setAttribute(key, value);
    }

    @Override
    public String getAttribute(String key) {
        if (key.equals(ATTR_IMAGE_NAME)) return m_image_name;
        if (key.equals(ATTR_RESIZABLE)) return WpUtils.bool2str(m_resizable);
        if (key.equals(ATTR_FIT_TO_RECT)) return WpUtils.bool2str(m_fit_to_rect);
        if (key.equals(ATTR_KEEP_RATIO)) return WpUtils.bool2str(m_keep_ratio);
        return super.getAttribute(key);
    }

    @Override
    protected LinkedList<String> getAttributeNames() {
        LinkedList<String> result = super.getAttributeNames();
        result.add(ATTR_IMAGE_NAME);
        result.add(ATTR_RESIZABLE);
        result.add(ATTR_FIT_TO_RECT);
        result.add(ATTR_KEEP_RATIO);
        return result;
    }

    /**
     * Imports a bitmap in an external graphics format.
     * If the image dimensions are zero, the resulting size is the original size of the image.
     * @param image_rgb RGB image with original colours.
     * @return True on success.
     */
    private boolean import_image(BufferedImage image_rgb) {
        if (image_rgb == null) return false;
        // The template converts the source image; the caller's image is kept separately in
        // raw_image.
        m_image = _tpl.image_rgb2tpl(image_rgb);
        //if no size is given, the original size is used (assuming 1:1 zoom)
        if (getWidth() == 0) setSize(m_image.getWidth(), getHeight());
        if (getHeight() == 0) setSize(getWidth(), m_image.getHeight());
        return true;
    }

}
