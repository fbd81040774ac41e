/*
 * Drag listener for the dialog's table of target WPIDs. When a drag starts, it asks the dialog to
 * preview the selected target on each router panel. When the drop side requests data, it hands
 * over that WPID as plain text.
 */
package de.tordelia.wizepanel.ide.views.server.editor;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;

class MyDragSource implements DragSourceListener {
    
    private final TableViewer table;
    private final NewEditServerDialog dlg;
    
    public MyDragSource(final TableViewer table, final NewEditServerDialog dlg) {
        this.table = table;
        this.dlg = dlg;
    }
    
    /**
     * The table allows a single selection and holds WPID strings, so the first element is the
     * dragged target. preDrag then fills the router panels with that target's readings.
     */
    @Override
    public void dragStart(final DragSourceEvent event) {
        final IStructuredSelection selection = (IStructuredSelection)table.getSelection();
        final String target_wpid = (String)selection.getFirstElement();
        dlg.preDrag(target_wpid);
    }
    
    /**
     * Supplies the payload only for text transfer, the one type that both the table and the drop
     * targets register. The WPID string becomes event.data for the receiver.
     */
    @Override
    public void dragSetData(final DragSourceEvent event) {
        final IStructuredSelection selection = (IStructuredSelection)table.getSelection();
        final String target_wpid = (String)selection.getFirstElement();
        if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
            event.data = target_wpid;
        }
    }
    
    @Override
    public void dragFinished(final DragSourceEvent event) {
    }
}
