/*
 * Configures an SWT file dialog for picking a template archive. It offers zip files or all files
 * and opens in the template directory reported by the system locator.
 */
package de.tordelia.wizepanel.ide.dialogs.wpres;

import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.ide.support.IOpenSaveFileDialogSettings;

import org.eclipse.swt.widgets.FileDialog;

public class OpenFileDialogSettingsTemplate implements IOpenSaveFileDialogSettings {

	private static final String[] TEMPLATE_FILTER_NAMES = { "Template Files", "All Files (*)" };
	private static final String[] TEMPLATE_FILTER_EXTENSIONS = { "*.zip;", "*" };

	public OpenFileDialogSettingsTemplate() {
		super();
	}

	@Override
	public IOpenSaveFileDialogSettings setFileDialogParams(FileDialog dialog) {
		dialog.setFilterNames(TEMPLATE_FILTER_NAMES);
		dialog.setFilterExtensions(TEMPLATE_FILTER_EXTENSIONS);
		// The directory is looked up on each call instead of being held in a constant.
		dialog.setFilterPath(WpSystemLocator.getLocator().getTemplateDir());
		return this;
	}

}
