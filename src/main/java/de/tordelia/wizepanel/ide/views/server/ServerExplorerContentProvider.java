/*
 * Tree content for the server explorer, where the DataManager given as viewer input supplies the
 * routers as roots. Each router's targets are its children, and a target's parent is the router it
 * belongs to. Targets are leaves, and any other element has no children and no parent.
 */
package de.tordelia.wizepanel.ide.views.server;

import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ServerExplorerContentProvider implements ITreeContentProvider {
	private DataManager manager = null;
	private static final Object[] EMPTY_ARRAY = new Object[0];

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The manager is stored on every input change, so the viewer input must be a DataManager
		// or null for the cast to succeed.
		this.manager = (DataManager)newInput;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// A null input or an empty router list yields the shared empty array.
		if(manager==null || this.manager.getRouters().size()==0) {
			return  EMPTY_ARRAY;
		}
		return this.manager.getRouters().toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if(parentElement instanceof UpiRouterItem) {
			return ((UpiRouterItem)parentElement).getTargets().toArray();
		}
		return EMPTY_ARRAY;
	}

	
	/**
	 * Parent gleich Router in dem das Target eingetragen ist.
	 */
	@Override
	public Object getParent(Object element) {
		// Returning the owning router lets the viewer reveal and expand a target under its router.
		if(element instanceof Target) {
			return ((Target)element).getRouter();
		}
		
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if(element instanceof UpiRouterItem) {
			if(((UpiRouterItem)element).getTargets().size()!=0) {
				return true;
			}
			return false;
		}
		return false;
	}

}
