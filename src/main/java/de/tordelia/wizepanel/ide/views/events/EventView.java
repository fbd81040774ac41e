/*
 * Shows events for configured adapters in a three-column table and keeps it current. The view
 * registers with WPServer's event manager once its table exists and unregisters on dispose. The
 * manager then calls changed, whose list is filtered to known adapters and handed to the viewer on
 * the UI thread, or not_changed, which only re-checks time-based colouring. Toolbar actions resend
 * to every target or copy the first column, and the static reload re-registers with the current
 * day preference.
 */
package de.tordelia.wizepanel.ide.views.events;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.server.transfer.EventList;
import de.tordelia.wizepanel.core.server.transfer.EventListEntry;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.base.WpIdeActivator;
import de.tordelia.wizepanel.ide.sessionlog.view.SessionLogTableView;
import de.tordelia.wizepanel.ide.wpserver.EventManager;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.util.Date;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class EventView extends ViewPart implements EventManager.EventManagerListener {

	private final Logger m_logger = LogManager.getLogger( EventView.class );
	
	/** The ID of the event view */
	public static final String ID = "de.tordelia.wizepanel.ide.views.events.EventView";

	/** The viewer */
	private TableViewer viewer = null;

	@Override
	public void createPartControl(Composite parent) {
		create_table(parent);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewer.getTable().setLayoutData(gridData);

		/* toolbar */
		create_toolbar();
	}

	private void create_table(Composite parent) {
		viewer = new TableViewer(parent, SWT.MULTI | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.setLabelProvider(new MyLabelProvider());
		viewer.setContentProvider(new ContentProvider());

		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableColumn ds_column = new TableColumn(table, SWT.NONE);
		ds_column.setWidth(200);
		ds_column.setText("Data Source");
		
		TableColumn subject_column = new TableColumn(table, SWT.NONE);
		subject_column.setWidth(150);
		subject_column.setText("Summary");

		TableColumn title_column = new TableColumn(table, SWT.NONE);
		title_column.setWidth(350);
		title_column.setText("Details");
		
		// Registered only after viewer exists, because both callbacks dereference viewer; the int
		// from the eventview_show_days preference is passed along with the view.
		WPServer.getEventManager().addListener(this, WpIdeActivator.getDefault().getPreferenceStore().getInt("eventview_show_days"));
	}

	@Override
	public void setFocus() {

	}

	@Override
	public void dispose() {
		// Pairs with the addListener call in create_table.
		WPServer.getEventManager().removeListener(this);
		super.dispose();
	}

	@Override
	public synchronized void changed(final EventList new_pl) {
		// Filtering runs on the calling thread and edits new_pl in place. Only sorting and
		// setInput are posted to the UI thread, since SWT widgets may be touched only there.
		final EventList input = filterByGroup(new_pl);
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				input.sortForView();
				viewer.setInput(input);
			}
		});
	}

	/**
	 * Removes the events whose adapter is not among the configured adapters.
	 * 
	 * @param input the event list, filtered in place
	 */
	private EventList filterByGroup(final EventList input) {
		/* strategy: remove events whose adapter name matches no configured adapter */
		Iterator<EventListEntry> it = input.entries().iterator();
		// Removal goes through the iterator, so the walk over entries() continues past removed
		// items.
		while (it.hasNext()) {
			EventListEntry event = it.next();
			boolean found = false;
			// Each event is matched against every configured adapter name, and unmatched events
			// are dropped. Example: with adapters a and b, events from a, c and b leave a and b.
			for (AbstractAdapterConfiguration adapter : WPServer.adapterManager().getAllAdapters()) {
				if (event.adapter_name.equals(adapter.getName())) {
					found = true;
				}
			}
			
			m_logger.debug(event.toString());
			
			if (!found) {
				it.remove();
			}
		}

		return input;
	}

	@Override
	public synchronized void not_changed() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread. It scans rows top to bottom and refreshes at most once,
				// on the first row whose colour no longer fits the clock.
				if (viewer.getTable().getItemCount() == 0)
					return;
				for (int i = 0; i < viewer.getTable().getItemCount(); i++) {
					TableItem il = viewer.getTable().getItem(i);
					EventListEntry e = ((EventListEntry) il.getData());
					// Example: an event shown from 10:00 to 11:00 is red. At 11:05 it still has
					// the red it was painted with and its end is past, so the refresh repaints it
					// grey.
					if (il.getForeground(0).equals(MyLabelProvider.HIGHLIGHT_COLOR)) {
						/* the current event is highlighted */
						if (e.end.before(new Date())) {
							/* The event is already over, but not yet expired. Update viewer. */
							viewer.refresh();
							return;
						}
					} else {
						/* the current event is not highlighted yet */
						if (!il.getForeground(0).equals(MyLabelProvider.EXPIRED_COLOR)) {
							/* the current event is not yet expired */
							if (e.display_on.before(new Date())) {
								/* the current event should already be highlighted */
								viewer.refresh();
								// Reached for a default-coloured row whose display_on has passed;
								// the refresh paints it red, or grey if it has also ended.
								return;
							}
						}
					}
				}
			}
		});
	}

	private void create_toolbar() {
		Action action = new Action("Force Reload", Utils.getFactoryImage("small/update.gif")) {
			@Override
			public void run() {
				force_reload();
			}
		};
		Action action2 = new Action("Copy to Clipboard", Utils.getFactoryImage("small/edit-copy.png")) {
			@Override
			public void run() {
				// TableItem.getText() returns only the first column (Data Source), so the copy
				// holds one such value per line.
				String content = "";
				if (viewer != null) {
					for (TableItem item : viewer.getTable().getItems()) {
						content += item.getText() + "\n";
					}
				}

				// An empty table copies nothing. The Clipboard holds native resources and is
				// disposed right after the contents are set.
				if (content.length() > 0) {
					Clipboard cb = new Clipboard(getViewSite().getShell().getDisplay());
					TextTransfer textTransfer = TextTransfer.getInstance();
					cb.setContents(new Object[] { content }, new Transfer[] { textTransfer });
					cb.dispose();
				}
			}
		};

		IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
		toolBarManager.add(action);
		toolBarManager.add(action2);
	}

	private void force_reload() {
		// Nothing is resent and the session log is not reloaded unless the user confirms.
		if (!MessageDialog.openConfirm(getViewSite().getShell(), "Force Upload?", "This will re-send content to EVERY target.")) {
			return;
		}

		WPServer.eventsResend("-1");
		SessionLogTableView.reload();
	}

	/**
	 * Reload the ViewPart.
	 */
	public static void reload() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		EventView view;
		try {
			// showView creates or activates the view and returns it; the cast depends on ID naming
			// this class.
			view = (EventView) page.showView(EventView.ID);
			view.reload_view();
		} catch (PartInitException e) {
			/* welp, too bad */
		}
	}

	private void reload_view() {
		// Reads the preference afresh, so a changed value reaches the manager without recreating
		// the view.
		WPServer.getEventManager().updateListener(this, WpIdeActivator.getDefault().getPreferenceStore().getInt("eventview_show_days"));
	}
}
