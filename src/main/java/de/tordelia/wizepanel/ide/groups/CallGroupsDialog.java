/*
 * Command handler that opens GroupsConfigDialog on the active workbench window's shell and returns
 * null.
 */
package de.tordelia.wizepanel.ide.groups;

import de.tordelia.wizepanel.ide.wpserver.WPServer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

public class CallGroupsDialog extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		new GroupsConfigDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).open();
		return null;
	}
	
	@Override
	public boolean isEnabled() {
		// The command is enabled only while the server's current group is "superGroup".
		return WPServer.getCurrentGroup().equals("superGroup");
	}

}
