/*
 * Handler that opens the template editor for the item selected in the template explorer view. It
 * finds that view on the active workbench page and reads the first element of its structured
 * selection as a TemplateInfo. It then opens the editor with an input built from that template's
 * name. An empty or non-structured selection opens nothing, and a PartInitException from opening
 * the editor is rethrown unchecked.
 */
package de.tordelia.wizepanel.ide.views.templates;

import de.tordelia.wizepanel.templates.TemplateInfo;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

public class CallTemplateEditor extends AbstractHandler {
	
	public static final String ID		= "de.tordelia.wizepanel.ide.views.templates.CallTemplateEditor";
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPage page = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage();
		// The explorer's own selection provider is read, so the command acts on the explorer's
		// selection even when another part is active.
		TemplateExplorer explorer = (TemplateExplorer) page.findView("de.tordelia.wizepanel.ide.views.templates.TemplateExplorer");
		
		ISelection selection = explorer.getSite().getSelectionProvider().getSelection();
		
		if(selection != null && selection instanceof IStructuredSelection){
			Object object = ((IStructuredSelection) selection).getFirstElement();
			if(object != null) {
				TemplateInfo info = (TemplateInfo) object;
				// The editor input carries only the template name, so the editor must resolve the
				// template itself.
				TemplateEditorInput input = new TemplateEditorInput(info.getName());
				try {
					page.openEditor(input, "de.tordelia.wizepanel.ide.views.templates.TemplateEditor");
				} catch (PartInitException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		return null;
	}

}
