/*
 * Changes the selection check of a JFileChooser before the dialog is approved. When insisting on
 * an extension, a name without one gets the current filter's default extension appended. A name
 * whose extension the chooser rejects brings up an error message, and the chooser stays open. In a
 * save dialog, an existing file must also be confirmed through mayOverwrite; only when every check
 * passes does super.approveSelection close the chooser.
 */
package de.tordelia.wizepanel.templateeditor;

import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.app.WPApp;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class MyFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	private boolean m_insist_on_extension = false;

	public MyFileChooser() {
	}

	public MyFileChooser(String dir) {
		super(dir);
	}

	public void setInsistOnExtension(boolean insist) {
		m_insist_on_extension = insist;
	}

	public void approveSelection() {
		if (m_insist_on_extension) {
			File file = getSelectedFile();
			String ext = WpFileUtils.getExtension(file.getName());
			if (ext == null) {
				// no extension given: append the default one of the current filter
				MyFileFilter filter = (MyFileFilter) getFileFilter();
				file = new File(file + "." + filter.getDefaultExtension());
				setSelectedFile(file);
			} else {
				if (!accept(file)) {
					JOptionPane.showMessageDialog(this, WPApp.tr(
							"err.image_type", new String[] { ext }), WPApp.tr("Error"),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		}
		// getSelectedFile is read again here, so the overwrite check sees any extension appended
		// above.
		if (getDialogType() == JFileChooser.SAVE_DIALOG) {
			if (!mayOverwrite(this, getSelectedFile()))
				return;
		}

		super.approveSelection();
	}

	/**
	 * True when the file does not exist yet or the user answers the overwrite question with OK.
	 */
	static boolean mayOverwrite(Component parent, File file) {
		// Static with package access so that other code in this package can reuse the same
		// overwrite confirmation.
		return !file.exists()
				|| JOptionPane.showConfirmDialog(parent, WPApp
						.tr("ask_overwrite"), WPApp
						.tr("Overwrite"), JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
	}

}
