/*
 * Lets a file chooser show directories and files whose extension Template.isValidImageType
 * approves; a file without an extension is rejected. The description puts Template's image
 * extensions, joined by commas, into a translated text, and the filter names no default extension.
 */
package de.tordelia.wizepanel.templateeditor;

import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.templates.Template;

import java.io.File;

@SuppressWarnings("serial")
public class AllImageFilter extends MyFileFilter {

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String extension = WpFileUtils.getExtension(f.getName());
		if (extension != null)
			return Template.isValidImageType(extension);
		return false;
	}

	public String getDescription() {
		return WPApp
				.tr("file_filter.images", new String[] { Txt.join(Template
						.getImageExtentions(), ", ") });
	}

	@Override
	public String getDefaultExtension() {
		return null;
	}
}
