/*
 * Configures an SWT file dialog for picking an image. It offers an image filter and a catch-all
 * filter, starts at the root path and presets the file name given at construction.
 */
package de.tordelia.wizepanel.ide.dialogs.wpres;

import de.tordelia.wizepanel.ide.support.IOpenSaveFileDialogSettings;

import org.eclipse.swt.widgets.FileDialog;

public class OpenFileDialogSettingsImage implements IOpenSaveFileDialogSettings {

	private static final String[] IMAGE_FILTER_NAMES = { "Image Files", "All Files (*)" };
	/**
	 * Each entry pairs by index with IMAGE_FILTER_NAMES, and semicolons separate the several
	 * patterns within one filter.
	 */
	private static final String[] IMAGE_FILTER_EXTENSIONS = { "*.bmp;*.png;*.gif;*.jpg;", "*" };
	private static final String IMAGE_FILTER_PATH = "/";
	private final String filename;

	public OpenFileDialogSettingsImage(String filename) {
		this.filename = filename;
	}

	@Override
	public IOpenSaveFileDialogSettings setFileDialogParams(FileDialog dialog) {
		dialog.setFilterNames(IMAGE_FILTER_NAMES);
		dialog.setFilterExtensions(IMAGE_FILTER_EXTENSIONS);
		dialog.setFilterPath(IMAGE_FILTER_PATH);
		dialog.setFileName(filename);
		return this;
	}

}
