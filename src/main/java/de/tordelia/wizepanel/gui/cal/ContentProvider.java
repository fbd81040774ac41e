/*
 * Keeps the viewer's latest input, which must be an `Object[]` or the cast fails, and returns that
 * same array as the table rows.
 */
package de.tordelia.wizepanel.gui.cal;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

class ContentProvider implements IStructuredContentProvider {
	private Object[] events;

	@Override
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		events = (Object[]) newInput;
	}

	@Override
	public void dispose() {
	}

	@Override
	public Object[] getElements(Object parent) {
		return events;
	}
}
