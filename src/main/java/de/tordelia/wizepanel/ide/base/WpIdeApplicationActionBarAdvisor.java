/*
 * Builds the workbench window's menus, toolbar and status line. makeActions creates the quit,
 * about and license actions, and the fill methods later place them: File holds quit, Help holds
 * about and license, and the toolbar holds about. The status line shows the first line of the
 * version file, a license state text and the user@server:port connection.
 */
package de.tordelia.wizepanel.ide.base;

import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.text.MessageFormat;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.StatusLineContributionItem;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class WpIdeApplicationActionBarAdvisor extends ActionBarAdvisor
{

    private IWorkbenchAction exitAction;
    private IWorkbenchAction aboutAction;
    private Action licenseAction;

    public WpIdeApplicationActionBarAdvisor(final IActionBarConfigurer configurer)
    {
        super(configurer);
    }

    @Override
    protected void makeActions(final IWorkbenchWindow window)
    {
        // Creates the actions and registers them.
        // Registering is needed to ensure that key bindings work.
        // Registering also provides automatic disposal of the actions when
        // the window is closed.

        this.exitAction = ActionFactory.QUIT.create(window);
        this.register(this.exitAction);

        this.aboutAction = ActionFactory.ABOUT.create(window);
        // The icon comes from the shared factory image cache in Utils.
        this.aboutAction.setImageDescriptor(Utils.getFactoryImage("small/tordelia.png"));
        this.register(this.aboutAction);

        this.licenseAction = new Action("License...")
        {
            @Override
            public void run()
            {
                // Opens the license dialog on the active workbench window's shell.
                new LicenseDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).open();
            }
        };
    }

    @Override
    protected void fillMenuBar(final IMenuManager menuBar)
    {
        final MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
        final MenuManager helpMenu = new MenuManager("&Help", IWorkbenchActionConstants.M_HELP);

        menuBar.add(fileMenu);
        // Add a group marker indicating where action set menus will appear.
        menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menuBar.add(helpMenu);

        // File
        fileMenu.add(this.exitAction);

        helpMenu.add(this.aboutAction);
        helpMenu.add(this.licenseAction);
    }

    @Override
    protected void fillCoolBar(final ICoolBarManager coolBar)
    {
        final IToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
        // The toolbar is wrapped in a coolbar item with the id "main".
        coolBar.add(new ToolBarContributionItem(toolbar, "main"));

        toolbar.add(this.aboutAction);
    }

    @Override
    protected void fillStatusLine(final IStatusLineManager status_line)
    {
        final WpFile version_info_file = new WpFile("${env_var:WIZEPANEL_HOME}/VERSION.txt");
        // Only text before the first newline is shown, so a file with "A\nB" yields "A".
        final String version = WpFileUtils.readTextFile(version_info_file.getJavaFile()).split("\\n")[0];

        final StatusLineContributionItem version_item = new StatusLineContributionItem("Version");
        version_item.setText("Version: " + version);

        final LicenseManager mgr = WPServer.getLicenseManager();
        String license_status = "";
        if (mgr.exists())
        {
            if (mgr.hasValidLicense())
            {
                // MessageFormat puts the customer name in place of {0}.
                license_status = MessageFormat.format("Licensed for {0}", mgr.license().customer());
            }
            else
            {
                if (mgr.license().isExpired())
                {
                    // An expired license shows the license's error text here, while the license
                    // dialog shows the expiry date instead.
                    license_status = "License is expired: " + mgr.license().error();
                }
                else
                {
                    license_status = "License file is invalid.";
                }
            }
        }
        else
        {
            license_status = "No license file found.";
        }

        final StatusLineContributionItem license_item = new StatusLineContributionItem("License");
        license_item.setText(license_status);

        final StatusLineContributionItem user_item = new StatusLineContributionItem("Connection");
        // Built from WPServer's static user, server and port fields as user@server:port.
        user_item.setText(WPServer._user + "@" + WPServer._server + ":" + WPServer._port);

        // Items appear in the order they are added: version, license, then connection.
        status_line.add(version_item);
        status_line.add(license_item);
        status_line.add(user_item);
    }

}
