/*
 * Creates the display, asks for a login and then runs the workbench until it closes. The display
 * is disposed whichever way start ends.
 */
package de.tordelia.wizepanel.ide.base;

import de.tordelia.wizepanel.ide.wpserver.LoginDialog;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The studio's start: logs in to the server through the {@link LoginDialog} (cancel ends the program),
 * then runs the workbench with {@link WpIdeApplicationWorkbenchAdvisor}.
 */
public class WpIdeApplication implements IApplication
{
	@Override
	public Object start(IApplicationContext context) throws Exception
	{
		Display display = PlatformUI.createDisplay();
		try
		{
			if (new LoginDialog(null).open() != Window.OK)
			{
				// Cancelling leaves before the workbench is created; the finally block still
				// disposes the display.
				return IApplication.EXIT_OK;
			}
			int rc = PlatformUI.createAndRunWorkbench(display, new WpIdeApplicationWorkbenchAdvisor());
			// A restart request from the workbench becomes EXIT_RESTART; any other code ends
			// normally.
			return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		}
		finally
		{
			display.dispose();
		}
	}

	@Override
	public void stop()
	{
		// Called before the workbench runs, stop does nothing.
		if (!PlatformUI.isWorkbenchRunning())
		{
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		// close must run on the UI thread, and only while the display still exists.
		workbench.getDisplay().syncExec(() -> {
			if (!workbench.getDisplay().isDisposed())
			{
				workbench.close();
			}
		});
	}
}
