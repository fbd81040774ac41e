/*
 * Draws a scaled-down copy of the template image over a checkerboard, fitted inside the panel with
 * a 5-pixel margin on each side and centred. It also outlines the canvas's visible area. The
 * selection rectangle arrives in template units, and calculate_dimensions maps a kept copy of it
 * onto preview pixels. A press or drag maps the mouse position back through the same ratio and
 * asks the Canvas to centre on that point, so setCanvas must be called before the user interacts.
 */
package de.tordelia.wizepanel.templateeditor.canvas;

import de.tordelia.wizepanel.core.app.WPApp;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

public class CanvasPreviewPanel extends JLabel {
	private static final long serialVersionUID = 1L;
	private BufferedImage _image = null;
	private Canvas _canvas = null;
	/**
	 * Holds preview-pixel coordinates after calculate_dimensions, while _last_sel_rect keeps the
	 * template-unit values they are derived from.
	 */
	private Rectangle _sel_rect = null;
	private Rectangle _last_sel_rect = null;
	/**
	 * Preview pixels per image pixel, multiplied by the scale; the mouse handler divides by it and
	 * multiplies by the scale again.
	 */
	private float _sel_rect_ratio = 0f;
	private int x_offset = 0;
	private int y_offset = 0;
	private int _img_w = 0;
	private int _img_h = 0;
	private float _scale = 1f;
	private int _last_w = 0;
	private int _last_h = 0;
	private final TexturePaint checked_paint;
	
	class MouseHandler extends MouseAdapter {
			@Override
			public void mouseDragged(MouseEvent e) {
				if (_sel_rect != null) {
					// Example: 50 pixels right of the image edge, ratio 0.5, scale 1 gives image x
					// 100.
					int x = (int)((e.getX() - x_offset) / _sel_rect_ratio * _scale);
					int y = (int)((e.getY() - y_offset) / _sel_rect_ratio * _scale);
					_canvas.setPreviewCenter(x, y);
				}
			}
			@Override
			public void mousePressed(MouseEvent e) {
				if (_sel_rect != null) {
					int x = (int)((e.getX() - x_offset) / _sel_rect_ratio * _scale);
					int y = (int)((e.getY() - y_offset) / _sel_rect_ratio * _scale);
					_canvas.setPreviewCenter(x, y);
				}
			}		
	}
	
	
	public CanvasPreviewPanel(){
		MouseHandler mouse_handler = new MouseHandler();
		addMouseListener(mouse_handler);
		addMouseMotionListener(mouse_handler);
		BufferedImage chess_img = WPApp.getFactoryImage("chessboard.png");
		checked_paint = new TexturePaint(chess_img,
				new Rectangle(0, 0,
						chess_img.getWidth(), chess_img.getHeight()));
	}
	
	public void setImage(BufferedImage image){
		_image = image;
		calculate_dimensions();
		repaint();
	}
	
	public void setCanvas(Canvas canvas){
		_canvas = canvas;
	}

	public void setSelectionRectangle(Rectangle r){
		// An equal rectangle is ignored, which avoids a recalculation and repaint on every scroll
		// event that does not move the view.
		if (r != null
				&& _last_sel_rect != null
				&& r.equals(_last_sel_rect)){
			return;
		}
		_sel_rect = r;
		if (_sel_rect == null){
			_last_sel_rect = null;
		} else {
			// A copy is needed because calculate_dimensions overwrites _sel_rect with preview
			// coordinates.
			_last_sel_rect = new Rectangle(_sel_rect);
		}
		calculate_dimensions();
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		// Recomputes when no size has been calculated yet or the panel size differs from the
		// stored one.
		if (_img_w == 0
				|| _last_w != getWidth()
				|| _last_h != getHeight()){
			calculate_dimensions();
		}
		if (checked_paint != null){
			Graphics2D g2 = (Graphics2D)g;
			g2.setPaint(checked_paint);
			g.fillRect(x_offset, y_offset,
					_img_w, _img_h);
		}
		if (_image != null){
			g.drawImage(_image,
					x_offset, y_offset,
					_img_w, _img_h, null);
			g.setColor(Color.BLACK);
			g.drawRect(x_offset, y_offset, _img_w, _img_h);
		}
		if (_sel_rect != null){
			g.drawRect(x_offset + _sel_rect.x,
					y_offset + _sel_rect.y,
					_sel_rect.width,
					_sel_rect.height);
		}
	}
	
	public void setScale(float scale){
		_scale = scale;
		calculate_dimensions();
		repaint();
	}

	private void calculate_dimensions() {
		if (_image == null
				|| getWidth() == 0){
			return;
		}
		_img_w = (int)(_image.getWidth() * _scale);
		_img_h = (int)(_image.getHeight() * _scale);
		float aspect = ((float)_img_w) / _img_h;
		
		// Example: an 800x600 image at scale 1 in a 410x410 panel is limited to 400 wide, becomes
		// 400x300, and is offset by 5 and 55.
		int ww = getWidth() - 10;
		int hh = getHeight() - 10;
		if (_img_w > ww){
			_img_w = ww;
			_img_h = (int)(_img_w / aspect);
		}
		if (_img_h > hh){
			_img_h = hh;
			_img_w = (int)(aspect * _img_h);
		}
		x_offset = (getWidth() - _img_w)/2;
		y_offset = (getHeight() - _img_h)/2;

		if (_sel_rect != null){
			_sel_rect_ratio = ((float)_img_w) / _image.getWidth()
					* _scale;
			// Scaled from the kept copy, never from _sel_rect itself, so repeated resizes do not
			// accumulate rounding errors.
			_sel_rect.x = (int)(_last_sel_rect.x * _sel_rect_ratio
					/ _scale);
			_sel_rect.y = (int)(_last_sel_rect.y * _sel_rect_ratio
					/ _scale);
			_sel_rect.width = (int)(_last_sel_rect.width * _sel_rect_ratio
					/ _scale);
			_sel_rect.height = (int)(_last_sel_rect.height * _sel_rect_ratio
					/ _scale);
		}
	}
}
