/*
 * Command handler that opens the user configuration dialog on the active workbench window's shell,
 * enabled only when the server reports the current group as "superGroup".
 */
package de.tordelia.wizepanel.ide.users;

import de.tordelia.wizepanel.ide.wpserver.WPServer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

public class CallUsersDialog extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		new UsersConfigDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).open();
		return null;
	}
	
	public boolean isEnabled() {
		if (WPServer.getCurrentGroup().equals("superGroup")) {
			return true;
		}
		return false;
	}

}
