/*
 * Builds the wizard page that configures an e-mail adapter from a URL, user and password, plus a
 * summary text for private events. The constructor copies any existing configuration into a
 * private adapter. create_content lays out the fields and fills them from that adapter. Every edit
 * calls verifyInput, which checks the fields in a fixed order and copies them back into the
 * adapter only when the page is complete. The Test connection button stays disabled until then,
 * and sends the current field values to WPServer.adapter_test.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.WpPasswords;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.ExchangeEMailAdapter;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.json.JSONObject;

class ExchangeAAAWizardPage extends AdapterWizardPage
	{
	/**
	 * The page owns this adapter, and getAdapter hands it out. Its fields are overwritten only by
	 * a successful verifyInput, so it keeps the last complete set of values.
	 */
	private final ExchangeEMailAdapter adapter=new ExchangeEMailAdapter("");
	private Text URL;
	private Text user;
	private Text password;
	private Text private_event_summary;
	private Button test;

	/**
	 * Create the wizard page.
	 */
	public ExchangeAAAWizardPage(AbstractAdapterConfiguration adapter)
		{
		super("ms-email");
		// The polling interval is fixed at 60 seconds before import, so imported data that carries
		// its own interval can override it.
		this.adapter.setIntervalSecs(60);
		if (adapter!=null) this.adapter.importRawData(adapter.getData());
		// The page starts incomplete and only verifyInput can mark it complete.
		setPageComplete(false);
		}

	@Override
	public Control create_content(Composite parent)
		{
		final Composite container=new Composite(parent,SWT.NONE);
		container.setLayout(new GridLayout(2,false));
		container.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		Label lblServer=new Label(container,SWT.NONE);
		lblServer.setText("URL:");
		URL=new Text(container,SWT.BORDER|SWT.SINGLE);
		URL.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false));
		URL.addModifyListener(new ModifyListener()
			{
			public void modifyText(ModifyEvent event)
				{
				verifyInput();
				}
		});

		Label lblUser=new Label(container,SWT.NONE);
		lblUser.setText("User:");

		user=new Text(container,SWT.BORDER|SWT.SINGLE);
		user.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
		user.addModifyListener(new ModifyListener()
			{
			public void modifyText(ModifyEvent event)
				{
				verifyInput();
				}
		});
		Label lblPassword=new Label(container,SWT.NONE);
		lblPassword.setText("Password:");

		password=new Text(container,SWT.BORDER|SWT.SINGLE|SWT.PASSWORD);
		password.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
		password.addModifyListener(new ModifyListener()
			{
			public void modifyText(ModifyEvent event)
				{
				verifyInput();
				}
		});

		Label lblPrivateEventSummary=new Label(container,SWT.NONE);
		lblPrivateEventSummary.setText("Private event summary:");

		private_event_summary=new Text(container,SWT.BORDER);
		private_event_summary.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
		// Only keystrokes trigger validation for this field, so the setText call further down does
		// not re-run verifyInput through it.
		private_event_summary.addKeyListener(new KeyAdapter()
			{
			@Override
			public void keyReleased(KeyEvent event)
				{
				verifyInput();
				}
			});
		new Label(container,SWT.NONE);
		test=new Button(container,SWT.PUSH);
		test.setText("Test connection");
		// verifyInput switches this on only after every check passes.
		test.setEnabled(false);
		test.addSelectionListener(new SelectionAdapter()
			{
			@Override
			public void widgetSelected(SelectionEvent e)
				{
				// The request blocks the UI thread, so it runs under a busy cursor. The payload is
				// built from the live widget texts, not from the adapter.
				BusyIndicator.showWhile(getShell().getDisplay(),new Runnable()
					{
					@Override
					public void run()
						{
						try
							{
							JSONObject json=new JSONObject();
							json.put("type","ms-email");
							json.put("url",URL.getText());
							json.put("user",user.getText());
							// The password is encrypted with WpPasswords before it goes into the
							// request.
							json.put("password",WpPasswords.encrypt(password.getText()));
							// The string returned by the server test is shown as is in an
							// information dialog. Any exception instead produces an error dialog
							// with its message.
							MessageDialog.open(MessageDialog.INFORMATION,getShell(),"Result",WPServer.adapter_test(json),SWT.NONE);
							}
						catch (Exception e)
							{
							MessageDialog.open(MessageDialog.ERROR,getShell(),"Result",e.getMessage(),SWT.NONE);
							}
						}
					});
				}
			});
		// Each setText fires its field's modify listener and so calls verifyInput, which does
		// nothing while gui_created is false.
		URL.setText(adapter.server());
		user.setText(adapter.user());
		password.setText(adapter.password());
		private_event_summary.setText(adapter.privateEventSummary());
		return container;
		}

	@Override
	public AbstractAdapterConfiguration getAdapter()
		{
		return adapter;
		}

	@Override
	protected void verifyInput()
		{
		if (!gui_created) return;
		// The button is disabled first, so it stays off whenever any check below fails.
		test.setEnabled(false);
		WizardError error=new WizardError();
		// Each check runs only while no error is set, so only the first failure is reported. For
		// example, an empty URL yields "URL must be specified." and never reaches the format
		// check.
		if (error.notSet() && URL.getText().isEmpty()) error.setError("URL must be specified.");
		// A URL passes if either the URL check or the IP-address check accepts it.
		if (error.notSet() && !Utils.validateUrlAddress(URL.getText())
			&& !Utils.validateIpAddress(URL.getText())) error.setError("Invalid URL format.");
		if (error.notSet() && user.getText().isEmpty()) error.setError("User must be specified.");
		if (error.notSet() && password.getText().isEmpty()) error.setError("Password must be specified.");
		// The summary field is not validated and may be empty.
		setPageComplete(error);
		if (isPageComplete())
			{
			adapter.setServer(URL.getText());
			adapter.setUser(user.getText());
			adapter.setPassword(password.getText());
			adapter.setPrivateEventSummary(private_event_summary.getText());
			test.setEnabled(true);
			}
		}
	}
