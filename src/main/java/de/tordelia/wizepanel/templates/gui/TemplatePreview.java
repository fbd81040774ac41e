/*
 * Swing label that shows either a template image or a text string, centred, with optional scaling
 * modes, a tiled texture behind the image and drag-to-scroll. setImage and setText each clear the
 * other's state. The scale setters recompute the drawn image size through
 * calculate_canvas_dimensions, which paintComponent also calls before each draw. The preferred
 * size follows the image's natural size unless scale-to-fit is on, so inside a scroll pane a large
 * image can be dragged around with the mouse.
 */
package de.tordelia.wizepanel.templates.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;

import javax.swing.JLabel;
import javax.swing.event.MouseInputAdapter;

public class TemplatePreview extends JLabel {

	private static final long serialVersionUID = 1L;

	private BufferedImage m_image = null;

	private String m_text = null;

	/**
	 * Width and height the image is actually drawn at, recomputed by calculate_canvas_dimensions.
	 */
	private int _img_w = 0;

	private int _img_h = 0;

	/**
	 * Natural image size from the last non-flood computation; zero means not computed yet.
	 */
	private int _last_w = 0;

	private int _last_h = 0;

	private boolean m_scale_to_fit = false;

	private boolean m_scale_up = false;

	private boolean m_scale_flood = false;

	private boolean m_always_move_cursor = false;

	/**
	 * Reference point for drag scrolling, replaced on every drag event.
	 */
	private Point dragging_from = new Point();

	private final MouseHandler m_mh;

	private Cursor m_transparent_cursor;

	private boolean m_draw_bounding_box = false;

	private TexturePaint checked_paint = null;

	public TemplatePreview() {
		m_mh = new MouseHandler();
		setShowCursor( true);
		// A 16x16 image of all-zero ARGB pixels is fully transparent and backs the invisible
		// cursor used when the cursor is hidden; headless environments fall back to the default
		// cursor.
		Image cursor_image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(16, 16, new int[256], 0, 16));

		try {
			m_transparent_cursor = Toolkit.getDefaultToolkit().createCustomCursor(
					cursor_image, new Point(0, 0), "invisibleCursor");
		} catch (HeadlessException e) {
			m_transparent_cursor = Cursor.getDefaultCursor();
		}
	}

	public void setImage(BufferedImage image) {
		m_text = null;
		m_image = image;
		// Clearing the remembered size stops calculate_canvas_dimensions from returning early with
		// the old image's values.
		_last_w = _last_h = 0;
		calculate_canvas_dimensions( null);
		revalidate();
		repaint();
	}

	public void setTransparentBackgroundImage(BufferedImage img) {
		// The texture tiles at the given image's own size, anchored at the component origin.
		checked_paint = new TexturePaint( img, new Rectangle( 0, 0, img.getWidth(), img.getHeight()));
	}

	public void setDrawBoundingBox(boolean draw) {
		m_draw_bounding_box = draw;
		repaint();
	}

	/**
	 * Activate/Deactivate the display of the cursor
	 * 
	 * @param show
	 *            true = show cursor for scrolling, false = dont show cursor
	 *            (for printing)
	 */
	public void setShowCursor(boolean show) {
		if (show) {
			addMouseListener( m_mh);
			addMouseMotionListener( m_mh);
		} else {
			removeMouseListener( m_mh);
			removeMouseMotionListener( m_mh);
			setCursor( m_transparent_cursor);
		}
	}

	@Override
	public void setText(String text) {
		m_text = text;
		// Dropping the image makes paintComponent take the text branch.
		m_image = null;
		revalidate();
		repaint();
	}

	public void setScaleToFit(boolean stf) {
		m_scale_to_fit = stf;
		calculate_canvas_dimensions( null);
		revalidate();
		repaint();
	}

	public boolean isScaleToFit() {
		return m_scale_to_fit;
	}

	public void setScaleUp(boolean scale_up) {
		m_scale_up = scale_up;
		calculate_canvas_dimensions( null);
		revalidate();
		repaint();
	}

	public boolean isScaleUp() {
		return m_scale_up;
	}

	public void setScaleFlood(boolean scale_flood) {
		m_scale_flood = scale_flood;
		calculate_canvas_dimensions( null);
		revalidate();
		repaint();
	}

	public boolean isScaleFlood() {
		return m_scale_flood;
	}

	/**
	 * Set to true, if you want to show the move cursor everytime a mouse
	 * pointer enters this canvas.
	 * 
	 * @param b
	 *            true = always show the move cursor on enter
	 */
	public void setShowMoveCursor(boolean b) {
		m_always_move_cursor = b;
	}

	@Override
	protected void paintComponent(Graphics g) {
		// This override never calls super.paintComponent, so opaque labels clear their whole area
		// here.
		if (isOpaque()) {
			g.setColor( getBackground());
			g.fillRect( 0, 0, getWidth(), getHeight());
		}

		if (m_image != null) {
			calculate_canvas_dimensions( null);

			// Centres the image: a 200x100 drawing size in a 300x300 component starts at (50,
			// 100). Offsets go negative when the image is larger than the component.
			int x = (getWidth() - _img_w) / 2;
			int y = (getHeight() - _img_h) / 2;

			// The texture is filled only under the image rectangle, so transparent pixels show it
			// instead of the background.
			if (checked_paint != null) {
				((Graphics2D) g).setPaint( checked_paint);
				g.fillRect( x, y, _img_w, _img_h);
			}

			g.drawImage( m_image, x, y, _img_w, _img_h, null);
			if (m_draw_bounding_box) {
				g.setColor( getForeground());
				g.drawRect( x, y, _img_w, _img_h);
			}

		} else if (m_text != null) {
			// Text bounds need the Graphics font metrics, so the preferred size for text is set
			// only here, while painting.
			calculate_canvas_dimensions( g);

			g.setColor( getForeground());
			Dimension size = getPreferredSize();
			int x = (int) ((getWidth() - size.getWidth()) / 2.0);
			// drawString takes a baseline, placed here at the component height minus the measured
			// text height.
			int y = (int) (getHeight() - size.getHeight());
			g.drawString( m_text, x, y);
			System.out.println( "bbox: " + size);
			System.out.println( "   x: " + (int) (size.getWidth() / 2.0));
			System.out.println( "   y: " + (int) (getHeight() - size.getHeight()));
		}
	}

	/**
	 * Leaves the previous drawing size untouched when there is no Graphics for text and either no
	 * image or a component that still has zero width or height.
	 */
	private void calculate_canvas_dimensions(Graphics g) {
		if (m_text != null && g != null) {
			FontMetrics metrics = g.getFontMetrics();
			Rectangle2D bounds = metrics.getStringBounds( m_text, g);
			setPreferredSize( new Dimension( (int) bounds.getWidth(), (int) bounds.getHeight()));
		} else if (m_image != null && getWidth() != 0 && getHeight() != 0) {
			// _last_w/_last_h are set only from the image's natural size below (setImage clears
			// them), so this early return fires, without scaling, when the component matches that
			// size. Flood mode never sets them.
			if (!m_scale_to_fit && !m_scale_flood && _last_w == getWidth() && _last_h == getHeight())
				return;

			// handle flood
			if (m_scale_flood) {
				// Flood stretches the image to the full component and ignores its aspect ratio.
				_img_w = getWidth();
				_img_h = getHeight();
			} else {
				_img_w = _last_w = m_image.getWidth();
				_img_h = _last_h = m_image.getHeight();
				if (m_scale_to_fit) {
					// Example without scale-up: a 400x200 image (aspect 2.0) in a 300x300 canvas
					// shrinks to 300x150 in the width step; 150 fits, so the height step leaves
					// it.
					float aspect = (float) _img_w / _img_h;
					int w = getWidth();
					int h = getHeight();

					// first limit its width to the canvas
					if (_img_w > w || m_scale_up) {
						_img_w = w;
						_img_h = (int) (_img_w / aspect);
					}
					// second limit its height to the canvas
					if (_img_h > h || m_scale_up) {
						_img_h = h;
						_img_w = (int) (aspect * _img_h);
					}
				}
			}
		}
	}

	@Override
	public Dimension getPreferredSize() {
		// Without scale-to-fit, the natural image size is reported so an enclosing scroll pane can
		// scroll it; with it, the inherited preferred size applies.
		if (m_image != null) {
			if (m_scale_to_fit)
				return super.getPreferredSize();
			return new Dimension( m_image.getWidth(), m_image.getHeight());
		} else if (m_text != null) {

		}
		return super.getPreferredSize();
	}

	private class MouseHandler extends MouseInputAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			// Unless always-move is on, the move cursor shows only while the button is held, and
			// mouseReleased restores the default.
			if (!m_always_move_cursor) {
				TemplatePreview.this.setCursor( Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR));
			}
			dragging_from.setLocation( e.getPoint());
		}

		@Override
		public void mouseDragged(MouseEvent ev) {
			// The offset is negated: dragging 10 pixels right moves the visible rectangle 10
			// pixels left, so the content follows the pointer.
			int dx = -(int) (ev.getX() - dragging_from.getX());
			int dy = -(int) (ev.getY() - dragging_from.getY());
			// The new reference point is shifted by the same offset because the scroll moves the
			// component under the pointer, and event coordinates are relative to the component.
			dragging_from = ev.getPoint();
			dragging_from.x += dx;
			dragging_from.y += dy;

			Rectangle rect = TemplatePreview.this.getVisibleRect();
			rect.x += dx;
			rect.y += dy;

			TemplatePreview.this.scrollRectToVisible( rect);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (!m_always_move_cursor) {
				TemplatePreview.this.setCursor( Cursor.getDefaultCursor());
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			// With always-move on, the move cursor shows whenever the pointer is over the
			// component.
			if (m_always_move_cursor) {
				TemplatePreview.this.setCursor( Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR));
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			if (m_always_move_cursor) {
				TemplatePreview.this.setCursor( Cursor.getDefaultCursor());
			}
		}
	}
}
