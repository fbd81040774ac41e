package de.tordelia.wizepanel.ide.base;

import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * This workbenchadvisor configures the {@link WpIdeApplicationWorkbenchWindowAdvisor} which is responsible for the
 * workbench window. It also configures the initial perspective {@link WpIdeStationsPerspective} and initializes
 * the workbench with save and restore.
 * 
 */
public class WpIdeApplicationWorkbenchAdvisor extends WorkbenchAdvisor
{
	@Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(@SuppressWarnings("hiding") IWorkbenchWindowConfigurer configurer)
	{
        return new WpIdeApplicationWorkbenchWindowAdvisor(configurer);
    }

	@Override
    public String getInitialWindowPerspectiveId()
	{
        // Used only when no saved workbench state is restored.
        return WpIdeStationsPerspective.ID;
    }
	
    /**
     * Calls the base initialize first, then enables save and restore so the window layout and
     * perspective are kept between sessions.
     */
    public void initialize(IWorkbenchConfigurer configurer) {
        super.initialize(configurer);
		configurer.setSaveAndRestore(true);
        
        // Shut down the application's resources when the JVM exits
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// Runs on the JVM's shutdown-hook thread, not the UI thread, and only on normal
				// exit or a termination signal.
				Utils.shutdown();
			}
        });
    }
}
