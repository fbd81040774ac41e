/*
 * Lists simple events in a four-column table, with toolbar and context-menu actions to create,
 * edit and delete them. The view registers with WPServer's simple events manager once its table
 * exists and unregisters on dispose. Through changed, a new list goes unfiltered into the viewer
 * on the UI thread; not_changed only refreshes when a row's colour has fallen behind the clock.
 * Edit and delete are single Action objects shared by toolbar and menu, enabled only while a row
 * is selected, and act on the first selected row.
 */
package de.tordelia.wizepanel.ide.views.events;

import de.tordelia.wizepanel.core.server.transfer.SimpleEventsList;
import de.tordelia.wizepanel.core.server.transfer.SimpleEventsListEntry;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.base.WpIdeActivator;
import de.tordelia.wizepanel.ide.sessionlog.view.SessionLogTableView;
import de.tordelia.wizepanel.ide.simple_events.SimpleEventsUtils;
import de.tordelia.wizepanel.ide.wpserver.SimpleEventsManager;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.util.Date;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class SimpleEventsView extends ViewPart implements SimpleEventsManager.SimpleEventsManagerListener {

	/** The ID of the simple events view */
	public static final String ID = "de.tordelia.wizepanel.ide.views.events.SimpleEventsView";

	/** The viewer */
	private TableViewer viewer = null;
	
	/**
	 * Field initialisers run before the constructor body, so these actions exist when the
	 * constructor disables two of them. getSite() is called only when an action runs.
	 */
	private Action new_event = new Action("New Event", Utils.ICON_NEW) {
		@Override
		public void run() {
			SimpleEventsUtils.newEvent(getSite().getShell());
		}
	};
	
	private Action edit_event = new Action("Edit Event", Utils.ICON_EDIT) {
		@Override
		public void run() {
			SimpleEventsUtils.editEvent(getSite().getShell(), get_selected_simple_event_event());
		}
	};
	
	private Action del_event = new Action("Delete Event", Utils.ICON_DELETE) {
		@Override
		public void run() {
			SimpleEventsListEntry event = get_selected_simple_event_event();
			if (event != null) {
				SimpleEventsUtils.deleteEvent(getViewSite().getShell(), event);
			}
		}
	};

	public SimpleEventsView() {
		// A new view has no selection, so edit and delete start disabled until the selection
		// listener enables them.
		edit_event.setEnabled(false);
		del_event.setEnabled(false);
	}
	
	@Override
	public void createPartControl(Composite parent) {
		create_table(parent);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewer.getTable().setLayoutData(gridData);

		/* toolbar */
		create_toolbar();
		
		/* popup menu */
		create_popup();
	}

	private void create_table(Composite parent) {
		viewer = new TableViewer(parent, SWT.MULTI | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.setLabelProvider(new SELabelProvider());
		viewer.setContentProvider(new SEContentProvider());

		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		// Keeps edit and delete enabled exactly while at least one row is selected; both toolbar
		// and popup show this, since they hold the same Action objects.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event_ignored) { 
				TableItem[] selections = viewer.getTable().getSelection();
				if (selections == null || selections.length == 0) {
					del_event.setEnabled(false);
					edit_event.setEnabled(false);
				}
				else {
					del_event.setEnabled(true);
					edit_event.setEnabled(true);
				}
			}
		});
		
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event_ignored) {
				// Opens the editor for the first selected row, like the Edit Event action.
				SimpleEventsUtils.editEvent(getSite().getShell(), get_selected_simple_event_event());
			}
		});

		TableColumn room_column = new TableColumn(table, SWT.NONE);
		room_column.setWidth(200);
		room_column.setText("Room");
		
		TableColumn subject_column = new TableColumn(table, SWT.NONE);
		subject_column.setWidth(150);
		subject_column.setText("Subject");
		
		TableColumn organizer_column = new TableColumn(table, SWT.NONE);
		organizer_column.setWidth(150);
		organizer_column.setText("Organizer");

		TableColumn title_column = new TableColumn(table, SWT.NONE);
		title_column.setWidth(350);
		title_column.setText("Time");
		
		// Registered after the columns and providers are set up, since the changed and not_changed
		// callbacks use viewer.
		WPServer.getSimpleEventsManager().addListener(this, WpIdeActivator.getDefault().getPreferenceStore().getInt("eventview_show_days"));
	}

	@Override
	public void setFocus() {

	}

	@Override
	public void dispose() {
		// Pairs with addListener in create_table.
		WPServer.getSimpleEventsManager().removeListener(this);
		super.dispose();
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
				String content = "";
				if (viewer != null) {
					for (TableItem item : viewer.getTable().getItems()) {
						// TableItem.getText() returns only the first column, so the copy holds the
						// Room column text, one row per line.
						content += item.getText() + "\n";
					}
				}

				if (content.length() > 0) {
					// The Clipboard holds native resources and is disposed right after the
					// contents are set; an empty table skips this entirely.
					Clipboard cb = new Clipboard(getViewSite().getShell().getDisplay());
					TextTransfer textTransfer = TextTransfer.getInstance();
					cb.setContents(new Object[] { content }, new Transfer[] { textTransfer });
					cb.dispose();
				}
			}
		};

		IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
		toolBarManager.add(new_event);
		toolBarManager.add(edit_event);
		toolBarManager.add(del_event);
		toolBarManager.add(new Separator());
		toolBarManager.add(action);
		toolBarManager.add(action2);
	}
	
	private void create_popup() {
		MenuManager menuManager = new MenuManager(null);
		// Items are added once below and kept between showings, so the listener has nothing to
		// rebuild.
		menuManager.setRemoveAllWhenShown(false);
		menuManager.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager_ignored) {
			}
		});
		menuManager.add(new_event);
		menuManager.add(new Separator());
		menuManager.add(edit_event);
		menuManager.add(del_event);
		
		Menu menu = menuManager.createContextMenu (viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering lets the workbench add contributed items to this menu for the viewer's
		// selection.
		getSite().registerContextMenu(menuManager, viewer);
	}

	private void force_reload() {
		// Only a confirmed dialog leads to the resend and the session log reload.
		if (!MessageDialog.openConfirm(getViewSite().getShell(), "Force Upload?", "This will re-send content to EVERY target.")) {
			return;
		}

		WPServer.eventsResend("-1");
		SessionLogTableView.reload();
	}
	
	private SimpleEventsListEntry get_selected_simple_event_event() {
		if (viewer != null) {
			TableItem[] selections = viewer.getTable().getSelection();
			if (selections == null || selections.length == 0) {
				return null;
			}
			else {
				// getData returns the element the viewer mapped to the row, here a
				// SimpleEventsListEntry from SEContentProvider. With several rows selected, only
				// the first counts.
				return (SimpleEventsListEntry) selections[0].getData();
			}
		}
		else {
			// Null before createPartControl has built the viewer.
			return null;
		}		
	}

	/**
	 * Reload the ViewPart.
	 */
	public static void reload() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		SimpleEventsView view;
		try {
			// showView creates or activates the view and returns it; the cast depends on ID naming
			// this class.
			view = (SimpleEventsView) page.showView(SimpleEventsView.ID);
			view.reload_view();
		} catch (PartInitException e) {
			/* welp, too bad */
		}
	}

	private void reload_view() {
		// Reads eventview_show_days again, so a changed preference reaches the manager without
		// recreating the view.
		WPServer.getSimpleEventsManager().updateListener(this, WpIdeActivator.getDefault().getPreferenceStore().getInt("eventview_show_days"));
	}

	@Override
	public void changed(final SimpleEventsList new_pl) {
		// Unlike EventView.changed, no filtering happens; the list is sorted and set later on the
		// UI thread, where SWT widgets must be accessed.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				new_pl.sortForView();
				viewer.setInput(new_pl);
			}
		});
	}

	@Override
	public synchronized void not_changed() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				// Walks rows top to bottom and refreshes at most once, on the first row whose
				// colour no longer fits the clock; an empty table returns at once.
				if (viewer.getTable().getItemCount() == 0)
					return;
				for (int i = 0; i < viewer.getTable().getItemCount(); i++) {
					TableItem il = viewer.getTable().getItem(i);
					SimpleEventsListEntry e = ((SimpleEventsListEntry) il.getData());
					// Example: a row red for 14:00 to 15:00 is checked at 15:02. Its end has
					// passed, so the refresh turns it grey.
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
								// the refresh paints it red, or grey if it has ended too.
								return;
							}
						}
					}
				}
			}
		});
	}
}
