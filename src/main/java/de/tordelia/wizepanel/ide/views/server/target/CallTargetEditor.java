/*
 * Command handler that opens a target editor for the first element selected in the server explorer
 * view. It reads the selection from that view's site selection provider, wraps the element in a
 * TargetEditorInput and asks the active page to open the editor. An empty or non-structured
 * selection opens nothing.
 */
package de.tordelia.wizepanel.ide.views.server.target;

import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.views.server.ServerExplorer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

public class CallTargetEditor extends AbstractHandler {

	public static final String ID = "de.tordelia.wizepanel.ide.views.server.target.CallTargetEditor";
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		IWorkbenchPage page = window.getActivePage();

		// Open an editor for the target selected in the server explorer
		ServerExplorer explorer = (ServerExplorer)page.findView("de.tordelia.wizepanel.ide.views.server.ServerExplorer");
		ISelection sel = explorer.getSite().getSelectionProvider().getSelection();
		if (sel != null && sel instanceof IStructuredSelection)
		{
			IStructuredSelection istruct = ((IStructuredSelection) sel);
			// The first selected element must be a Target, or this cast fails. With an empty
			// selection it is null, and the block below is skipped.
			Target target = (Target) istruct.getFirstElement();
			
			if(target != null) {
				IEditorInput input = new TargetEditorInput(target);
				try {
					page.openEditor(input, "de.tordelia.wizepanel.ide.views.server.target.TargetEditor");
				}
				catch (PartInitException e) {
					// Failures to create the editor come out of the command as unchecked
					// exceptions.
					throw new RuntimeException(e);
				}
			}
		}
		return null;
	}
}
