/*
 * Sets up the main studio window before it opens: its action bars come from
 * WpIdeApplicationActionBarAdvisor, and it opens 1280 by 800 with the title "WizePanel".
 */
package de.tordelia.wizepanel.ide.base;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Configures the workbench window: the {@link WpIdeApplicationActionBarAdvisor} with its menus, cool bar
 * and status line.
 */
public class WpIdeApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor
{
	public WpIdeApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer)
	{
		super(configurer);
	}

	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer)
	{
		return new WpIdeApplicationActionBarAdvisor(configurer);
	}

	@Override
	public void preWindowOpen()
	{
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(new Point(1280, 800));
		// Without these two calls the cool bar and the status line the action bar advisor fills
		// would stay hidden.
		configurer.setShowCoolBar(true);
		configurer.setShowStatusLine(true);
		configurer.setTitle("WizePanel");
	}
}
