package de.tordelia.wizepanel.templates.elements;

import de.tordelia.wizepanel.templates.MouseHandle;
import de.tordelia.wizepanel.templates.Template;

import java.awt.Color;
import java.util.LinkedList;

/// WizePanel Template Tool Element: Base class of line based elements.
public abstract class TemplateElementLineBase extends TemplateElement {
    /**
     * Indices into _handles. TL is the first end point (x1, y1) and the anchor; BR is the second
     * end point (x2, y2).
     */
    private final int BR = 0;
    private final int TL = 1;

    /// Coordinates of the two end points of the line.
    protected int m_x1 = 0, m_y1 = 0, m_x2 = 0, m_y2 = 0;

    /// Line color
    protected Color m_color = Color.black;

    /// Constructor
    /**
     * Initialize an empty line tool base object.
     * @param template Object of class Template which handles this and other elements.
     */
    public TemplateElementLineBase(final Template template) {
        super(template);

        /// Two modification points, one for each end of the line.
        _handles = new MouseHandle[2];

        // Both handles start at their default position. setPosition, setSize or the x1..y2
        // attributes place them.
        _handles[TL] = new MouseHandle();
        _handles[BR] = new MouseHandle();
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
        // While moving, both handles shift by the drag offset, so the whole line translates and
        // keeps its length. After the shift the dragged handle already holds (x, y).
        if (moving == true) {
            int dy = y - _handles[index].getY();
            int dx = x - _handles[index].getX();
            _handles[TL].shift(dx, dy);
            _handles[BR].shift(dx, dy);
        }
        // Outside a move, only the dragged end point changes and the other end stays put.
        _handles[index].setPosition(x, y);
        m_x1 = _handles[TL].getX();
        m_y1 = _handles[TL].getY();
        m_x2 = _handles[BR].getX();
        m_y2 = _handles[BR].getY();
        // Refreshes the subclass geometry from the new end points. setPosition, setSize and
        // setAttribute below update only the handles and leave this to a later rebuild().
        rebuild();
    }

    /**
     * @return Anchor handle which can be used to move all other handles.
     */
    @Override
    public MouseHandle getAnchorHandle() {
        return _handles[TL];
    }
    
    @Override
    public int getX() {
        return m_x1;
    }

    @Override
    public int getY() {
        return m_y1;
    }

    @Override
    public int getWidth() {
        // Signed value: x1=300 and x2=100 give -200.
        return (m_x2 - m_x1);
    }

    @Override
    public int getHeight() {
        return (m_y2 - m_y1);
    }

    @Override
    public void setPosition(final int x, final int y) {
        // Both ends move by the same offset, keeping length and direction. From
        // (100,100)-(300,200), setPosition(150,100) gives (150,100)-(350,200).
        final int dx = x - m_x1;
        final int dy = y - m_y1;
        m_x1 = x;
        m_y1 = y;
        m_x2 += dx;
        m_y2 += dy;
        geometry2handles();
    }

    /**
     * Width and height may be negative. They are offsets of the second point from the first, not a
     * box size.
     */
    @Override
    public void setSize(final int width, final int height) {
        /// We are keeping the anchor point (first end point of the line),
        /// and just set the BR point according to given size.
        m_x2 = m_x1 + width;
        m_y2 = m_y1 + height;
        geometry2handles();
    }

    @Override
    public boolean isValidSize() {
        // Only a zero-length line, with both ends equal, is invalid. A purely horizontal or
        // vertical line is valid.
        return (m_x1 != m_x2 || m_y1 != m_y2);
    }

    /// Move both handles to the current end points of the line.
    private void geometry2handles() {
        // The handles must follow every change of the end points, because setHandle reads them
        // back into m_x1..m_y2.
        _handles[TL].setPosition(m_x1, m_y1);
        _handles[BR].setPosition(m_x2, m_y2);
    }

    /**
     * Getter for X1.
     * @return The x coordinate of the first end point.
     */
    public int getX1() {
        return m_x1;
    }

    /**
     * Getter for Y1.
     * @return The y coordinate of the first end point.
     */
    public int getY1() {
        return m_y1;
    }

    /**
     * Getter for X2.
     * @return The x coordinate of the second end point.
     */
    public int getX2() {
        return m_x2;
    }

    /**
     * Getter for Y2.
     * @return The y coordinate of the second end point.
     */
    public int getY2() {
        return m_y2;
    }

    /// Template Element method - Set value from string.
    /**
     * Modifies attributes for this element.
     * This is a component specific method for direct access to basic values, like m_x1, m_y1, m_x2, m_y2,
     * for this element.
     * @param name Name of the attribute which shall be set.
     * @param value Value as string for the given name.
     * @return True if the value was set, otherwise the result of the base class.
     */
    @Override
    public boolean setAttribute(final String name, final String value) {
        boolean res = true;
      
        if(name.equals("attr.x1")) {
            // parseInt throws NumberFormatException on bad text and leaves the coordinate
            // unchanged.
            m_x1 = Integer.parseInt(value);
            geometry2handles();
        } else if(name.equals("attr.y1")) {
            m_y1 = Integer.parseInt(value);
            geometry2handles();
        } else if(name.equals("attr.x2")) {
            m_x2 = Integer.parseInt(value);
            geometry2handles();
        } else if(name.equals("attr.y2")) {
            m_y2 = Integer.parseInt(value);
            geometry2handles();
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

        if(name.equals("attr.x1")) {
            res = Integer.toString(m_x1);
        } else if(name.equals("attr.y1")) {
            res = Integer.toString(m_y1);
        } else if(name.equals("attr.x2")) {
            res = Integer.toString(m_x2);
        } else if(name.equals("attr.y2")) {
            res = Integer.toString(m_y2);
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
        // Starts a new list; subclasses append their own names after these four.
        LinkedList<String> names = new LinkedList<String>();

        names.add("attr.x1");
        names.add("attr.y1");
        names.add("attr.x2");
        names.add("attr.y2");

        return names;
    }

    /**
     * @return Line color of this element.
     */
    public Color color() {
        return m_color;
    }
    
}
