/*
 * Supplies the explorer viewer's rows. inputChanged turns the TemplateManager's info list into an
 * array, and getElements returns that cached array whatever element it is passed.
 */
package de.tordelia.wizepanel.ide.views.templates;

import de.tordelia.wizepanel.templates.TemplateManager;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provides the data for the template explorer.
 */
class ContentProvider implements IStructuredContentProvider {
		

	private Object[] templates = null;
		
		
	public void dispose() {}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if(newInput != null) {
			templates = ((TemplateManager) newInput).getTemplateInfoList().toArray();
		} else {
			// Clearing the viewer's input leaves no cached rows, so getElements then returns null.
			templates = null;
		}
	}

	public Object[] getElements(Object inputElement) {
		return templates;
	}

}
