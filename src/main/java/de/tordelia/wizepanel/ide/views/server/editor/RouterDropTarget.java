/*
 * Panel for one router in the assignment dialog. It shows the router's formatted id, a count of
 * targets dropped on it, and the field strength and last-seen time of the target being previewed.
 * The dialog's preDrag feeds it through setTargetInfo, which also enables or disables the panel. A
 * text drop onto the panel asks the dialog's moveTarget to assign the dropped WPID to this router,
 * and only successful moves are counted.
 */
package de.tordelia.wizepanel.ide.views.server.editor;

import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

class RouterDropTarget extends Composite {
    
    private final UpiRouterItem router;
    private final NewEditServerDialog dlg;
    private final Label router_text;
    
    private final Group target_info;
    private final Label target_fieldstrength;
    private final Label target_lastseen;
    private final Label target_counter;
    
    /**
     * WPIDs accepted by this panel since it was created; the list's size is the number shown as
     * the target count. The dialog disposes and recreates the panels on each successful Update, so
     * the count restarts then.
     */
    private final List<String> targets = new LinkedList<String>();
    
    /**
     * Builds three stacked sections in a one-column grid: the router id label, a group with the
     * target count, and a "Target" group with the previewed target's readings. The drop target is
     * registered last, after all child widgets exist.
     */
    public RouterDropTarget(final Composite parent, final UpiRouterItem router, final NewEditServerDialog dlg) {
        super(parent, SWT.BORDER);
        this.router = router;
        this.dlg = dlg;
        
        setLayout(new GridLayout(1, false));
        
        router_text = new Label(this, SWT.CENTER);
        router_text.setText(router.getFormattedId());
        router_text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        final Group grp_router = new Group(this, SWT.NONE);
        grp_router.setLayout(new GridLayout(2, false));
        grp_router.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        final Label l1 = new Label(grp_router, SWT.NONE);
        l1.setText("Targets:");
        target_counter = new Label(grp_router, SWT.NONE);
        
        target_info = new Group(this, SWT.NONE);
        target_info.setText("Target");
        target_info.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        target_info.setLayout(new GridLayout(2, false));
        final Label l2 = new Label(target_info, SWT.NONE);
        l2.setText("Field strength:");
        target_fieldstrength = new Label(target_info, SWT.NONE);
        target_fieldstrength.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        final Label l3 = new Label(target_info, SWT.NONE);
        l3.setText("Last seen:");
        target_lastseen = new Label(target_info, SWT.NONE);
        target_lastseen.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        createDropTarget();
    }
    
    /**
     * Also enables or disables the id label, the target group and each of its labels, so a router
     * that did not report the previewed target is shown disabled. The count group is left
     * unchanged.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        router_text.setEnabled(enabled);
        
        target_info.setEnabled(enabled);
        for (final Control child : target_info.getChildren()) {
            child.setEnabled(enabled);
        }
    }
    
    public UpiRouterItem getRouter() {
        return router;
    }
    
    /**
     * A null target disables the panel and blanks both readings. Otherwise, field strength is
     * shown with a percent sign (for example, 75 becomes "75%"), and last seen is formatted by
     * WpTimeUtils.
     */
    public void setTargetInfo(final Target target) {
        setEnabled(target != null);
        if (target == null) {
            target_fieldstrength.setText("");
            target_lastseen.setText("");
        }
        else {
            target_fieldstrength.setText(MessageFormat.format("{0}%", target.getFieldStrength()));
            target_lastseen.setText(WpTimeUtils.secondsPrettyPrinter(target.getLastSeen()));
        }
    }
    
    private void createDropTarget() {
        final Transfer[] types = new Transfer[] {TextTransfer.getInstance()};
        
        final DropTarget target = new DropTarget(this, DND.DROP_MOVE);
        target.setTransfer(types);
        
        target.addDropListener(new DropTargetListener() {
            @Override
            public void dragEnter(final DropTargetEvent event) {
            }
            
            @Override
            public void dragLeave(final DropTargetEvent event) {
            }
            
            @Override
            public void dragOperationChanged(final DropTargetEvent event) {
            }
            
            @Override
            public void dragOver(final DropTargetEvent event) {
            }
            
            // The payload is the WPID text set by MyDragSource. It is counted only when the dialog
            // accepts the move, which requires that this router reported the WPID and that it was
            // still unassigned.
            @Override
            public void drop(final DropTargetEvent event) {
                final String wpid = (String)event.data;
                if (dlg.moveTarget(wpid, router)) {
                    addTarget(wpid);
                }
            }
            
            @Override
            public void dropAccept(final DropTargetEvent event) {
            }
        });
    }
    
    /**
     * Appends the WPID and shows the list's size as the count. A drop cannot add the same WPID
     * twice, because moveTarget removes a WPID once it has been moved.
     */
    public void addTarget(final String target) {
        targets.add(target);
        target_counter.setText(String.valueOf(targets.size()));
    }
}
