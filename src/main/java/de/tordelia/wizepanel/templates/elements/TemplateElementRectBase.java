package de.tordelia.wizepanel.templates.elements;

import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.templates.MouseHandle;
import de.tordelia.wizepanel.templates.Template;

import java.awt.Color;
import java.awt.Cursor;
import java.util.LinkedList;

/// WizePanel Template Tool Element: Base class of rectangle based elements like rectangle, QR-Code, ...
public abstract class TemplateElementRectBase extends TemplateElement {
    /**
     * Indices into _handles for the eight resize points. TL is the anchor and BR the opposite
     * corner; the other six are kept in line with these two.
     */
    private final int BR = 0;
    private final int CR = 1;
    private final int TR = 2;
    private final int BL = 3;
    private final int BC = 4;
    private final int TL = 5;
    private final int TC = 6;
    private final int CL = 7;

    /// Position and size of the rectangle.
    private int m_x = 0, m_y = 0, m_w = 0, m_h = 0;

    /// Border color
    protected Color m_border_color = Color.BLACK;
    /// Filling color
    protected Color m_fill_color = Color.WHITE;
    /// Fill the background when set.
    protected boolean m_fill_bg = false;

    /// Constructor
    /**
     * Initialize an empty rectangle base object.
     * @param template Object of class Template which handles this and other elements.
     */
    public TemplateElementRectBase(final Template template) {
        super(template);

        /// Up to eight modification points.
        _handles = new MouseHandle[8];

        /// Top and left positions.
        _handles[TL] = new MouseHandle(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
        _handles[TC] = new MouseHandle(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        _handles[TR] = new MouseHandle(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
        _handles[CL] = new MouseHandle(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
        /// Right and bottom positions.
        _handles[CR] = new MouseHandle(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        _handles[BR] = new MouseHandle(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        _handles[BC] = new MouseHandle(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
        _handles[BL] = new MouseHandle(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
    }

    /// Template Element method - Move the resizeable points by the given coordinates.
    /**
     * Move a point of this element by the given coordiantes and adjust all depending points automatically.
     * The point is identified by its index number.
     * @param index An index number defining which point of this element shall be moved.
     * @param x X coordinate to move the point to.
     * @param y Y coordinate to move the point to.
     * @param moving True when called temporary by a moving operation, otherwise false.
     */
    @Override
    protected void setHandle(final int index, int x, int y, final boolean moving) {
        // Resizing happens only when the element is resizable and the call is not part of a move.
        // Otherwise the whole rectangle is translated in the else branch.
        if(m_resizable == true && moving == false) {
            boolean top = false;
            boolean left = false;
            boolean right = false;
            boolean bottom = false;
            // Each handle sets the edges it moves: a corner moves two, an edge handle one. Left
            // and right, or top and bottom, are never both set, so each clamp below compares
            // against the opposite corner, which stays unchanged.
            switch(index) {
                case TL:
                    top = true;
                    left = true;
                    break;
                case TC:
                    top = true;
                    break;
                case TR:
                    top = true;
                    right = true;
                    break;

                case CL:
                    left = true;
                    break;
                case CR:
                    right = true;
                    break;

                case BL:
                    left = true;
                    bottom = true;
                    break;
                case BC:
                    bottom = true;
                    break;
                case BR:
                    right = true;
                    bottom = true;
                    break;
                default:
                    /// Unknown handle index, nothing to do.
                    return;
            }
            if(top == true) {
                // The top can reach the bottom but not pass it, so the height ends at 0 or more.
                if (y > _handles[BR].getY()) {
                    /// User wants to drag behind the bottom bound, so set it to its current value.
                    y = _handles[BR].getY();
                }
                _handles[TL].setY(y);
                _handles[TC].setY(y);
                _handles[TR].setY(y);
            }
            if(left == true) {
                // The left edge can reach the right edge but not pass it.
                if (x > _handles[BR].getX()) {
                    /// User wants to drag behind the right bound, so set it to its current value.
                    x = _handles[BR].getX();
                }
                _handles[TL].setX(x);
                _handles[CL].setX(x);
                _handles[BL].setX(x);
            }
            if(right == true) {
                // The right edge can reach the left edge but not pass it.
                if (x < _handles[TL].getX()) {
                    /// User wants to drag behind the left bound, so set it to its current value.
                    x = _handles[TL].getX();
                }
                _handles[TR].setX(x);
                _handles[CR].setX(x);
                _handles[BR].setX(x);
            }
            if(bottom == true) {
                // The bottom can reach the top but not pass it.
                if (y < _handles[TL].getY()) {
                    /// User wants to drag behind the top bound, so set it to its current value.
                    y = _handles[TL].getY();
                }
                _handles[BL].setY(y);
                _handles[BC].setY(y);
                _handles[BR].setY(y);
            }
            // TL and BR alone define position and size. The other handles only follow them.
            m_x = _handles[TL].getX();
            m_y = _handles[TL].getY();
            m_w = _handles[BR].getX() - m_x;
            m_h = _handles[BR].getY() - m_y;

            /// Align/center and distribute the handles between the corners.
            if(top == true || bottom == true) {
                // Middle handles sit at half the size by integer division: m_y=10 and m_h=31 give
                // 25. Only the axis that changed is recomputed.
                _handles[CL].setY(m_y + m_h / 2);
                _handles[CR].setY(m_y + m_h / 2);
            }
            if(left == true || right == true) {
                _handles[TC].setX(m_x + m_w / 2);
                _handles[BC].setX(m_x + m_w / 2);
            }

            rebuild();
        } else {
            // Translates the rectangle so the grabbed handle lands on (x, y) and keeps its offset
            // from the top left. With m_x=100 and TR at 150, x=170 gives m_x=120. The handle is
            // read before setPosition moves it.
            setPosition(x + (m_x - _handles[index].getX()), y + (m_y - _handles[index].getY()));
            rebuild();
        }
    }

    /**
     * @return Anchor handle which can be used to move all other handles.
     */
    @Override
    public MouseHandle getAnchorHandle() {
        // The anchor is the top left handle, which matches m_x and m_y.
        return _handles[TL];
    }
    
    @Override
    public int getX() {
        return m_x;
    }

    @Override
    public int getY() {
        return m_y;
    }

    @Override
    public int getWidth() {
        return m_w;
    }

    @Override
    public int getHeight() {
        return m_h;
    }

    /**
     * Width and height are taken as given, including negative values. normalize() later makes them
     * positive by swapping the handles.
     */
    @Override
    public void setSize(final int width, final int height) {
        /// We are keeping the anchor point.
        this.m_w = width;
        this.m_h = height;
        geometry2handles();
    }

    @Override
    public boolean isValidSize() {
        // Both sides must be nonzero. A rectangle with only a width is invalid, unlike a line.
        return (m_w != 0 && m_h != 0);
    }

    @Override
    public void setPosition(final int x, final int y) {
        // Only the position moves. The size is kept, and all eight handles follow.
        this.m_x = x;
        this.m_y = y;
        geometry2handles();
    }

    private void geometry2handles() {
        /// Implicite coordinates of edges.
        int right = m_x + m_w;
        // The right edge is m_x + m_w and the center is m_x + m_w / 2. For x=10 and w=21, the
        // middle handles get x 20.
        int centerX = m_x + m_w / 2;
        int centerY = m_y + m_h / 2;
        int bottom = m_y + m_h;

        /// Apply to each of the 8 handles.
        _handles[TL].setPosition(m_x, m_y);
        _handles[TC].setPosition(centerX, m_y);
        _handles[TR].setPosition(right, m_y);
        _handles[CL].setPosition(m_x, centerY);
        _handles[CR].setPosition(right, centerY);
        _handles[BL].setPosition(m_x, bottom);
        _handles[BC].setPosition(centerX, bottom);
        _handles[BR].setPosition(right, bottom);
    }

    @Override
    public void normalize() {
        /// Check if the bottom/right even though smaller than the top left, so swap x/y.
        int left = _handles[TL].getX();
        // The swap works on the handles, not on m_x..m_h. Middle coordinates need no swap, since
        // the midpoint of a pair is the same either way.
        int right = _handles[BR].getX();
        if (left > right) {
            _handles[TL].setX(right);
            _handles[CL].setX(right);
            _handles[BL].setX(right);

            _handles[TR].setX(left);
            _handles[CR].setX(left);
            _handles[BR].setX(left);
        }
        int top = _handles[TL].getY();
        int bottom = _handles[BR].getY();
        if (top > bottom) {
            _handles[TL].setY(bottom);
            _handles[TC].setY(bottom);
            _handles[TR].setY(bottom);

            _handles[BL].setY(top);
            _handles[BC].setY(top);
            _handles[BR].setY(top);
        }

        /// Update position and size with maybe swapped handles.
        m_x = _handles[TL].getX();
        m_y = _handles[TL].getY();
        // After the swaps, m_w and m_h are 0 or more: TL x 50 and BR x 20 give m_x 20 and m_w 30.
        m_w = _handles[BR].getX() - m_x;
        m_h = _handles[BR].getY() - m_y;

        // The handle setters above do not update the subclass shapes, so rebuild() is required
        // here.
        rebuild();
    }

    /// Template Element method - Set value from string.
    /**
     * Modifies attributes for this element.
     * This is a component specific method for direct access to basic values, like m_x, m_y, m_w, m_h,
     * for this element.
     * @param name Name of the attribute which shall be set.
     * @param value Value as string for the given name.
     * @return True if the value was set, otherwise the result of the base class.
     */
    @Override
    public boolean setAttribute(final String name, final String value) {
        boolean res = true;
      
        // parseInt throws NumberFormatException on bad text and leaves the field unchanged.
        // Position and size changes move the handles but not the subclass shapes, which follow at
        // the next rebuild().
        if(name.equals("attr.x")) {
            m_x = Integer.parseInt(value);
            geometry2handles();
        } else if(name.equals("attr.y")) {
            m_y = Integer.parseInt(value);
            geometry2handles();
        } else if(name.equals("attr.w")) {
            m_w = Math.abs(Integer.parseInt(value));
            m_w = Integer.parseInt(value);
            geometry2handles();
        } else if(name.equals("attr.h")) {
            m_h = Math.abs(Integer.parseInt(value));
            m_h = Integer.parseInt(value);
            geometry2handles();
        } else if(name.equals("attr.fill_bg")) {
            // Fill flag and colors are read at draw time, so they need no handle update.
            m_fill_bg = WpUtils.str2bool(value);
        } else if(name.equals("attr.line_color")) {
            m_border_color = WpTemplateUtils.str2color(value);
        } else if(name.equals("attr.fill_color")) {
            m_fill_color = WpTemplateUtils.str2color(value);
        } else {
            /// Check in the base class.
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

        if(name.equals("attr.x")) {
            res = Integer.toString(m_x);
        } else if(name.equals("attr.y")) {
            res = Integer.toString(m_y);
        } else if(name.equals("attr.w")) {
            res = Integer.toString(m_w);
        } else if(name.equals("attr.h")) {
            res = Integer.toString(m_h);
        } else if(name.equals("attr.fill_bg")) {
            res = WpUtils.bool2str(m_fill_bg);
        } else if(name.equals("attr.line_color")) {
            res = WpTemplateUtils.color2str(m_border_color);
        } else if(name.equals("attr.fill_color")) {
            res = WpTemplateUtils.color2str(m_fill_color);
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
        // Starts a new list on each call; subclasses append their names after these seven.
        LinkedList<String> names = new LinkedList<String>();

        names.add("attr.x");
        names.add("attr.y");
        names.add("attr.w");
        names.add("attr.h");
        names.add("attr.fill_bg");
        names.add("attr.line_color");
        names.add("attr.fill_color");

        return names;
    }

    /**
     * @return Border color of this element.
     */
    public Color getBorderColor() {
        return m_border_color;
    }

    /**
     * @return Fill/background color of this element.
     */
    public Color getFillColor() {
        return m_fill_color;
    }

    /**
     * @return True if the background of this element is filled.
     */
    public boolean doFillBackground() {
        return m_fill_bg;
    }

}
