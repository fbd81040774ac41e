/*
 * Base class for modal dialogs that closes on Escape. The constructor binds Escape, while the
 * window has focus, to this dialog's own actionPerformed, which hides it. Subclasses reuse
 * DIALOG_OK and DIALOG_CANCEL as result codes, and they use the button constants both as
 * translation keys and as action commands.
 */
package de.tordelia.wizepanel.templateeditor;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class MyDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	public static final int DIALOG_OK = 0;
	public static final int DIALOG_CANCEL = 1;

	protected static final String BUTTON_OK = "button.ok";
	protected static final String BUTTON_CANCEL = "button.cancel";
	protected static final String BUTTON_CLOSE = "button.close";

	public MyDialog(Frame parent) {
		super(parent, true);
		// Registering this dialog as the listener means Escape reaches the same actionPerformed as
		// a subclass's buttons. Because the key binding carries no action command,
		// NewTemplateDialog treats Escape as a cancel.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		this.rootPane.registerKeyboardAction(this, stroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public void actionPerformed(ActionEvent e) {
		setVisible(false);
	}
}
