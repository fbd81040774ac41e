/*
 * Builds the wizard page that configures a Graph calendar adapter from a client id, client secret
 * and tenant id, plus calendar sources and options. A private adapter is seeded in the constructor
 * from any existing configuration. create_content builds the widgets and then loads their values
 * from that adapter. Field changes call verifyInput, which checks the values in a fixed order and
 * copies them into the adapter only when all checks pass. The Test button on the sources list
 * posts the credentials and the selected calendar to WPServer.adapter_test.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.WpPasswords;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.ExchangeGraphAdapter;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.json.JSONObject;

class ExchangeGraphWizardPage extends AdapterWizardPage
	{
	/**
	 * This adapter is returned by getAdapter and updated only by a complete verifyInput.
	 */
	private final ExchangeGraphAdapter adapter=new ExchangeGraphAdapter("");
	private Text clientId;
	private Text clientSecret;
	private Text tenantId;
	private Spinner range;
	private Button ignore_alarm;
	private Text private_event_summary;

	/**
	 * Create the wizard page.
	 */
	public ExchangeGraphWizardPage(AbstractAdapterConfiguration adapter)
		{
		super("ms-exchange-graph");
		// The interval is set to 60 seconds first, and importRawData may then override it.
		this.adapter.setIntervalSecs(60);
		if (adapter!=null) this.adapter.importRawData(adapter.getData());
		setPageComplete(false);
		}

	@Override
	public Control create_content(Composite parent)
		{
		final Composite container=new Composite(parent,SWT.NONE);
		container.setLayout(new GridLayout(2,false));
		container.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));

		// The client id, secret and tenant id fields all share this one modify listener.
		ModifyListener listener=new ModifyListener()
			{
			public void modifyText(ModifyEvent event)
				{
				verifyInput();
				}
			};
		Label lblServer=new Label(container,SWT.NONE);
		lblServer.setText("Client-Id:");
		clientId=new Text(container,SWT.BORDER|SWT.SINGLE);
		clientId.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false));
		clientId.addModifyListener(listener);
		clientId.setToolTipText("Example: afmey3ej-1fgk-ltbn-icji-rd2q90r3tk1x");

		Label lblUser=new Label(container,SWT.NONE);
		lblUser.setText("Client-Secret:");

		// The secret field masks its input. The adapter stores the secret through its password
		// property, which is why it is loaded from password() below.
		clientSecret=new Text(container,SWT.BORDER|SWT.SINGLE|SWT.PASSWORD);
		clientSecret.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
		clientSecret.addModifyListener(listener);
		{
		Label lblPassword=new Label(container,SWT.NONE);
		lblPassword.setText("Tenant-Id:");

		tenantId=new Text(container,SWT.BORDER|SWT.SINGLE);
		tenantId.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
		tenantId.addModifyListener(listener);
		tenantId.setToolTipText("Example: b54nj8cg-7931-v9sd-gjww-du0bd8kokmbs");

		create_calendars_control(container).setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));
		create_options_control(container).setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,2,1));
		}

		// Each setText fires the shared modify listener, and verifyInput returns at once while
		// gui_created is false.
		clientId.setText(adapter.clientId());
		clientSecret.setText(adapter.password());
		tenantId.setText(adapter.tenantId());
		range.setSelection(adapter.range().getDays());
		ignore_alarm.setSelection(adapter.ignoreAlarm());
		private_event_summary.setText(adapter.privateEventSummary());
		return container;
		}

	@Override
	public AbstractAdapterConfiguration getAdapter()
		{
		return adapter;
		}

	private Composite create_calendars_control(Composite container)
		{
		return create_sources_selection(container,false,"Test",new SelectionAdapter()
			{
			@Override
			public void widgetSelected(SelectionEvent event)
				{
				final int sel_index=sources.getSelectionIndex();
				// With no calendar selected, the Test click is ignored.
				if (sel_index<0) return;
				BusyIndicator.showWhile(getShell().getDisplay(),new Runnable()
					{
					@Override
					public void run()
						{
						int type=MessageDialog.ERROR;
						StringBuilder message=new StringBuilder();
						try
							{
							JSONObject test_data=new JSONObject();
							test_data.put("type","ms-exchange-graph");
							test_data.put("clientId",clientId.getText());
							test_data.put("tenantId",tenantId.getText());
							// Only the secret is encrypted, while both ids travel as plain text.
							test_data.put("clientSecret",WpPasswords.encrypt(clientSecret.getText()));
							// The range comes from the adapter's last validated state rather than
							// from the spinner.
							test_data.put("days",adapter.range().getDays());
							// The selected entry is sent under the key "calendar", not "folder" as
							// on the EWS page.
							test_data.put("calendar",sources.getItem(sel_index));
							message.append(WPServer.adapter_test(test_data));
							type=MessageDialog.INFORMATION;
							}
						catch (Exception e)
							{
							message.append(e.getMessage());
							}
						// The dialog shows the server's reply as information on success, and
						// otherwise the exception's message as an error.
						MessageDialog.open(type,getShell(),"Test Connection",message.toString(),SWT.NONE);
						}
					});
				}
			});
		}

	private Composite create_options_control(Composite container)
		{
		Group option_container=new Group(container,SWT.NONE);
		option_container.setText("Options:");
		option_container.setLayout(new GridLayout(2,false));
		Label range_label=new Label(option_container,SWT.NONE);
		range_label.setText("Range (days):");
		range=new Spinner(option_container,SWT.BORDER);
		// The spinner accepts 1 to 365 days in steps of 1.
		range.setMinimum(1);
		range.setIncrement(1);
		range.setMaximum(365);
		range.addSelectionListener(new SelectionAdapter()
			{
			@Override
			public void widgetSelected(SelectionEvent event)
				{
				verifyInput();
				}
			});
		ignore_alarm=new Button(option_container,SWT.CHECK);
		ignore_alarm.setText("Ignore Alarm");
		ignore_alarm.addSelectionListener(new SelectionAdapter()
			{
			@Override
			public void widgetSelected(SelectionEvent event)
				{
				verifyInput();
				}
			});
		ignore_alarm.setLayoutData(new GridData(SWT.NONE,SWT.NONE,false,false,2,1));
		Label lblPrivateEventSummary=new Label(option_container,SWT.NONE);
		lblPrivateEventSummary.setText("Private event summary:");

		private_event_summary=new Text(option_container,SWT.BORDER);
		private_event_summary.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
		// Typing here re-validates the page, but the text itself is never checked.
		private_event_summary.addKeyListener(new KeyAdapter()
			{
			@Override
			public void keyReleased(KeyEvent event)
				{
				verifyInput();
				}
			});
		return option_container;
		}

	@Override
	protected void verifyInput()
		{
		if (!gui_created) return;
		WizardError error=new WizardError();
		// The first failing check wins, and the order is client id, tenant id, then secret, which
		// differs from the on-screen order.
		if (error.notSet() && clientId.getText().isEmpty()) error.setError("Client-Id must be specified.");
		// An id must be five hyphen-separated groups of letters or digits with lengths 8-4-4-4-12.
		// For example, "abcd1234-ab12-cd34-ef56-abcdef123456" passes, while a first group of 7
		// characters fails.
		if (error.notSet() && !clientId.getText().matches(
			"[a-z0-9A-Z]{8}-[a-z0-9A-Z]{4}-[a-z0-9A-Z]{4}-[a-z0-9A-Z]{4}-[a-z0-9A-Z]{12}"))
			error.setError("Invalid Client-ID format.");
		if (error.notSet() && tenantId.getText().isEmpty()) error.setError("Tenant-Id must be specified.");
		if (error.notSet() && !tenantId.getText().matches(
			"[a-z0-9A-Z]{8}-[a-z0-9A-Z]{4}-[a-z0-9A-Z]{4}-[a-z0-9A-Z]{4}-[a-z0-9A-Z]{12}"))
			error.setError("Invalid Tenant-ID format.");
		if (error.notSet() && clientSecret.getText().isEmpty()) error.setError(
			"Client-Secret must be specified.");
		// At least one source must be listed, and none needs to be selected.
		if (error.notSet() && sources.getItemCount()==0) error.setError("There must be at least one source.");
		setPageComplete(error);
		if (isPageComplete())
			{
			adapter.setClientId(clientId.getText());
			adapter.setTenantId(tenantId.getText());
			// The client secret is saved as the adapter's password, and all listed sources become
			// its calendars.
			adapter.setPassword(clientSecret.getText());
			adapter.setCalendars(sources.getItems());
			adapter.setRangeDays(range.getSelection());
			adapter.setIgnoreAlarm(ignore_alarm.getSelection());
			adapter.setPrivateEventSummary(private_event_summary.getText());
			}
		}
	}
