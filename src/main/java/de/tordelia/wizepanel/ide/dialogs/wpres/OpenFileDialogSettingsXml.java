/*
 * Configures an SWT file dialog for XML files, with a catch-all alternative, starting at the root
 * path; no file name is preset.
 */
package de.tordelia.wizepanel.ide.dialogs.wpres;

import de.tordelia.wizepanel.ide.support.IOpenSaveFileDialogSettings;

import org.eclipse.swt.widgets.FileDialog;

public class OpenFileDialogSettingsXml implements IOpenSaveFileDialogSettings {

	private static final String[] XML_FILES_FILTER_NAMES = { "XML Files", "All Files (*)" };
	/**
	 * Matched by index to XML_FILES_FILTER_NAMES, so the first entry is shown as "XML Files".
	 */
	private static final String[] XML_FILES_FILTER_EXTENSIONS = { "*.xml;", "*" };
	private static final String XML_FILES_FILTER_PATH = "/";

	public OpenFileDialogSettingsXml() {
		super();
	}

	@Override
	public IOpenSaveFileDialogSettings setFileDialogParams(FileDialog dialog) {
		dialog.setFilterNames(XML_FILES_FILTER_NAMES);
		dialog.setFilterExtensions(XML_FILES_FILTER_EXTENSIONS);
		dialog.setFilterPath(XML_FILES_FILTER_PATH);
		return this;
	}

}
