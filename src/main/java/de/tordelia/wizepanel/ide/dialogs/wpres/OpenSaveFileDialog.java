package de.tordelia.wizepanel.ide.dialogs.wpres;

import de.tordelia.wizepanel.ide.support.IOpenSaveFileDialogSettings;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Wraps an SWT FileDialog. The type is an SWT style such as SWT.OPEN or SWT.SAVE.
 */
public class OpenSaveFileDialog {

	private static final String[] DEFAULT_FILTER_NAMES = { "All Files (*)" };
	private static final String[] DEFAULT_FILTER_EXTENSIONS = { "*" };
	private static final String DEFAULT_FILTER_PATH = "/";
	private static final String DEFAULT_FILE_NAME = "myfile";
	protected int dialogType;
	protected FileDialog dialog;

	/**
	 * Use swt.SWT.TYPE
	 * 
	 * @param shell
	 * @param type
	 */
	public OpenSaveFileDialog(Shell shell, int type) {
		dialogType = type;
		dialog = new FileDialog(shell, dialogType);
		dialog.setFilterNames(DEFAULT_FILTER_NAMES);
		dialog.setFilterExtensions(DEFAULT_FILTER_EXTENSIONS);
		dialog.setFilterPath(DEFAULT_FILTER_PATH);
		dialog.setFileName(DEFAULT_FILE_NAME);
	}

	public OpenSaveFileDialog(Shell shell, int type, IOpenSaveFileDialogSettings settings) {
		dialogType = type;
		dialog = new FileDialog(shell, dialogType);
		// All filters, paths and names come from the settings object. None of the defaults above
		// are applied in this constructor.
		settings.setFileDialogParams(dialog);
	}

	/**
	 * Opens an OpenSaveFileDialog and returns the full path of the file (name + extension +path) that the user has chosen
	 * 
	 * @return
	 */
	public String open() {
		// Returns null when the user cancels the dialog, so callers must handle null.
		return dialog.open();
	}

	/**
	 * Returns the name of each selected file. The returned strings do not include the path.
	 * 
	 * @return
	 */
	public String[] selectedFiles() {
		return dialog.getFileNames();
	}

}
