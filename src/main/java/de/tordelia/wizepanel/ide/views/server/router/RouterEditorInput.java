/*
 * Wraps one router as editor input, named by the router's formatted id and shown with a router
 * image. Two inputs are equal only when they hold the very same router object, so the workbench
 * can find an editor already open for that router instead of opening another.
 */
package de.tordelia.wizepanel.ide.views.server.router;

import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class RouterEditorInput implements IEditorInput {

	private final UpiRouterItem router;

	public RouterEditorInput(UpiRouterItem router) {
		this.router = router;
	}

	public UpiRouterItem getRouter() {
		return router;
	}

	@Override
	public Object getAdapter(Class adapter) {
	    return null;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return Utils.getAppImage("router.png"); //$NON-NLS-1$
	}

	@Override
	public String getName() {
		return router.getFormattedId();
	}

	@Override
	public IPersistableElement getPersistable() {
		// Returning null means the editor is not restored in a later session.
		return null;
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RouterEditorInput other = (RouterEditorInput) obj;
		// This is a reference comparison, matched by identityHashCode in hashCode, so two distinct
		// router objects with equal ids count as different inputs.
		if (router == other.router)
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(router);
	}
}
