/*
 * Command handler that opens the modal server configuration dialog on the shell of the active
 * workbench window and returns null as the handler result. The command is enabled only while the
 * current server group is "superGroup".
 */
package de.tordelia.wizepanel.ide.simple_events;

import de.tordelia.wizepanel.ide.wpserver.WPServer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

/**
 * Show the server configuration dialog
 */
public class CallDialog extends AbstractHandler {

	// ----------------------------------------------------------------------------------------------------------
	// Default execution action for the handler
	// ----------------------------------------------------------------------------------------------------------
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ServerConfigDialog dlg = new ServerConfigDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		dlg.open();
		return null;
	}

	// ----------------------------------------------------------------------------------------------------------
	// Override for the default isEnabled method
	// ----------------------------------------------------------------------------------------------------------
	public boolean isEnabled() {
		// The comparison is exact and case-sensitive, so any other group name, such as
		// "SuperGroup", disables the command.
		return WPServer.getCurrentGroup().equals("superGroup"); // Enable method only for superGroup
	}
}
