/*
 * Feeds the simple events table from the SimpleEventsList last set as viewer input, re-sorting it
 * each time the viewer asks for elements.
 */
package de.tordelia.wizepanel.ide.views.events;

import de.tordelia.wizepanel.core.server.transfer.SimpleEventsList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

class SEContentProvider implements IStructuredContentProvider {
	
	private SimpleEventsList events;
	
	private Object [] empty = new Object[0];

	@Override
	public void inputChanged(Viewer viewer, Object old_events, Object new_events) {
		events = (SimpleEventsList) new_events;
	}

	@Override
	public void dispose() {

	}

	@Override
	public Object[] getElements(Object inputElement_ignored) {
		// With no input yet, or null input, the shared empty array gives a table with no rows.
		if (events != null) {
			events.sortForView();
			return events.entries().toArray();
		} else
			return empty;
	}
}
