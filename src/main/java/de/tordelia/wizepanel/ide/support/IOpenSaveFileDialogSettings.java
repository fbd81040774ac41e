/*
 * Defines a callback that applies settings to an SWT FileDialog and returns itself so calls can be
 * chained.
 */
package de.tordelia.wizepanel.ide.support;

import org.eclipse.swt.widgets.FileDialog;

public interface IOpenSaveFileDialogSettings {
	public IOpenSaveFileDialogSettings setFileDialogParams(FileDialog dialog);
}
