/*
 * Command handler that opens an editor for the node selected in the server explorer tree. It reads
 * the first element of that view's selection, wraps a router item in a RouterEditorInput or a
 * target in a TargetEditorInput, and opens the matching editor on the active page. An empty
 * selection or any other element type opens nothing, and the handler returns null in every case.
 */
package de.tordelia.wizepanel.ide.views.server;

import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.views.server.router.RouterEditorInput;
import de.tordelia.wizepanel.ide.views.server.target.TargetEditorInput;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

public class CallServerEditor extends AbstractHandler {
	public static final String ID="de.tordelia.wizepanel.ide.views.server.CallServerEditor";
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPage page = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage();
		// The explorer view must be open on the active page, because its site's selection provider
		// is the tree viewer that ServerExplorer registers and that this handler reads.
		ServerExplorer sf = (ServerExplorer)page.findView(ServerExplorer.ID);
		ISelection sel= sf.getSite().getSelectionProvider().getSelection();
		
		// Only the first element counts, which matches the single-selection tree in
		// ServerExplorer.
		if(sel != null && sel instanceof IStructuredSelection) {
			Object obj = ((IStructuredSelection)sel).getFirstElement();
			if(obj == null) {
				return null;
			}
			
			if(obj instanceof UpiRouterItem) {
				UpiRouterItem i = (UpiRouterItem)obj;
				RouterEditorInput input = new RouterEditorInput(i);
				try {
					page.openEditor(input, "de.tordelia.wizepanel.ide.views.server.router.RouterEditor");
				} catch (PartInitException e) {
					// A failed editor open is rethrown unchecked, so it leaves execute as a
					// RuntimeException and not as an ExecutionException.
					throw new RuntimeException(e);
				}
			} else if (obj instanceof Target) {
				Target t = (Target) obj;
				TargetEditorInput input = new TargetEditorInput(t);
				try {
					page.openEditor(input, "de.tordelia.wizepanel.ide.views.server.target.TargetEditor");
				} catch (PartInitException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return null;
	}
	
}
