/*
 * Workbench action that opens the view with the given id in the window's active page. Every run
 * uses a fresh secondary id, so repeated runs open separate instances of the view rather than
 * refocusing one.
 */
package de.tordelia.wizepanel.ide.views.wpdata;

import de.tordelia.wizepanel.ide.base.WpIdeActivator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

public class OpenViewAction extends Action {
	private final IWorkbenchWindow window;
	private final String viewId;	
	/**
	 * Counter for secondary ids; the first run uses "0", the next "1", and so on.
	 */
	private int instanceNum = 0;

	public OpenViewAction(IWorkbenchWindow window, String label, String viewId) {
		this.window = window;
	    
		this.viewId = viewId;

		setText(label);
		setId("de.tordelia.wizepanel.ide.open");
		setActionDefinitionId("de.tordelia.wizepanel.ide.open");
		
		setImageDescriptor(WpIdeActivator.getImageDescriptor("/icons/sample2.gif"));
	}

	@Override
	public void run() {
		if (window != null) {
				try {
					// The post-increment happens before showView, so a failed open still uses up a
					// number.
					window.getActivePage().showView(viewId, Integer.toString(instanceNum++), IWorkbenchPage.VIEW_ACTIVATE);
				} catch (PartInitException e) {
					// A PartInitException is shown as an error dialog on the window's shell
					// instead of being thrown on.
					MessageDialog.openError(
						window.getShell(),
						"Error",
						"Error opening view:" + e.getMessage()
					);
				}
		}
	}
}
