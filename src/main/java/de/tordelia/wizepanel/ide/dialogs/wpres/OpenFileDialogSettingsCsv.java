package de.tordelia.wizepanel.ide.dialogs.wpres;

import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.ide.support.IOpenSaveFileDialogSettings;

import org.eclipse.swt.widgets.FileDialog;

public class OpenFileDialogSettingsCsv implements IOpenSaveFileDialogSettings {

	private static final String[] CSV_FILES_FILTER_NAMES = { "CSV Files", "All Files (*)" };
	private static final String[] CSV_FILES_FILTER_EXTENSIONS = { "*.csv;", "*" };
	/**
	 * This is read once, when the class is initialised; later changes to the locator property do
	 * not reach this constant.
	 */
	private static final String CSV_FILES_FILTER_PATH = WpSystemLocator.getLocator().getProperty(
	        WpSystemLocator.WpSystemLocatorPropType.RESOURCES_CSV_WATCH_DIR);
	private final String initial_filename;

	/**
	 * Constructing a new {@link OpenFileDialogSettingsCsv} object sets the pre-defined filter properties and a initial
	 * filename for preselection. The string passed as filename is checked for null as well as for emptyness.
	 * 
	 * @param initial_filename
	 *            Filename to preset a directory in the filebox pointing to a CSV file.
	 */
	public OpenFileDialogSettingsCsv(String initial_filename) {
		this.initial_filename = initial_filename;
	}

	@Override
	public IOpenSaveFileDialogSettings setFileDialogParams(FileDialog dialog) {
		dialog.setFilterNames(CSV_FILES_FILTER_NAMES);
		dialog.setFilterExtensions(CSV_FILES_FILTER_EXTENSIONS);
		// A null or empty name falls back to the CSV watch directory. A given value becomes the
		// filter path, the start location, and not the preselected file name.
		if (initial_filename != null && !initial_filename.isEmpty()) {
			dialog.setFilterPath(initial_filename);
		} else {
			dialog.setFilterPath(CSV_FILES_FILTER_PATH);
		}
		return this;
	}

}
