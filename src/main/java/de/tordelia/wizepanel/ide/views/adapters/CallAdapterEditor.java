/*
 * Opens the editor for the adapter configuration selected in the adapter explorer view. The
 * handler finds that view on the active page and reads its structured selection. It wraps the
 * first selected element in an AdapterEditorInput and asks the page to open the adapter editor
 * with it. Nothing is opened when the selection is empty or not structured.
 */
package de.tordelia.wizepanel.ide.views.adapters;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Öffnet den Editor für einen Adapter.
 *
 *
 */
public class CallAdapterEditor extends AbstractHandler {
    
    public static final String ID = "de.tordelia.wizepanel.ide.views.adapters.CallAdapterEditor";
    
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        IWorkbenchPage page = HandlerUtil.getActiveWorkbenchWindow(event).
                getActivePage();
        
        IViewPart part = page.findView("de.tordelia.wizepanel.ide.views.adapters.AdapterExplorer");
        // The view part is cast to AdapterExplorer to reach its site's selection provider.
        ISelectionProvider isp = ((AdapterExplorer) part).getSite().getSelectionProvider();
        ISelection selection = isp.getSelection();
        if (selection != null && selection instanceof IStructuredSelection) {
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            Object element = structuredSelection.getFirstElement();
            if (element != null) {
                // Only the first element counts in a multi-selection, and it is cast directly to
                // an adapter configuration.
                AbstractAdapterConfiguration adapter = (AbstractAdapterConfiguration) element;
                
                AdapterEditorInput input = new AdapterEditorInput(adapter);
                
                try {
                    page.openEditor(input, "de.tordelia.wizepanel.ide.views.adapters.AdapterEditor");
                } catch (PartInitException e) {
                    // The checked PartInitException is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        }
        // The handler yields no result value.
        return null;
    }
}
