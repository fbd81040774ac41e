/*
 * Shows a JFace login dialog that collects host, port, user and password, and keeps a history of
 * user@host:port strings in the plugin's dialog settings. The constructor loads that history.
 * createDialogArea fills the fields from its first entry and offers every stored host in a
 * drop-down. okPressed runs check_connection under a busy cursor. Only a successful WPServer.login
 * moves the entry to the front of the history, saves it and closes the dialog; on failure the
 * error is shown and the dialog stays open. Deleting a host from the drop-down also rewrites the
 * saved history.
 */
package de.tordelia.wizepanel.ide.wpserver;

import de.tordelia.wizepanel.ide.base.WpIdeActivator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import org.apache.logging.log4j.LogManager;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

public class LoginDialog extends TitleAreaDialog
{
	
	private Combo				ip;
	
	private Text				port;
	
	private Text				user;
	
	private Text				password;
	
	/**
	 * Entries are user@host:port, with the newest successful login first; index i matches item i
	 * of the ip combo.
	 */
	private List<String>		history							= new LinkedList<String>();
	
	/**
	 * Maps raw exception messages to the text shown in their place.
	 */
	private final Map<String, String> connection_errors = new HashMap<String, String>();
	
	@Override
	public boolean close()
	{
		// The icon is created for each dialog instance, so it is disposed with it.
		icon.dispose();
		return super.close();
	}
	
	private static final String	MY_SETTINGS						= "login-dialog";
	private static final String	MEM_ADDRESSES					= "addresses";
	
	public LoginDialog(final JFrame wrapper)
	{
		// Opens without a parent shell.
		super(null);
		
		final IDialogSettings base = WpIdeActivator.getDefault().getDialogSettings();
		IDialogSettings settings = base.getSection(MY_SETTINGS);
		
		if (settings == null) {
			settings = base.addNewSection(MY_SETTINGS);
		}
		
		final String[] entries = settings.getArray(MEM_ADDRESSES);
		
		// With nothing saved, a single default entry gives the fields values to show.
		if ((entries == null) || (entries.length == 0))
		{
			history.add("user@127.0.0.1:8182");
			return;
		}
		
		// Entries have the form user@host:port; older ones lack the user part
		for (String entry : entries)
		{
			// Entries without a port separator are skipped, and ones without a user get the
			// placeholder user, so each kept entry splits into user, host and port.
			if (!entry.contains(":")) {
				continue;
			}
			if (!entry.contains("@"))
			{
				entry = "user@" + entry;
			}
			
			history.add(entry);
		}
	}
	
	/**
	 * Loaded from the bundle as each dialog is constructed, before the constructor body runs.
	 */
	private final Image	icon = ImageDescriptor.createFromURL(FileLocator.find(FrameworkUtil.getBundle(this.getClass()),
			new Path("icons/app/app_48x48.png"), null)).createImage();
	
	@Override
	public void create()
	{
		super.create();
		
		this.getShell().setText("WizePanel-Login");
		
		setTitle("WizePanel-Login");
		
		getShell().setImage(icon);
		setTitleImage(icon);
		
		getButton(IDialogConstants.OK_ID).setText("Login");
		
		// Centres the shell on the first monitor: a 1920x1080 screen and a 400x300 shell give the
		// location 760, 390.
		final Rectangle screenSize = PlatformUI.createDisplay().getMonitors()[0].getBounds();
		final Rectangle size = getShell().getBounds();
		getShell().setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		final Composite wrapper = (Composite) super.createDialogArea(parent);
		
		final Composite container = new Composite(wrapper, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		
		final String[] base = history.get(0).split("[@:]");
		final String[] ips = new String[history.size()];
		
		for (int i = 0; i < ips.length; ++i) {
			ips[i] = history.get(i).split("[@:]")[1];
		}
		
		new Label(container, SWT.NONE).setText("IP:");
		
		ip = new Combo(container, SWT.BORDER | SWT.DROP_DOWN);
		ip.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		ip.setItems(ips);
		ip.setText(base[1]);
		
		ip.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					if (ip.getSelectionIndex() == -1) {
						return;
					}
					
					// The selection index equals the history index, so picking a host restores the
					// port saved with it; the user field is left as it is.
					port.setText(history.get(ip.getSelectionIndex()).split("[@:]")[2]);
				}
			});
		
		ip.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent e)
				{
					if (e.keyCode == SWT.DEL)
					{
						if (ip.getSelectionIndex() != -1)
						{
							// The history entry is removed before the combo item, and both
							// removals read the same selection index, which keeps the two aligned.
							history.remove(ip.getSelectionIndex());
							ip.remove(ip.getSelectionIndex());
							save_settings();
						}
					}
					
					super.keyPressed(e);
				}
			});
		
		// Tab and Shift+Tab cycle through IP, port, user and password and back again; doit is
		// cleared at the two wrap-around points so the default traversal does not move focus away
		// from the field set here.
		ip.addTraverseListener(new TraverseListener()
			{
				
				public void keyTraversed(TraverseEvent e)
				{
					if (e.keyCode == SWT.TAB) {
						if ((e.stateMask & SWT.SHIFT) != 0) {
							password.setFocus();
							e.doit = false;
						}
						else {
							port.setFocus();
						}
					}
				}
			});
		
		new Label(container, SWT.NONE).setText("Port:");
		
		port = new Text(container, SWT.BORDER | SWT.SINGLE);
		port.setText(base[2]);
		port.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		port.addTraverseListener(new TraverseListener()
			{
				public void keyTraversed(TraverseEvent e)
				{
					if (e.keyCode == SWT.TAB) {
						if ((e.stateMask & SWT.SHIFT) != 0) {
							ip.setFocus();
						}
						else {
							user.setFocus();
						}
					}
				}
			});
		
		new Label(container, SWT.NONE).setText("User:");
		
		user = new Text(container, SWT.BORDER | SWT.SINGLE);
		user.setText(base[0]);
		user.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		user.addTraverseListener(new TraverseListener()
			{
				
				public void keyTraversed(TraverseEvent e)
				{
					if (e.keyCode == SWT.TAB) {
						if ((e.stateMask & SWT.SHIFT) != 0) {
							port.setFocus();
						}
						else {
							password.setFocus();
						}
					}
					
				}
			});
		
		new Label(container, SWT.NONE).setText("Password:");
		
		password = new Text(container, SWT.BORDER | SWT.SINGLE);
		password.setText("");
		password.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		password.setEchoChar('*');
		// Focus starts on the empty password field, since the other fields are prefilled.
		password.setFocus();
		
		password.addTraverseListener(new TraverseListener()
			{
				public void keyTraversed(TraverseEvent e)
				{
					if (e.keyCode == SWT.TAB) {
						if ((e.stateMask & SWT.SHIFT) != 0) {
							user.setFocus();
						}
						else {
							ip.setFocus();
							e.doit = false;
						}
					}
					
				}
			});
		
		return wrapper;
	}
	
	private boolean check_connection()
	{
		try
		{
			// A non-numeric port throws here and ends up in the same catch as a failed login.
			WPServer.login(ip.getText(), Integer.parseInt(port.getText()), user.getText(), password.getText());
			
			final String entry = user.getText() + "@" + ip.getText() + ":" + port.getText();
			
			// Removing and then inserting at 0 moves an existing entry to the front without
			// duplicating it: after a login as c, [a, b, c] becomes [c, a, b].
			history.remove(entry);
			history.add(0, entry);
			
			save_settings();
			
			return true;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			LogManager.getLogger(LoginDialog.class).error(e.getMessage());
			
			// A known message is replaced by its mapped text; otherwise the trimmed message is
			// shown, or a fixed text when the exception has no message.
			if (connection_errors.containsKey(e.getMessage())) {
				setErrorMessage(connection_errors.get(e.getMessage()));
			}
			else {
				setErrorMessage(e.getMessage() == null ? "Should not happen." : e.getMessage().trim());
			}
			
			password.setFocus();
			
			return false;
		}
	}
	
	private void save_settings()
	{
		final IDialogSettings base = WpIdeActivator.getDefault().getDialogSettings();
		IDialogSettings settings = base.getSection(MY_SETTINGS);
		
		if (settings == null) {
			settings = base.addNewSection(MY_SETTINGS);
		}
		
		// Overwrites the saved array with the whole history in its current order.
		settings.put(MEM_ADDRESSES, history.toArray(new String[history.size()]));
	}
	
	@Override
	protected void okPressed()
	{
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
			{
				@Override
				public void run()
				{
					// The dialog closes only after a successful login; otherwise it stays open and
					// shows the error.
					if (check_connection()) {
						LoginDialog.super.okPressed();
					}
				}
			});
	}
}
