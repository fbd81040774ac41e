package de.tordelia.wizepanel.templates.elements;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.app.WP;
import de.tordelia.wizepanel.templates.MouseHandle;
import de.tordelia.wizepanel.templates.Template;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Base for all template elements. Base keys are matched case-insensitively, while the shown
 * subclasses match their own attr.* keys exactly. Subclasses must fill _handles and keep the shape
 * in step with position and size through rebuild().
 */
public abstract class TemplateElement {
    /** List of MouseHandles. This is initially empty and must be filled by subclass(es). */
    protected MouseHandle[] _handles = null;

    /**
     * Whether element may be resized.
     * 
     * The property takes effect only if the subclass implement the behavior.<br>
     * When set to false, the MouseHandles show the "forbidden" cursor.<br>
     */
    protected boolean m_resizable = true;
    
    /** Whether element may be moved (by dragging with mouse). Default is true. */
    private boolean m_moveable = true;
    
    /**
     * The name of this element. For reference only.
     * Also used for saving to file and storing the element in the elements list.
     */
    private String m_name = null;

    /**
     * The layer of the element. Determines the order of drawing elements and save them.
     * 0 = bottom.
     */
    private int m_layer = 0;

    /**
     * The reference to the template in which the element is contained.
     */
    protected final Template _tpl;
    
    /**
     * When true, draw() always paints the dashed system border and never calls drawHelpers().
     */
    private boolean m_sys_border = false;
    
    protected Color _sys_fg = Color.blue;

    /**
     * Dashes of 4 units on and 2 off, starting at phase 0, with a miter limit of 10.
     */
    protected static final BasicStroke SYS_BORDER_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
            10f, new float[] { 4f, 2f, 4f, 2f }, 0f);

    /** Placeholder for which the element's value is set to. */
    protected String _placeholder = "";

    /**
     * Base path, prefix or format for e.g. images.
     * The type of format depends on the element's type and must be handled by the TemplateElement sub-class.
     */
    protected String _placeholder_format = "";
    
    private boolean _placeholder_show_default_if_empty = false;
    protected boolean _placeholder_hide_if_empty = false;

    /**
     * Loaded once when the class is initialised, with its hotspot at (12, 12). All elements share
     * it for handles that may not be used.
     */
    private static final Cursor cursor_forbidden = WP.getCursor("forbidden", new Point(12, 12));

    
    /** Type: Boolean. */
    public static final String ELEM_MOVEABLE = "moveable";
    /** Type: String. */
    public static final String ELEM_NAME = "name";
    /** Type: String. */
    public static final String ELEM_PLACEHOLDER = "placeholder";
    /** Type: String. */
    public static final String ELEM_PLACEHOLDER_FORMAT = "placeholder_format";
    /** Type: Boolean. */
    public static final String ELEM_PLACEHOLDER_SHOW_DEFAULT_IF_EMPTY = "placeholder_ignore_if_empty";
    /** Type: Boolean. */
    public static final String ELEM_PLACEHOLDER_HIDE_IF_EMPTY = "placeholder_hide_if_empty";
    /** Type: String. */
    public static final String ELEM_TYPE = "type";
    /** Type: Int. */
    public static final String ELEM_LAYER = "layer";

    /** Type: String. */
    public static final String ATTR_IMAGE_NAME = "attr.image_name";
    /** Type: Boolean. */
    public static final String ATTR_FIT_TO_RECT = "attr.fit_to_rect";
    /** Type: Boolean. */
    public static final String ATTR_KEEP_RATIO = "attr.keep_ratio";

    /** Type: String. */
    public static final String ATTR_TEXT = "attr.text";
    /** Type: String. */
    public static final String ATTR_FONT = "attr.font";

    /** Type: Color. Background fill color. */
    public static final String ATTR_FILL_COLOR = "attr.fill_color";

    /** Type: Color. Foreground text color. */
    public static final String ATTR_TEXT_COLOR = "attr.text_color";

    /** Type: Int. */
    public static final String ATTR_TEXT_PADDING_LEFT = "attr.text_padding_left";
    /** Type: Int. */
    public static final String ATTR_TEXT_PADDING_TOP = "attr.text_padding_top";
    /** Type: Int. */
    public static final String ATTR_TEXT_PADDING_RIGHT = "attr.text_padding_right";
    /** Type: Int. */
    public static final String ATTR_TEXT_PADDING_BOTTOM = "attr.text_padding_bottom";

    /** Type: Int. */
    public static final String ATTR_X  = "attr.x";
    /** Type: Int. */
    public static final String ATTR_Y  = "attr.y";
    /** Type: Int. */
    public static final String ATTR_W  = "attr.w";
    /** Type: Int. */
    public static final String ATTR_H  = "attr.h";
    /** Type: Int. For line tool. */
    public static final String ATTR_X1  = "attr.x1";
    /** Type: Int. For line tool. */
    public static final String ATTR_Y1  = "attr.y1";
    /** Type: Int. For line tool. */
    public static final String ATTR_X2  = "attr.x2";
    /** Type: Int. For line tool. */
    public static final String ATTR_Y2  = "attr.y2";
    /** Type: Int. */
    public static final String ATTR_LINE_WIDTH  = "attr.line_width";
    /** Type: float[]. Dash pattern: "phase ; width1, dash1, width2, dash2,..." */
    public static final String ATTR_LINE_DASHES  = "attr.line_dash";
    /** Type: String. Line cap ("lineclose.round" or "lineclose.butt"). */
    public static final String ATTR_LINE_CLOSE  = "attr.line_close";
    /** Type: Color. */
    public static final String ATTR_LINE_COLOR  = "attr.line_color";
    
    /** Type: Int. */
    public static final String ATTR_CORNER_RADIUS  = "attr.corner_radius";
    
    /** Type: Boolean. Whether the element may be resized. */
    public static final String ATTR_RESIZABLE = "attr.resizable";
    /** Horizontal alignment. */
    public static final String ATTR_HOR_ALIGN = "attr.hor_align";
    /** Vertical alignment. */
    public static final String ATTR_VER_ALIGN = "attr.ver_align";
    
    /** Type: Boolean. */
    public static final String ATTR_TRIM_TEXT  = "attr.trim_text";
    /** Type: Boolean. */
    public static final String ATTR_WRAP_TEXT  = "attr.break_text";
    /** Type: Boolean. */
    public static final String ATTR_FILTER_CHARS  = "attr.filter_chars";
    
    /** Type: Boolean. Whether the background may be filled with ATTR_FILL_COLOR or not (transparent). */
    public static final String ATTR_FILL_BG = "attr.fill_bg";

    /** Type: Color. */
    public static final String ATTR_COLOR = "attr.color";
    
    /** Progress value. */
    public static final String ATTR_PROGRESS = "attr.progress";
    

    /**
     * Standard Constructor.
     * @param tpl The template containing this element.
     */
    public TemplateElement(Template tpl) {
        _tpl = tpl;
    }

    /**
     * Set (rename) element's name.
     * @param name String The new unique name for this element.
     */
    public void setName(String name) {
        m_name = name;
    }

    /** Get element's name. */
    public String name() {
        return m_name;
    }

    /** Returns whether element is valid. */
    public boolean isValid() {
        // Only a non-null name makes an element valid; an empty string still counts.
        return m_name != null;
    }

    /** Get layer. 0=lowest (draw first). */
    public int layer() {
        return m_layer;
    }

    /** Set element's layer. 0=lowest layer (draw first). */
    public void setLayer(int layer) {
        m_layer = layer;
    }

    /**
     * Set whether the element may be resized or not. Default is true.
     * Updates the cursor of the MouseHandles accordingly.
     */
    public void setResizable(boolean resizable) {
        m_resizable = resizable;
        // Loops over _handles without a null check, so the subclass must have filled it before
        // this runs.
        for (int i = 0; i < _handles.length; i++) {
            if (m_resizable) _handles[i].restoreCursor();
            else _handles[i].setCursor(cursor_forbidden);
        }
    }

    /** Set whether the element may be dragged (moved) or not. Default is true. */
    public void setMoveable(boolean moveable) {
        m_moveable = moveable;
        // Loops over _handles without a null check. Loading ELEM_MOVEABLE through setAttribute
        // lands here, so handles must exist before attributes are applied.
        for (int i = 0; i < _handles.length; i++) {
            if (m_moveable) _handles[i].restoreCursor();
            else _handles[i].setCursor(cursor_forbidden);
        }
    }

    /** Returns whether element may be dragged by mouse. */
    public boolean isMoveable() {
        return m_moveable;
    }

    /** Set whether to draw the system border permanently. */
    public void setHelpBorder(boolean border) {
        m_sys_border = border;
    }

    /** Set name of _placeholder. */
    public void setPlaceholderName(String placeholder) {
        _placeholder = placeholder;
    }
    
    /** Get current _placeholder name. Returns "" if none. */
    public final String getPlaceholderName() {
        return _placeholder;
    }

    /** Set value for set _placeholder. Does nothing when the sub-class does not support _placeholders. */
    public void setPlaceholderValue(String value) {
        // does nothing
    }
    /** Get current _placeholder value. Returns "" if none. */
    public String getPlaceholderValue() {
        return "";
    }
    
    /** Get _placeholder filename format (default=""). */
    public String getPlaceholderFormat() {
        return _placeholder_format;
    }

    /** 
     * Set _placeholder filename or format.
     * @param format Base name or format.
     */
    public void setPlaceholderFormat(String format) {
        _placeholder_format = format;
    }
    
    public boolean isPlaceholderShowDefaultIfEmpty() {
        return _placeholder_show_default_if_empty;
    }
    
    /** 
     * Returns whether the element is completely invisible.
     * Requires a _placeholder name to be set as well as a set 'hide-if-empty'-poperty and an empty format.
     */
    public boolean doHideElement() {
        // Hides only when all three hold: a placeholder name is set, hide-if-empty is on, and the
        // format (possibly overridden) is empty.
        return !_placeholder.isEmpty() && _placeholder_hide_if_empty && getPlaceholderFormat().isEmpty();
    }
    
    /** Get template type tag.
     *  @return the type string ("tool.xyz").
     */
    abstract public String type();
    /** Re-calculate temporary values or objects that depends on either the element's position and size or an attribute. */
    abstract public void rebuild();

    /** Returns whether the sub-class allows to copy its attributes to another element. */
    public boolean canCopyAttributes() {
        return false;
    }
    
    /**
     * Returns names of all attributes that shall be copied to another element ("attributes profile").
     * Null if no attributes shall be copied.
     * <p>The result must match to the result list on {@code getAttributeNames()}: If a returned atrtribute
     *  is not returned by that method, it may be ignored or set to null or an empty value. */
    public String[] attributesToCopy() {
        return null;
    }
    
    /**
     * Set an element's attribute.
     * Sub-classes must fall back to this method for attributes they don't handle.
     * May throw NumberFormatExceptions.
     * @param key The attribute's key ("name")
     * @param value The attribute's value
     * @return True if the attribute was found and set.
     * False if the key doesn't exist.
     */
    public boolean setAttribute(String key, String value) {
        // Subclasses call this for keys they do not handle, so it is the last stop before
        // returning false.
        if (key.equalsIgnoreCase(ELEM_NAME)) {
            m_name = value;
            return true;
        } else if (key.equalsIgnoreCase(ELEM_TYPE)) {
            // Accepted but ignored: type() is fixed by the subclass, so a saved type only needs to
            // be recognised here.
            return true;
        } else if (key.equalsIgnoreCase(ELEM_LAYER)) {
            // Throws NumberFormatException if the value is not an integer; the layer is left
            // unchanged then.
            m_layer = Integer.parseInt(value);
            return true;
        } else if (key.equalsIgnoreCase(ELEM_MOVEABLE)) {
            // Goes through setMoveable so the handle cursors follow the new value.
            setMoveable(WpUtils.str2bool(value));
            return true;
        } else if (key.equalsIgnoreCase(ELEM_PLACEHOLDER)) {
            this.setPlaceholderName(value);
            return true;
        } else if (key.equalsIgnoreCase(ELEM_PLACEHOLDER_FORMAT)) {
            // Assigned directly, so an override of setPlaceholderFormat is not invoked when
            // loading.
            this._placeholder_format = value;
            return true;
        } else if (key.equalsIgnoreCase(ELEM_PLACEHOLDER_SHOW_DEFAULT_IF_EMPTY)) {
            this._placeholder_show_default_if_empty = WpUtils.str2bool(value);
            return true;
        } else if (key.equalsIgnoreCase(ELEM_PLACEHOLDER_HIDE_IF_EMPTY)) {
            this._placeholder_hide_if_empty = WpUtils.str2bool(value);
            return true;
        } else return false;
    }
    /**
     * Get an element's attribute.
     * @param key The attribute's key ("name")
     * @return null if the key is invalid.
     */
    public String getAttribute(String key) {
        if (key.equalsIgnoreCase(ELEM_NAME)) {
            return m_name;
        } else if (key.equalsIgnoreCase(ELEM_TYPE)) {
            return this.type();
        } else if (key.equalsIgnoreCase(ELEM_LAYER)) {
            return Integer.toString(m_layer);
        } else if (key.equalsIgnoreCase(ELEM_MOVEABLE)) {
            return WpUtils.bool2str(m_moveable);
        } else if (key.equalsIgnoreCase(ELEM_PLACEHOLDER)) {
            return this._placeholder;
        } else if (key.equalsIgnoreCase(ELEM_PLACEHOLDER_FORMAT)) {
            return this._placeholder_format;
        } else if (key.equalsIgnoreCase(ELEM_PLACEHOLDER_SHOW_DEFAULT_IF_EMPTY)) {
            return WpUtils.bool2str(_placeholder_show_default_if_empty);
        } else if (key.equalsIgnoreCase(ELEM_PLACEHOLDER_HIDE_IF_EMPTY)) {
            return WpUtils.bool2str(_placeholder_hide_if_empty);
        } else return null;
    }

    /**
     * Return all attributes of element as HashMap&lt;tag, value&gt;.
     * @return All attributes in a HashMap.
     */
    public final HashMap<String, String> attributes() {
        // Base keys are put first. A subclass getAttribute returning a value for the same key
        // overwrites them in the loop below.
        HashMap <String, String> result = new HashMap<String, String>();
        result.put(ELEM_NAME, m_name);
        result.put(ELEM_TYPE, this.type());
        result.put(ELEM_LAYER, Integer.toString(m_layer));
        result.put(ELEM_MOVEABLE, WpUtils.bool2str(m_moveable));
        result.put(ELEM_PLACEHOLDER, _placeholder);
        result.put(ELEM_PLACEHOLDER_FORMAT, _placeholder_format);
        result.put(ELEM_PLACEHOLDER_SHOW_DEFAULT_IF_EMPTY, WpUtils.bool2str(_placeholder_show_default_if_empty));
        result.put(ELEM_PLACEHOLDER_HIDE_IF_EMPTY, WpUtils.bool2str(_placeholder_hide_if_empty));
        String attribute;
        // getAttributeNames is dispatched to the subclass, which extends its parent's list. Every
        // listed name is looked up through the same virtual getAttribute.
        for (String key : getAttributeNames()) {
            attribute = getAttribute(key);
            // A null means the subclass lists a name its getAttribute does not answer. It is
            // logged and left out rather than stored as a null value.
            if (attribute == null) {
                System.err.println("TemplateElement.attributes(name="+m_name+") unknown attribute " + key + ".");
            } else result.put(key, attribute);
        }
        return result;
    }

    /** Get all possible attribute names. */
    abstract protected LinkedList<String> getAttributeNames();

    /** Returns x-coordinate. */
    abstract public int getX();
    /** Returns y-coordinate. */
    abstract public int getY();
    /** Returns width. */
    abstract public int getWidth();
    /** Returns height. */
    abstract public int getHeight();
    
    /** Set element's position. */
    abstract public void setPosition(int x, int y);
    /** Set element's dimension. */
    abstract public void setSize(int w, int h);
    
    /** Returns whether the size of the element is valid (i.e. has a minimum size). */
    abstract public boolean isValidSize();

    /**
     * Shift the element by the given amount.
     * @param dx The horizontal delta value.
     * @param dy The vertical delta value.
     */
    public final void shift(int dx, int dy) {
        // Goes through setPosition so subclass bookkeeping for the new position runs as for any
        // other move.
        setPosition(getX() + dx, getY() + dy);
    }

    /** Draw the element.
     * @param g2d The graphic object on which to draw the element.
     */
    public final void draw(Graphics2D g2d, boolean drawDirect, boolean drawSysBorder) {
        // The component is painted first so the border or helpers land on top of it. The permanent
        // system border takes precedence over the helpers flag.
        drawComponent(g2d);
        if (m_sys_border) {
            draw_sys_border(g2d);
        } else if (drawSysBorder) drawHelpers(g2d);
    }

    /**
     * Get mouse handle at index.
     * @param index The index of mouse handle.
     * @return Reference to mouse handle or null on error.
     */
    public MouseHandle getHandle(int index) {
        // Returns null when the subclass has no handles yet, or when the index is past the end.
        if (_handles == null) return null;
        if (index >= _handles.length) return null;
        return _handles[index];
    }

    /**
     * Finds the MouseHandle the mouse cursor points at, if any.
     * @param point The mouse coordinate.
     * @return MouseHandle Returns a reference to the found MouseHandle.
     * Returns null if point is not over a MouseHandle.
     */
    public final MouseHandle findHandle(Point point) {
        if (_handles == null) return null;
        // Handles are tested in array order, so where handles overlap the lower index wins.
        for (int i = 0; i < _handles.length; i++)
            if (_handles[i].contains(point)) return _handles[i];
        return null;
    }

    /**
     * Draws element handles in the given colour.
     * @param g2d The graphic object on which to draw the element.
     * @param scale The canvas scale the handle positions are multiplied by.
     * @param handleColour The current colour of handles.
     */
    public void drawHandles(Graphics2D g2d, float scale, Color handleColour) {
        if (_handles == null) return;
        for (int i = 0; i < _handles.length; i++)
            _handles[i].draw(g2d, scale, handleColour);
    }

    /**
     * Return the element's anchor MouseHandle.
     * @return The handle or null if the element has no handles at all.
     */
    abstract public MouseHandle getAnchorHandle();

    /**
     * Draws the element's inherent shape (including set border colour and size).
     * Does not draw helpers or system borders.
     * @param g2d The graphic object on which to draw the element.
     */
    abstract protected void drawComponent(Graphics2D g2d);

    /**
     * Draws helpers or borders.
     * If m_sys_border is set, the system border is drawn after the component.
     * Otherwise, the inherent helpers may be drawn.
     * @param g2d The graphic object on which to draw the indicators.
     */
    protected void drawHelpers(Graphics2D g2d) {        
    }

    /**
     * Sets the given handle to the given coordinates.
     * The MouseHandle must be referenced from the component's handle-Array.
     * @param handle The handle.
     * @param x_new The new x position.
     * @param y_new The new y position.
     * @param moving True when the whole element is moved along with the handle, false when only the handle is dragged.
     */
    public void setHandle(MouseHandle handle, int x_new, int y_new, boolean moving) {
        if (_handles == null) return;
        for (int i = 0; i < _handles.length; i++) {
            // Compares by identity, so the handle must be the very instance stored in _handles.
            if (_handles[i] == handle) {
                setHandle(i, x_new, y_new, moving);
                return;
            }
        }
    }

    /**
     * The index refers to the position in _handles.
     */
    abstract protected void setHandle(int index, int xnew, int ynew, boolean moving);

    /**
     * Returns whether the element's border (or box) intersects the given rectangle.
     * Used for finding the element that was clicked on.
     * @param rect The rectangle of the click.
     */
    abstract public boolean intersects(Rectangle rect);

    /** Normalizes values, if necessary. E.g. corrects negative values due to re-sizing. */
    public void normalize() {
    }

    /** Draws an approximation of the element's dimensions. */
    protected final void draw_sys_border(Graphics2D g2d) {
        // Leaves this colour and the dashed stroke set on g2d for whatever draws next.
        g2d.setColor(_sys_fg);
        g2d.setStroke(SYS_BORDER_STROKE);
        int x = getX(), y = getY();
        int w = getWidth(), h = getHeight();
        // Width and height may be negative, for example while a handle is dragged past the
        // opposite edge. They are flipped so drawRect gets a positive size: x=100, w=-30 becomes
        // x=70, w=30.
        if (w < 0) {
            x += w;
            w = -w;
        }
        if (h < 0) {
            y += h;
            h = -h;
        }
        g2d.drawRect(x, y, w, h);
    }

}
