/*
 * Swing file filter that also names the extension a chooser appends when none is typed.
 */
package de.tordelia.wizepanel.templateeditor;

import javax.swing.filechooser.FileFilter;

@SuppressWarnings("serial")
public abstract class MyFileFilter extends FileFilter {

	public abstract String getDefaultExtension();
}
