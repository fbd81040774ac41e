package de.tordelia.wizepanel.templates;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * A grip point of a template element, in template coordinates, that the user drags with the mouse.
 */
public class MouseHandle {
	/** Half the edge of the area around the point that counts as a hit, in template units. */
	private static final int GRIP = 4;
	/** Edge of the drawn square, in screen pixels. */
	private static final int SIZE = 7;

	private int m_x = 0, m_y = 0;
	/** The cursor given at construction, brought back by restoreCursor(). */
	private final Cursor m_own_cursor;
	private Cursor m_cursor;

	/** A handle showing the move cursor. */
	public MouseHandle() {
		this(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
	}

	public MouseHandle(Cursor cursor) {
		m_own_cursor = cursor;
		m_cursor = cursor;
	}

	public int getX() {
		return m_x;
	}

	public int getY() {
		return m_y;
	}

	public void setX(int x) {
		m_x = x;
	}

	public void setY(int y) {
		m_y = y;
	}

	public void setPosition(int x, int y) {
		m_x = x;
		m_y = y;
	}

	/** Returns a copy of the position. */
	public Point getPosition() {
		return new Point(m_x, m_y);
	}

	public void shift(int dx, int dy) {
		m_x += dx;
		m_y += dy;
	}

	public Cursor cursor() {
		return m_cursor;
	}

	public void setCursor(Cursor cursor) {
		m_cursor = cursor;
	}

	public void restoreCursor() {
		m_cursor = m_own_cursor;
	}

	/** Returns whether the point (template coordinates) lies on the handle. */
	public boolean contains(Point p) {
		return Math.abs(p.x - m_x) <= GRIP && Math.abs(p.y - m_y) <= GRIP;
	}

	/**
	 * Draws the handle as a small square of fixed screen size.
	 * @param g2d Graphics translated to the template origin, but not scaled.
	 * @param scale The zoom factor that maps template to screen coordinates.
	 * @param colour Fill colour of the square.
	 */
	public void draw(Graphics2D g2d, float scale, Color colour) {
		int x = Math.round(m_x * scale) - SIZE / 2;
		int y = Math.round(m_y * scale) - SIZE / 2;
		g2d.setColor(colour);
		g2d.fillRect(x, y, SIZE, SIZE);
		g2d.setColor(Color.BLACK);
		g2d.drawRect(x, y, SIZE, SIZE);
	}
}
