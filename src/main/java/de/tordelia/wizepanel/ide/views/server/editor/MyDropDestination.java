/*
 * Drop adapter for the dialog's router tree. It accepts a dragged WPID only when the pointer is
 * directly on a router row, then asks the dialog to move that target under that router.
 * validateDrop records the router that performDrop later uses, so performDrop relies on a prior
 * validateDrop call.
 */
package de.tordelia.wizepanel.ide.views.server.editor;

import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.TransferData;

class MyDropDestination extends ViewerDropAdapter {
    
    private final NewEditServerDialog editor;
    private UpiRouterItem destination;
    
    protected MyDropDestination(final Viewer viewer, final NewEditServerDialog editor) {
        super(viewer);
        this.editor = editor;
    }
    
    @Override
    public boolean performDrop(final Object data) {
        return editor.moveTarget((String)data, destination);
    }
    
    /**
     * Only a drop onto a router item itself counts. Positions before or after a row, non-router
     * elements and empty space are refused.
     */
    @Override
    public boolean validateDrop(final Object target, final int operation, final TransferData transferType) {
        if (target == null) return false;
        if (target instanceof UpiRouterItem) {
            final int l = determineLocation(getCurrentEvent());
            if (l != LOCATION_ON) return false;
            
            destination = (UpiRouterItem)target;
            return true;
        }
        return false;
    }
}
