package de.tordelia.wizepanel.gui;

import de.tordelia.wizepanel.core.WpGraphicsUtils;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.model.Target;

import java.awt.image.BufferedImage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * The preview image control. If the given image is larger then the actually available size of the control, scroll bars will appear which can
 * be used to navigate on the current image. If the image is smaller, then the rest of the control will be filled with a chessboard image.
 */
public class ImagePreview extends Canvas {

	private Image image = null;
	private String text = null;
	private Image scaled_image = null;
	private BufferedImage swing_image = null;
	private Point origin = new Point(0, 0);
	private final Image BG_IMAGE = Utils.getFactoryImage("chessboard.png").createImage();
	private Image bg_image = null;
	private boolean scale_to_fit = false;
	private boolean keep_max_size = true;
	private final Target target;

	/**
	 * Create a new preview canvas
	 * 
	 * @param parent The widget's parent
	 * @param defaultTarget The default device, used to convert the image colors into the device's color scheme. The target can be null.
	 */
	public ImagePreview(Composite parent, final Target defaultTarget) {
		// With NO_REDRAW_RESIZE a resize does not repaint by itself, so do_resize ends with
		// redraw().
		super(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.NO_REDRAW_RESIZE);
		
		target = defaultTarget;
		
		final ScrollBar hBar = getHorizontalBar();
		hBar.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				if (image != null) {
					int hSelection = hBar.getSelection();
					// The shift is the difference between the new and old origin. With origin.x
					// -10 and the selection moved to 30, destX is -30 - (-10) = -20, so the
					// content moves 20 pixels left. The origin is updated afterwards so that the
					// next delta is correct.
					int destX = -hSelection - origin.x;
					Rectangle rect = image.getBounds();
					scroll(destX, 0, 0, 0, rect.width, rect.height, false);
					origin.x = -hSelection;
				}
			}
		});
		
		final ScrollBar vBar = getVerticalBar();
		vBar.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				if (image != null) {
					int vSelection = vBar.getSelection();
					int destY = -vSelection - origin.y;
					Rectangle rect = image.getBounds();
					scroll(0, destY, 0, 0, rect.width, rect.height, false);
					origin.y = -vSelection;
				}
			}
		});
		
		addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				do_resize();
			}
		});
		
		// A parent disposes its children without calling their dispose(), so the images are
		// released on the dispose event.
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				if (image != null)
					image.dispose();
				if (bg_image != null)
					bg_image.dispose();
				if (scaled_image != null)
					scaled_image.dispose();
				BG_IMAGE.dispose();
			}
		});
		
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				GC gc = event.gc;
				if (image != null) {
					Rectangle rect = image.getBounds();
					Rectangle client = getClientArea();
					// bg_image is cached and built at the client size. It is dropped whenever the
					// image or the scaled image changes, and the next paint rebuilds it.
					if (bg_image == null) {
						bg_image = new Image(getDisplay(), client.width, client.height);
						Pattern pattern = new Pattern(getDisplay(), BG_IMAGE);
						GC gcBackground = new GC(bg_image);
						gcBackground.setBackgroundPattern(pattern);
						gcBackground.fillRectangle(rect);
						gcBackground.setAdvanced(true);
						pattern.dispose();
						gcBackground.dispose();
					}
					// The chessboard is drawn first so transparent image pixels show it.
					gc.drawImage(bg_image, origin.x, origin.y);
					// The unscaled image is used while no scaled image exists, for example when
					// the client area was still empty.
					if (!scale_to_fit || scaled_image == null)
						gc.drawImage(image, origin.x, origin.y);
					else
						gc.drawImage(scaled_image, 0, 0);
					gc.setAdvanced(true);
				} else if (text != null) {
					gc.fillRectangle(0, 0, getBounds().width, getBounds().height);
					gc.drawText(text, origin.x, origin.y);
				} else
					gc.fillRectangle(0, 0, getBounds().width, getBounds().height);
			} 
		});
	}

	/**
	 * Set a new Swing image object
	 * @param swing_image An AWT Image object
	 * @param colorDepth The colors to use in bits per pixel
	 * @param rotate Defines if the image should be rotated using the target's rotation parameter.
	 */
	public void setImage(BufferedImage swing_image, int colorDepth, boolean rotate) {
		// The unconverted source is stored, so setImageColorDepth converts from the source again
		// instead of converting an already converted image. A null image is stored, but the
		// current picture stays.
		this.swing_image = swing_image;
		if (swing_image == null)
			return;
		// The scaled copy is dropped because update_scaled_image would keep the old copy if the
		// sizes matched.
		invalidate();
		// A color depth of -1 keeps the image colors unchanged.
		if (target != null && colorDepth != -1)
			swing_image = target.display.convert(swing_image, colorDepth);
		if (rotate && target != null && target.getParams().getRotation() != 0) {
			try {
				// Rotation is applied only to fixed-size display types. If rotating fails, the
				// image is shown unrotated.
				if (target.display.getType().fixedSize())
					swing_image = WpGraphicsUtils.rotate(target.getParams().getRotation(), swing_image);
			} catch (Exception e) { /* NOP */ }
		}
		ImageData imageData = Utils.convertToSWT(swing_image);
		// If conversion fails, the previous image is replaced by the error text.
		if (imageData == null) {
			setText("Could not display preview");
			return;
		}
		Image image = new Image(getDisplay(), imageData);
		if (this.image != null) 
			this.image.dispose();
		if (bg_image != null) {
			bg_image.dispose();
			bg_image = null;
		}
		this.image = image;
		this.text = null;
		do_resize();
	}
	
	/**
	 * Display the current Swing image again with another color depth
	 * @param colorDepth The colors to use in bits per pixel
	 * @param rotate Defines if the image should be rotated using the target's rotation parameter. 
	 */
	public void setImageColorDepth(int colorDepth, boolean rotate) {
		setImage(swing_image, colorDepth, rotate);
	}
	
	public BufferedImage getImage() {
		return swing_image;
	}
	
	/**
	 * @return The text to display
	 */
	public String getText() {
		return text;
	}

	/**
	 * Set a text to display
	 * @param text The text
	 */
	public void setText(String text) {
		if (image != null)
			image.dispose();
		this.text = text;
		this.image = null;
		do_resize();
	}

	private void do_resize() {
		update_scaled_image();
		ScrollBar hBar = getHorizontalBar();
		ScrollBar vBar = getVerticalBar();
		if (image != null) {
			Rectangle rect = image.getBounds();
			Rectangle client = getClientArea();
			if (scale_to_fit) {
				// Maximum equal to thumb leaves no scroll range while scaling to fit.
				hBar.setMaximum(client.width);
				vBar.setMaximum(client.height);
				hBar.setThumb(client.width);
				vBar.setThumb(client.height);
			} else {
				hBar.setMaximum(rect.width);
				vBar.setMaximum(rect.height);
				hBar.setThumb(Math.min(rect.width, client.width));
				vBar.setThumb(Math.min(rect.height, client.height));
				// This is how far the image extends past the client area. For an image 500 wide in
				// a client 400 wide, hPage is 100. Once the selection reaches it, the origin
				// follows the selection. It is reset to 0 when the image fits.
				int hPage = rect.width - client.width;
				int vPage = rect.height - client.height;
				int hSelection = hBar.getSelection();
				int vSelection = vBar.getSelection();
				if (hSelection >= hPage) {
					if (hPage <= 0)	
						hSelection = 0;
					origin.x = -hSelection;
				}
				if (vSelection >= vPage) {
					if (vPage <= 0)	
						vSelection = 0;
					origin.y = -vSelection;
				}
			}
		} else if (text == null) {
			vBar.setMaximum(0);
			vBar.setThumb(0);
			hBar.setMaximum(0);
			hBar.setThumb(0);
		}
		redraw();
	}

	public void setScaleToFit(boolean scale_to_fit) {
		if (scale_to_fit != this.scale_to_fit) {
			getHorizontalBar().setVisible(!scale_to_fit);
			getVerticalBar().setVisible(!scale_to_fit);
			this.scale_to_fit = scale_to_fit; 
			do_resize();
		}
	}
	
	private void update_scaled_image() {
		if (image == null)
			return;
		Rectangle client = getClientArea();
		// Before layout the client area can be empty, so scaling is skipped.
		if (client == null || client.width == 0 || client.height == 0)
			return;
		float widthOrigin = (float)image.getBounds().width;
		float heightOrigin = (float)image.getBounds().height;
		// Fit the height first, then the width. An 800x600 image has an aspect of 1.33. In a
		// 400x400 client the width would be 533, so it becomes 400x300.
		float aspect = widthOrigin / heightOrigin;
		int scaledHeight = client.height;
		int toFitX = (int) (aspect * scaledHeight);
		if (toFitX > client.width) {
			toFitX = client.width;
			scaledHeight = (int) (toFitX / aspect);
		}
		// The image is never enlarged. A 100x50 image in a 400x400 client stays 100x50.
		if (keep_max_size && toFitX > image.getBounds().width) {
			toFitX = image.getBounds().width;
			scaledHeight = image.getBounds().height;
		}
		if (scaled_image != null) {
			// When the size is unchanged the copy is kept, so resizes need not rescale.
			if (scaled_image.getBounds().width == toFitX && scaled_image.getBounds().height == scaledHeight)
				return;
			scaled_image.dispose();
			scaled_image = null;
		}
		scaled_image = new Image(getDisplay(), image.getImageData().scaledTo(toFitX, scaledHeight));
		if (bg_image != null) {
			bg_image.dispose();
			bg_image = null;
		}
	}

	private void invalidate() {
		if (scaled_image != null) {
			scaled_image.dispose();
			scaled_image = null;
		}
	}

}
