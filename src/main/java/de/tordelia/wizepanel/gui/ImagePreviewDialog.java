package de.tordelia.wizepanel.gui;

import de.tordelia.wizepanel.ide.model.Target;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Open a dialog and view an image scaled to fit the dialog
 */
public class ImagePreviewDialog extends TitleAreaDialog {

	private ImagePreview preview;
	private final Target target;
	private final File image;

	/**
	 * Create the dialog. The image will be read from disk and displayed in a resizable, application modal dialog.
	 * @param parent The shell
	 * @param target The target the image is for
	 * @param image The image to open
	 */
	public ImagePreviewDialog(Shell parent, Target target, File image) {
		super(parent);
		this.target = target;
		this.image = image;
		// The dialog is resizable and maximizable, and it blocks the rest of the application.
		setShellStyle(SWT.DIALOG_TRIM | SWT.MAX | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));
		String message = target.getParams().getName() + "";
		
		preview = new ImagePreview(area, target);
		// Scaling is switched on before the image is set, so the first resize already builds the
		// fitted copy.
		preview.setScaleToFit(true);
		preview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		if (image == null)
			preview.setText("No Image");
		else {
			try {
				// ImageIO.read returns null when no reader fits the file. getWidth then throws,
				// and the catch shows the message.
				BufferedImage swing_image = ImageIO.read(image);
				// A depth of -1 keeps the loaded colors, and the target's rotation is applied.
				preview.setImage(swing_image, -1, true);
				message += " | " + swing_image.getWidth() + "x" + swing_image.getHeight();
			} catch (Exception e) {
				preview.setText("Could not open image: " + e.getMessage());
			}
		}
		setMessage(message);
		return area;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}
	
	/**
	 * Close is the only button, so any button closes the dialog.
	 */
	protected void buttonPressed(int buttonId) {
		close();
	}
	
	protected Point getInitialSize() {
		// The target's display size becomes the initial size. A non-positive width or height falls
		// back to 800x600.
		int width = target.display.getWidth(), height = target.display.getHeight();
		if (width <= 0)
			width = 800;
		if (height <= 0)
			height = 600;
		return new Point(width, height);
	}
	
}
