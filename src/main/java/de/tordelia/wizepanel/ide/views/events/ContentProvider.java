/*
 * Feeds the event table from the EventList last set as viewer input, sorting it for display each
 * time the viewer asks for elements.
 */
package de.tordelia.wizepanel.ide.views.events;

import de.tordelia.wizepanel.core.server.transfer.EventList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

class ContentProvider implements IStructuredContentProvider {
	
	private EventList events;
	
	private Object [] empty = new Object[0];

	@Override
	public void inputChanged(Viewer viewer, Object old_events, Object new_events) {
		events = (EventList) new_events;
	}
	
	@Override
	public void dispose() {

	}
	
	@Override
	public Object[] getElements(Object inputElement_ignored) {
		// Before any input, or after null input, the shared empty array gives a table with no
		// rows.
		if (events != null) {
			events.sortForView();
			return events.entries().toArray();
		} else
			return empty;
	}
}
