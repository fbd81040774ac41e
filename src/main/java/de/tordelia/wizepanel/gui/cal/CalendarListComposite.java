/*
 * Lists events in a two-column table (summary, details), limited to the selected sources and
 * ordered by `EventListEntryComparator`. `setEvents` and `setSources` each store their input and
 * rebuild a filtered, sorted array. That array becomes the viewer's input, which `ContentProvider`
 * returns as the rows and `MyLabelProvider` turns into text and colors.
 */
package de.tordelia.wizepanel.gui.cal;

import de.tordelia.wizepanel.core.Schadchen;
import de.tordelia.wizepanel.core.server.transfer.EventList;
import de.tordelia.wizepanel.core.server.transfer.EventListEntry;
import de.tordelia.wizepanel.ide.views.server.target.TargetEditor;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class CalendarListComposite extends Composite {
	private TableViewer viewer = null;
	private EventList events = null;
	private final Set<String> my_sources = new HashSet<String>();
	
	public CalendarListComposite(final Composite parent, final TargetEditor editor) {
		super(parent, SWT.NONE);
		final GridLayout grid_layout = new GridLayout(1, false);
		this.setLayout(grid_layout);
		this.create_table(this);
		final GridData grid_data = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewer.getTable().setLayoutData( grid_data );
	}

	private void create_table(final Composite parent) {
		this.viewer = new TableViewer(parent, SWT.SINGLE|SWT.MULTI|SWT.FULL_SELECTION|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER);
		viewer.setLabelProvider( new MyLabelProvider() );
		viewer.setContentProvider(new ContentProvider());
		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		final TableColumn column1 = new TableColumn(table, SWT.NONE);
		column1.setWidth(150);
		column1.setText("Summary");
		final TableColumn column2 = new TableColumn(table, SWT.NONE);
		column2.setWidth(350);
		column2.setText("Details");
	}

	public void setEvents(final EventList events) {
		this.events = events;
		this.update_events();
	}

	public void setSources(final List<Schadchen.AdapterPart> sources) {
		this.my_sources.clear();
		if (sources != null && sources.size() != 0) {
			for (final Schadchen.AdapterPart ap : sources) {
				this.my_sources.add(ap.adapter_name + "#" + ap.entry);
			}
		}
		this.update_events();
	}

	private void update_events() {
		final List<EventListEntry> events_to_see = new LinkedList<EventListEntry>();
		if (events != null) {
			for (final EventListEntry entry : this.events.entries()) {
				// Entries with an empty `adapter_name` always show. All others need their
				// "name#source" key among the selected sources.
				if (entry.adapter_name.isEmpty() || this.my_sources.contains(entry.adapter_name + "#" + entry.adapter_source)) {
					events_to_see.add(entry);
				}
			}
		}
		// A fresh comparator is built on each refresh, so expired, current and future are judged
		// against the time of this call.
		Collections.sort(events_to_see, new EventListEntryComparator());
		// Passed as an array because `ContentProvider` casts the input to `Object[]`.
		this.viewer.setInput(events_to_see.toArray());
	}

	public TableViewer getViewer() {
		return this.viewer;
	}
}
