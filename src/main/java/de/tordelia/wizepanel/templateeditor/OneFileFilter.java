/*
 * File filter for one extension, which may be given with or without a leading dot. It accepts
 * directories and names ending in "." plus the extension, compared case-sensitively by endsWith.
 * Its description is the translation of "file_filter." plus the extension; for example, "png"
 * looks up "file_filter.png". The same extension is offered as the chooser's default.
 */
package de.tordelia.wizepanel.templateeditor;

import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.app.WPApp;

import java.io.File;

@SuppressWarnings("serial")
public class OneFileFilter extends MyFileFilter {

	private static final String LANG_KEY_FILE_FILTER = "file_filter";

	private final String m_ext;

	public OneFileFilter(String ext) {
		// A leading dot is removed through WpFileUtils.getExtension, so the stored extension is
		// meant to carry no dot.
		if (ext.startsWith("."))
			m_ext = WpFileUtils.getExtension(ext);
		else
			m_ext = ext;
	}

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		return f.getName().endsWith("." + m_ext);
	}

	public String getDescription() {

		return WPApp.tr(LANG_KEY_FILE_FILTER + "." + m_ext);
	}

	@Override
	public String getDefaultExtension() {
		return m_ext;
	}
}
