/*
 * Drop handling for the server explorer tree, where a String dropped on a target node opens the
 * send-image dialog for that target with the dropped text. validateDrop refuses template and
 * adapter transfers unless the node under the cursor is a Target, and it accepts every other
 * transfer type. performDrop then acts only on String data and reports every other payload as not
 * dropped.
 */
package de.tordelia.wizepanel.ide.views.server;

import de.tordelia.wizepanel.ide.base.targets.TargetUtils;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.views.dnd.AdapterTransfer;
import de.tordelia.wizepanel.ide.views.dnd.TemplateTransfer;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.TransferData;

public class ServerDropAdapter extends ViewerDropAdapter {

	public ServerDropAdapter(TreeViewer viewer) {
		super(viewer);
	}

	/**
	 * Nur Droppen auf existierenden Knoten unterstützen.
	 */
	@Override
	public boolean performDrop(Object data) {
		if (data instanceof String) {
			Target t = (Target)getCurrentTarget();
			
			// A drop on empty space has no current target, so the drop is refused and no dialog
			// opens.
			if(t==null) {
				return false;
			}
			
			TargetUtils.openSendImageDialog(t,(String)data);
			return true;
		}
		
		return false;
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		// The template and adapter transfers get the same rule: the node under the cursor must be
		// a Target.
		if(TemplateTransfer.getInstance().isSupportedType(transferType)) {
			if(target==null || !(target instanceof Target)) {
				return false;
			}
		} else if(AdapterTransfer.getInstance().isSupportedType(transferType)) {
			if(target==null || !(target instanceof Target)) {
				return false;
			}
		}
		
		return true;
	}

}
