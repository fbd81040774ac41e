/*
 * Modal dialog that loads the routing table from the server and lets the user assign each
 * discovered target WPID to a router by dragging it from a table onto a router node or router
 * panel. update_pressed fills my_targets_routers, which maps each WPID to the Target built for
 * every router that reported it, along with my_routers. It then rebuilds the router tree and one
 * RouterDropTarget panel per router. Drops on the tree and the panels go through moveTarget, which
 * removes the WPID from the pending table and attaches that router's own Target to the router held
 * in dest_server. The OK button stays disabled until an Update succeeds, and callers read the
 * result through getServerData.
 */
package de.tordelia.wizepanel.ide.views.server.editor;

import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.views.server.ServerExplorerContentProvider;
import de.tordelia.wizepanel.ide.views.server.ServerExplorerLabelProvider;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.upi.routing.RoutingTable;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;
import de.tordelia.wizepanel.upi.types.TargetParameters;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class NewEditServerDialog extends TitleAreaDialog {
    
    /**
     * Result model returned by getServerData. After an Update it holds the routers from the
     * routing table, each with the targets dropped onto it.
     */
    private DataManager dest_server = new DataManager();
    /**
     * Pending assignments: each WPID maps to a map from router id to the Target built from that
     * router's view. A WPID seen by two routers maps to two Targets. The key set drives the source
     * table, so keys removed by moveTarget disappear from it.
     */
    private final SortedMap<String, Map<String, Target>> my_targets_routers = new TreeMap<String, Map<String, Target>>();
    /**
     * Routers from the latest routing table, in the order the server listed them; rebuilt on each
     * successful Update.
     */
    private final List<UpiRouterItem> my_routers = new LinkedList<UpiRouterItem>();
    
    private TableViewer source;
    private TreeViewer destination;
    /**
     * Holds one RouterDropTarget per router. preDrag casts every child to that type, so nothing
     * else may be added here.
     */
    private Composite destination_grid;
    
    /**
     * Starts dest_server with an empty router list. The widgets are created later, in
     * createDialogArea.
     */
    public NewEditServerDialog(final Shell parentShell, final List<UpiRouterItem> routers) {
        super(parentShell);
        setShellStyle(SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.MAX | SWT.RESIZE);
        setTitle("Server-Explorer");
        
        dest_server.getRouters().clear();
    }
    
    /**
     * Lays out a three-column grid. The Update button plus two empty labels fill the first row;
     * the WPID table, the router tree and the scrolled router panels share the second. The first
     * update runs last because update_pressed touches all three of those widgets. At that point
     * the button bar does not exist yet, so the OK-enabling step finds no button.
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        setTitle("Server-Explorer");
        final Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(3, false));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        final Button button = new Button(container, SWT.PUSH);
        button.setText("Update");
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
                    @Override
                    public void run() {
                        update_pressed();
                    }
                });
            }
        });
        
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        
        // Single selection matters because MyDragSource and the selection listener read only the
        // first element.
        source = new TableViewer(container, SWT.SINGLE | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        source.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        source.setContentProvider(ArrayContentProvider.getInstance());
        
        source.getTable().setHeaderVisible(true);
        source.getTable().setLinesVisible(true);
        
        source.addDragSupport(DND.DROP_MOVE, new Transfer[]{TextTransfer.getInstance()}, new MyDragSource(source, this));
        // Clicking a row previews the target on the router panels, just as starting a drag does.
        // Empty selections are ignored.
        source.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                final StructuredSelection selection = (StructuredSelection)event.getSelection();
                if ((selection == null) || (selection.size() == 0)) return;
                
                final String target_wpid = (String)selection.getFirstElement();
                preDrag(target_wpid);
            }
        });
        
        TableViewerColumn column = new TableViewerColumn(source, SWT.NONE);
        column.getColumn().setWidth(100);
        column.getColumn().setText("WPID");
        // Elements come straight from my_targets_routers' key set, so each one is the WPID string
        // itself.
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(final Object element) {
                return (String)element;
            }
        });
        
        destination = new TreeViewer(container);
        destination.setContentProvider(new ServerExplorerContentProvider());
        destination.setLabelProvider(new ServerExplorerLabelProvider());
        destination.setInput(dest_server);
        destination.expandAll();
        destination.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Dropping a WPID onto a router row in the tree moves it the same way a drop on a router
        // panel does.
        destination.addDropSupport(DND.DROP_MOVE, new Transfer[]{TextTransfer.getInstance()}, new MyDropDestination(destination, this));
        
        final ScrolledComposite destination_grid_scroll = new ScrolledComposite(container, SWT.BORDER | SWT.V_SCROLL);
        destination_grid_scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        destination_grid = new Composite(destination_grid_scroll, SWT.NONE);
        
        // The grid itself gets a text drop target whose listener only logs. Actual moves are
        // handled by the RouterDropTarget children and the tree.
        createDropTarget(destination_grid);
        
        destination_grid.setLayout(new GridLayout(2, false));
        destination_grid_scroll.setContent(destination_grid);
        destination_grid_scroll.setExpandVertical(true);
        destination_grid_scroll.setExpandHorizontal(true);
        // Recomputes the panels' height for the current width, so the vertical scrollbar appears
        // once the panels are taller than the visible area.
        destination_grid_scroll.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(final ControlEvent e) {
                final Rectangle r = destination_grid_scroll.getClientArea();
                destination_grid_scroll.setMinSize(destination_grid.computeSize(r.width, SWT.DEFAULT));
            }
        });
        
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            @Override
            public void run() {
                update_pressed();
            }
        });
        
        return container;
    }
    
    /**
     * Reloads everything from the server. On success, any assignments made since the last Update
     * are discarded, because the collections, dest_server's routers and the panels are all
     * rebuilt. Each failure sets an error message and returns before the widgets are rebuilt.
     */
    private void update_pressed() {
        my_targets_routers.clear();
        my_routers.clear();
        setErrorMessage(null);
        
        // LEARN SERVER'S VERSION
        try {
            // The version query comes first. Any exception here stops the update and shows the
            // exception's message.
            final String version = WPServer.upi_version();
            setMessage(MessageFormat.format("Found version: {0}", version), IMessageProvider.INFORMATION);
        }
        catch (final Exception e) {
            setErrorMessage(e.getMessage());
            return;
        }
        
        // LEARN ROUTING DATA
        RoutingTable routing_table;
        try {
            routing_table = WPServer.upi_dynamic_routing();
        }
        catch (final Exception e) {
            e.printStackTrace();
            setErrorMessage("Could read routing table from the server: " + e.getMessage());
            return;
        }
        
        // A routing table without a router list leaves nothing to assign, so the update stops with
        // an error.
        if (routing_table.getRouters() == null) {
            setErrorMessage("No routers found");
            return;
        }
        
        for (final String router_id : routing_table.getRouters()) {
            // new server's router
            final UpiRouterItem router = new UpiRouterItem(router_id);
            router.getParams().importFrom(routing_table.getRouterParameters(router_id));
            my_routers.add(router);
            
            // router's targets
            if (routing_table.getRouterTargets(router_id) == null) continue;
            for (final String target_wpid : routing_table.getRouterTargets(router_id)) {
                final TargetParameters target_parameters = routing_table.getRouterTargetParameters(router_id, target_wpid);
                
                final UpiTargetItem target_item = new UpiTargetItem(target_wpid);
                
                // A NullPointerException while reading the type or wakeup sets the type to -1 and
                // continues, so one incomplete entry does not stop the update.
                try {
                    target_item.getParams().setType(Integer.valueOf(target_parameters.getType()));
                    target_item.getParams().setWakeup(Integer.valueOf(target_parameters.getWakeup()));
                }
                catch (final NullPointerException d) {
                    d.printStackTrace();
                    target_item.getParams().setType(-1);
                }
                
                // A separate Target is built per router, even for the same WPID, so each router
                // panel can show its own readings.
                final Target target = new Target(router, target_item);
                final Target existing_target = DataManager.getManager().getExistingTargetById(target_wpid);
                // Settings of a target already known to the global DataManager are copied first.
                // Last-seen and field are written afterwards, so the server's current readings
                // replace the copied ones.
                if (existing_target != null) {
                    target.getParams().fullCopyFrom(existing_target.getParams());
                }
                target.getParams().setLastSeen(Integer.valueOf(target_parameters.getLastSeen()));
                target.getParams().setField(Integer.valueOf(target_parameters.getField()));
                
                // Example: WPID "A" reported by routers R1 and R2 becomes {"A": {R1: Target(R1,
                // A), R2: Target(R2, A)}}, and the table shows "A" once.
                if (!my_targets_routers.containsKey(target_wpid)) {
                    my_targets_routers.put(target_wpid, new HashMap<String, Target>());
                }
                my_targets_routers.get(target_wpid).put(router.getId(), target);
            }
        }
        // The map is a TreeMap, so the table lists WPIDs in ascending order.
        source.setInput(my_targets_routers.keySet());
        
        // Old panels are disposed before new ones are created, keeping exactly one panel per
        // router and resetting their target counters.
        dest_server.getRouters().clear();
        if (destination_grid.getChildren() != null) {
            for (final Control child : destination_grid.getChildren()) {
                child.dispose();
            }
        }
        for (final UpiRouterItem router : my_routers) {
            dest_server.addRouter(router);
            final RouterDropTarget tmp = new RouterDropTarget(destination_grid, router, this);
            tmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        }
        destination_grid.layout(true);
        // The grid's parent is the ScrolledComposite created in createDialogArea. Its minimum size
        // must be recomputed after the panels change, or the scroll range stays stale.
        final ScrolledComposite grid_scroll = (ScrolledComposite)destination_grid.getParent();
        grid_scroll.setMinSize(destination_grid.computeSize(grid_scroll.getClientArea().width, SWT.DEFAULT));
        destination.refresh();
        
        // Every error path returns earlier, so when the OK button exists, reaching this point
        // enables it. During the first call from createDialogArea, the button does not exist yet.
        if (getButton(IDialogConstants.OK_ID) != null) {
            getButton(IDialogConstants.OK_ID).setEnabled(getErrorMessage() == null);
        }
    }
    
    /**
     * Starts OK disabled so the dialog cannot be confirmed before an Update has succeeded.
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
        
        if (getButton(IDialogConstants.OK_ID) != null) {
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        }
    }
    
    @Override
    protected Point getInitialSize() {
        return new Point(800, 600);
    }
    
    public DataManager getServerData() {
        return dest_server;
    }
    
    /**
     * Succeeds only if wpid is still pending and the given router reported it. That router's own
     * Target is then added to it, and the WPID is removed from the table so it cannot be assigned
     * twice. Dropping a WPID seen only by R1 onto R2 returns false and changes nothing.
     */
    public boolean moveTarget(final String wpid, final UpiRouterItem new_parent) {
        final Map<String, Target> o = my_targets_routers.get(wpid);
        if (o == null) return false;
        final Target target = o.get(new_parent.getId());
        if (target != null) {
            my_targets_routers.remove(wpid);
            source.setInput(my_targets_routers.keySet());
            
            new_parent.addTarget(target);
            destination.refresh();
            return true;
        }
        return false;
    }
    
    /**
     * Same lookup as moveTarget but changes nothing. For example, it returns true for a pending
     * WPID that this router reported.
     */
    public boolean movingOkay(final String wpid, final UpiRouterItem new_parent) {
        final Map<String, Target> o = my_targets_routers.get(wpid);
        if (o == null) return false;
        final Target target = o.get(new_parent.getId());
        if (target != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Shows the given target's info on every router panel.
     */
    public void preDrag(final String wpid) {
        // Each panel gets its own router's Target for this WPID. Example: if "A" was seen only by
        // R1, the R1 panel shows readings while the R2 panel gets null and is disabled. A WPID no
        // longer pending disables every panel.
        final Map<String, Target> o = my_targets_routers.get(wpid);
        if (destination_grid.getChildren() != null) {
            for (final Control child : destination_grid.getChildren()) {
                final RouterDropTarget target = (RouterDropTarget)child;
                target.setTargetInfo(o == null ? null : o.get(target.getRouter().getId()));
            }
        }
    }
    
    /**
     * Registers a move-only text drop target on the given control. Its listener prints enter,
     * leave and pointer positions to standard error and ignores the drop itself.
     */
    private void createDropTarget(final Control widget) {
        final Transfer[] types = new Transfer[] {TextTransfer.getInstance()};
        
        final DropTarget target = new DropTarget(widget, DND.DROP_MOVE);
        target.setTransfer(types);
        
        target.addDropListener(new DropTargetListener() {
            @Override
            public void dragEnter(final DropTargetEvent event) {
                System.err.println("entered:");
            }
            
            @Override
            public void dragLeave(final DropTargetEvent event) {
                System.err.println("leave");
            }
            
            @Override
            public void dragOperationChanged(final DropTargetEvent event) {
            }
            
            @Override
            public void dragOver(final DropTargetEvent event) {
                System.err.println("over: " + event.x + ", " + event.y);
            }
            
            @Override
            public void drop(final DropTargetEvent event) {
            }
            
            @Override
            public void dropAccept(final DropTargetEvent event) {
            }
        });
    }
}
