/*
 * Shows recent and open WizePanel sessions as a filtered table of log entries, with a status line
 * above it. reload_view pulls the session list from WPServer into the view's SessionLogger, checks
 * the open jobs and refreshes the table. The content provider supplies entries for the configured
 * history, and the filter applies the toolbar toggles. Reloads happen when the part is created,
 * whenever it gains focus, on a timer registered with JobManager under a fixed name, and through
 * the static reload used after preferences change. The popup menu and double click act on the
 * first selected entry: showing details, cancelling its transaction or opening its target's
 * editor.
 */
package de.tordelia.wizepanel.ide.sessionlog.view;

import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.base.WpIdeActivator;
import de.tordelia.wizepanel.ide.jobs.JobManager;
import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.preferences.WPStudioPage;
import de.tordelia.wizepanel.ide.views.server.target.TargetEditorInput;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.jms.session.WpSession;

import java.text.MessageFormat;
import java.util.List;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class SessionLogTableView extends ViewPart {
    
    public final static String              ID = 
        "de.tordelia.wizepanel.ide.sessionlog.view.SessionLogTableView";
    
    /**
     * Key of the periodic refresh in JobManager; dispose removes the job by the same name.
     */
    private static final String UPDATE_JOB      = "S-Sessions";

    private static final Logger logger          = LogManager.getLogger(SessionLogTableView.class);
    
    private Action                          m_action_details;
    private Action                          m_action_cancel;
    private Action                          m_action_open_target;
    
    /**
     * Column indices, matching the order in which createPartControl creates the columns: Status,
     * Timestamp, Origin, Command, Error.
     */
    public final static int COL_STATUS          = 0;
    public final static int COL_TIMESTAMP       = 1;
    public final static int COL_ORIGINATOR      = 2;
    public final static int COL_COMMAND         = 3;
    public final static int COL_ERROR           = 4;
    
    private       Label                     statusline;
    private       TableViewer               viewer;
    
    /**
     * Toolbar toggles write their flags straight into this filter and then refresh the viewer.
     */
    private final SessionLogTableViewFilter m_filter = new SessionLogTableViewFilter();
    /**
     * Holds the log entries; it is the viewer's input and is refilled by reload_view.
     */
    private final SessionLogger             db = new SessionLogger();

    /**
     * The constructor.
     */
    public SessionLogTableView() {
    }

    /**
     * This is a callback that will allow us to create the viewer and initialize
     * it.
     * 
     * @param parent
     *            The parent composite
     */
    public void createPartControl(Composite parent) {
          
        /*******************************************************
         * Set parent object properties
         *******************************************************/
        GridLayout gl_parent = new GridLayout(1, false);
        // No margins or spacing, so the status line and the table fill the view edge to edge.
        gl_parent.verticalSpacing = 0;
        gl_parent.horizontalSpacing = 0;
        gl_parent.marginHeight = 0;
        gl_parent.marginWidth = 0;
        parent.setLayout(gl_parent);
        
        /*******************************************************
         * Set up statusline
         *******************************************************/
        statusline = new Label(parent, SWT.WRAP | SWT.NO_BACKGROUND);
        GridData gd_statuline = new GridData(SWT.FILL, SWT.FILL, true, false);
        statusline.setLayoutData(gd_statuline);
        
        /*******************************************************
         * Set up TableViewer
         *******************************************************/
        Composite container = new Composite(parent, SWT.NONE);
        {
            GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true);
            container.setLayoutData(gd_container);
            
            int style = SWT.MULTI | 
                        SWT.FULL_SELECTION | 
                        SWT.H_SCROLL | 
                        SWT.V_SCROLL;
            
            // The table sits alone in its own composite because TableColumnLayout must be the
            // layout of the table's direct parent.
            viewer = new TableViewer(container, style);
        }
                
        Table table = viewer.getTable();
               
        final TableColumnLayout columnLayout = new TableColumnLayout();
        container.setLayout(columnLayout);
        
        ColumnViewerToolTipSupport.enableFor(viewer,ToolTip.NO_RECREATE);

        /*
         * Columns of the session table
         */
        TableColumn tbc_status = new TableColumn(table, SWT.LEFT);
        tbc_status.setText("Status");
        // Widths are shared by weight: 6, 7, 3, 12 and 12 sum to 40. Status therefore gets 6/40,
        // or 15 percent, of the width, and Command and Error get 30 percent each; true lets the
        // user resize each column.
        columnLayout.setColumnData(tbc_status, new ColumnWeightData(6, true)); 
        
        TableColumn tbc_timestamp = new TableColumn(table, SWT.LEFT);
        tbc_timestamp.setText("Timestamp");
        columnLayout.setColumnData(tbc_timestamp, new ColumnWeightData(7, true));
        
        TableColumn tbc_source = new TableColumn(table, SWT.LEFT);
        tbc_source.setText("Origin");
        columnLayout.setColumnData(tbc_source, new ColumnWeightData(3, true));
        
        TableColumn tbc_command = new TableColumn(table, SWT.LEFT);
        tbc_command.setText("Command");
        columnLayout.setColumnData(tbc_command, new ColumnWeightData(12, true));
        
        TableColumn tbc_error = new TableColumn(table, SWT.LEFT);
        tbc_error.setText("Error");
        columnLayout.setColumnData(tbc_error, new ColumnWeightData(12, true));
        
        table.setHeaderVisible(true);
        table.setLinesVisible(false);
        
        new Tooltips(viewer);

        /*******************************************************
         * Set up label provider
         *******************************************************/
        viewer.setLabelProvider(new SessionLogTableViewLabelProvider());

        /*******************************************************
         * Set up content provider
         *******************************************************/
        viewer.setContentProvider(new SessionLogTableViewContentProvider());
        
        // Providers and filter are set before setInput, which hands db to the content provider's
        // inputChanged and triggers the first content fetch.
        viewer.addFilter(m_filter);
        
        viewer.setInput(db);

        /*******************************************************
         * Set up actions
         *******************************************************/
        create_toolbar();
        create_popup();
        
        /*******************************************************
         * Set up events
         *******************************************************/
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                // Double click and the Details menu item share this handler.
                open_log_entry_details();
            }
        });
        
        // Loads the current sessions once, before any timer tick.
        reload_view();
        
        int interval_secs = WpIdeActivator.getDefault()
                .getPreferenceStore().getInt(
                        WPStudioPage.CHECK_RESPONSE_INTERVAL);
        // A zero or negative interval leaves the view without periodic refresh; it then reloads
        // only on creation, on focus and through the static reload.
        if (interval_secs > 0) {
            logger.debug("Running new SessionLoggerTask: interval="+interval_secs+"s");
            JobManager.getManager().add(UPDATE_JOB, interval_secs, new TimerTask() {
                @Override
                public void run() {
                    // The task may run off the UI thread, so the reload is posted to the display's
                    // thread, where widgets may be touched. The disposal check covers a view
                    // closed after the post.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            /**
                             * This code will run in the UI thread
                             */
                            if (viewer.getControl().isDisposed() || statusline.isDisposed()) {
                                return;
                            }
                            reload_view();
                        }
                    });
                }
            });

        }
    }

    @Override
    public void dispose() {
        // The job is removed before the widgets are disposed, so no new tick is scheduled; a
        // reload already queued skips a disposed view.
        JobManager.getManager().remove(UPDATE_JOB);
        super.dispose();
    }
    
    /**
     * Passing the focus request to the viewer's control.
     */
    public void setFocus() {
        // Gaining focus also registers the table as the site's selection provider and reloads, so
        // returning to the view shows fresh data.
        viewer.getControl().setFocus();
        getSite().setSelectionProvider(viewer);
        reload_view();
    }

    /**
     * Building the popup menu.
     */
    private void create_popup() {

        // Create menu manager.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // The menu keeps its items between showings. The listener only updates which actions are
        // enabled, and it runs only when the menu is shown, after the actions below exist.
        menuMgr.setRemoveAllWhenShown(false);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager mgr) {
                m_action_cancel.setEnabled(can_cancel());
                m_action_open_target.setEnabled(get_selected_target()!=null);
            }
        });

        // Create menu.
        Menu menu = menuMgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);

        // Register menu for extension.
        getSite().registerContextMenu(menuMgr, viewer);

        // Some actions
        
        m_action_details = new Action() {
            @Override public void run() { open_log_entry_details(); }
        };
        m_action_details.setText("Details...");
        
        m_action_cancel = new Action() {
            @Override public void run() { cancel_entry();  }
        };
        m_action_cancel.setText("Cancel");
        
        // Enabled only when the selected entry's target name resolves, so the editor input is
        // built from a non-null target. An editor failure is rethrown unchecked.
        m_action_open_target = new Action() {
            @Override public void run() {
                TargetEditorInput input = new TargetEditorInput(get_selected_target());
                try {
                    getSite().getPage().openEditor(input, "de.tordelia.wizepanel.ide.views.server.target.TargetEditor");
                } catch (PartInitException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        m_action_open_target.setText("Open target");
        
        // Add some actions to the menu.
        menuMgr.add(m_action_details);
        menuMgr.add(m_action_cancel);
        menuMgr.add(new Separator());
        menuMgr.add(m_action_open_target);
    }    
    
    /**
     * Add some toolbar items 
     */
    private void create_toolbar() {
        
        // Each toggle writes its flag into the shared filter and refreshes the viewer. The initial
        // check states come from the filter's defaults, which show every status from any
        // originator.
        Action ide_only = new Action("IDE Only", Action.AS_CHECK_BOX) {
            @Override
            public void run() {
                m_filter.ide_only = isChecked();
                viewer.refresh();
            }
        };
        ide_only.setImageDescriptor(Utils.getFactoryImage("small/eclipse.gif"));
        ide_only.setChecked(m_filter.ide_only);

        // Toolbar: open entries
        Action open_entries = new Action("Open Entries", Action.AS_CHECK_BOX) {
            @Override
            public void run() {
                m_filter.open_entries = isChecked();
                viewer.refresh();
            }
        };
        open_entries.setImageDescriptor(Utils.getLogStatusImageDescriptor(Utils.Status.OPEN));
        open_entries.setChecked(m_filter.open_entries);

        // Toolbar: closed entries
        Action closed_entries = new Action("Closed Entries", Action.AS_CHECK_BOX) {
            @Override
            public void run() {
                m_filter.closed_entries = isChecked();
                viewer.refresh();
            }
        };
        closed_entries.setImageDescriptor(Utils.getLogStatusImageDescriptor(Utils.Status.CLOSED));
        closed_entries.setChecked(m_filter.closed_entries);

        // Toolbar: Error entries
        Action error_entries = new Action("Error Entries", Action.AS_CHECK_BOX) {
            @Override
            public void run() {
                m_filter.error_entries = isChecked();
                viewer.refresh();
            }
        };
        error_entries.setImageDescriptor(Utils.getLogStatusImageDescriptor(Utils.Status.ERROR));
        error_entries.setChecked(m_filter.error_entries);

        // Added in this order, so the toolbar reads open, closed, error, IDE only.
        IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
        mgr.add(open_entries);
        mgr.add(closed_entries);
        mgr.add(error_entries);
        mgr.add(ide_only);
    }

    /**
     * Open LogEntryViewerDialog from popup or doubleclick
     */
    private void open_log_entry_details() {
        // With several rows selected, only the first is shown.
        StructuredSelection selected = (StructuredSelection) viewer.getSelection();
        if (selected.isEmpty()) {
            return;
        }
        LogEntry entry = (LogEntry) selected.getFirstElement();
        LogEntryViewerDialog dialog = new LogEntryViewerDialog(
                getSite().getShell(), entry);
        dialog.open();
    }
    
    /**
     * Cancel entry in popup (again)
     */
    private void cancel_entry() {
        StructuredSelection selected = (StructuredSelection) viewer.getSelection();
        if (selected.isEmpty()) {
            return;
        }
        LogEntry entry = (LogEntry) selected.getFirstElement();
        // Only an open entry with a transaction ID is sent to the server for cancellation; the
        // entry itself is not changed here.
        if (    entry.getStatus() != LogEntry.OPEN ||
                entry.getTransactionID().isEmpty()
           ) {
            return;
        }
        WPServer.cancelTransaction(entry.getTransactionID());
        return;
    }
    
    /**
     * HELPER
     * @return true if the selected entry is open and has a transaction
     */
    private boolean can_cancel() {
        // Same rule as cancel_entry, used to enable the Cancel menu item before the menu shows.
        StructuredSelection selected = (StructuredSelection) viewer.getSelection();
        if (selected.isEmpty()) {
            return false;
        }
        LogEntry entry = (LogEntry) selected.getFirstElement();
        if (    entry.getStatus() == LogEntry.OPEN && 
                !entry.getTransactionID().isEmpty()
           ) {
            return true;
        }
        return false;
    }
    
    /**
     * Get the selected target
     * @return the target of the selected entry, or null
     */
    private Target get_selected_target() {
        StructuredSelection selected = (StructuredSelection) viewer.getSelection();
        if (selected.isEmpty()) {
            return null;
        }
        LogEntry entry = (LogEntry) selected.getFirstElement();
        // Looks the target up by the station name stored in the entry, which is empty when the
        // session had no event.
        return DataManager.getManager().getTargetByName(entry.getTarget());
    }
    
    /**
     * HELPER
     */
    private synchronized void reload_view() {
        IPreferenceStore store = WpIdeActivator.getDefault().getPreferenceStore();
        int timePeriod = store.getInt(WPStudioPage.SESSION_HISTORY);
        // Example: a history of 30 shows "Last '30' minutes". MessageFormat turns each doubled
        // quote into one and groups large numbers, so 1500 shows as "1,500" in an English locale.
        String new_text = MessageFormat.format("Last ''{0}'' minutes",timePeriod);
        statusline.setText(new_text);
        List<WpSession> sessions = WPServer.sessions_get();
        // When WPServer returns null the previous entries stay, but the open jobs are still
        // checked and the table is refreshed.
        if (sessions != null) {
            db.set(sessions);
        }
        db.updateOpenJobs(); // Check status once in a while
        viewer.refresh();
    }

    /**
     * Called after preferences are saved. showView opens and activates the view if needed, so the
     * view comes to the front. With no active window or page, or if the view cannot be created,
     * nothing happens.
     */
    public static void reload() {
        try {
            IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (win == null) {
                return;
            }
            IWorkbenchPage page = win.getActivePage();
            if (page == null) {
                return;
            }
            SessionLogTableView view = (SessionLogTableView) page.showView(ID);
            view.reload_view();
        }
        catch (PartInitException ex) {
            return;
        }
    }
}
