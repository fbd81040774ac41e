/*
 * Builds the wizard page that configures an EWS calendar adapter from a URL, user, password, a
 * list of calendar sources and options: day range, ignore alarm and private event summary. The
 * constructor seeds a private adapter from any existing configuration. create_content assembles
 * the fields, the inherited sources list and the options group, then fills them from the adapter.
 * Each field change runs verifyInput, which copies all values into the adapter only when every
 * check passes. The Test button on the sources list sends the current credentials and the selected
 * source to WPServer.adapter_test.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.WpPasswords;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.ExchangeEWSOnlineAdapter;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.json.JSONObject;

class ExchangeEWSOnlineWizardPage extends AdapterWizardPage
	{
	/**
	 * This adapter is what getAdapter returns. Only a complete verifyInput writes to it.
	 */
	private final ExchangeEWSOnlineAdapter adapter=new ExchangeEWSOnlineAdapter("");
	private Text URL;
	private Text user;
	private Text password;
	private Spinner range;
	private Button ignore_alarm;
	private Text private_event_summary;

	/**
	 * Create the wizard page.
	 */
	public ExchangeEWSOnlineWizardPage(AbstractAdapterConfiguration adapter)
		{
		super("ms-ews-online");
		// The 60-second interval is set before import, so imported data may replace it.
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

		// A single listener is shared by the URL, user and password fields.
		ModifyListener listener=new ModifyListener()
			{
			public void modifyText(ModifyEvent event)
				{
				verifyInput();
				}
		};
		Label lblServer=new Label(container,SWT.NONE);
		lblServer.setText("URL:");
		URL=new Text(container,SWT.BORDER|SWT.SINGLE);
		URL.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false));
		URL.addModifyListener(listener);
		URL.setToolTipText("Example: https://www.server.com/EWS/Exchange.asmx");

		Label lblUser=new Label(container,SWT.NONE);
		lblUser.setText("User:");

		user=new Text(container,SWT.BORDER|SWT.SINGLE);
		user.addModifyListener(listener);
		user.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
		{
		Label lblPassword=new Label(container,SWT.NONE);
		lblPassword.setText("Password:");

		password=new Text(container,SWT.BORDER|SWT.SINGLE|SWT.PASSWORD);
		password.addModifyListener(listener);
		password.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));

		// The sources list spans both grid columns and grows vertically. The options group spans
		// both columns at its natural height.
		create_calendars_control(container).setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));
		create_options_control(container).setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,2,1));
		}

		// These calls run only after both helper methods have built range, ignore_alarm and
		// private_event_summary, since those fields are assigned there.
		URL.setText(adapter.server());
		user.setText(adapter.user());
		password.setText(adapter.password());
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
		// create_sources_selection, inherited from the base page, builds the sources list and a
		// Test button wired to this listener.
		return create_sources_selection(container,false,"Test",new SelectionAdapter()
			{
			@Override
			public void widgetSelected(SelectionEvent event)
				{
				final int sel_index=sources.getSelectionIndex();
				// Testing needs a selected source. With none selected, the click does nothing.
				if (sel_index<0) return;
				BusyIndicator.showWhile(getShell().getDisplay(),new Runnable()
					{
					@Override
					public void run()
						{
						// The dialog type stays ERROR unless adapter_test returns without
						// throwing.
						int type=MessageDialog.ERROR;
						StringBuilder message=new StringBuilder();
						try
							{
							JSONObject test_data=new JSONObject();
							test_data.put("type","ms-ews-online");
							test_data.put("url",URL.getText());
							test_data.put("user",user.getText());
							test_data.put("password",WpPasswords.encrypt(password.getText()));
							// The day count comes from the adapter, which holds the range from the
							// last complete validation, not necessarily the spinner's current
							// value.
							test_data.put("days",adapter.range().getDays());
							// Only the selected folder is tested, not the whole list.
							test_data.put("folder",sources.getItem(sel_index));
							message.append(WPServer.adapter_test(test_data));
							type=MessageDialog.INFORMATION;
							}
						catch (Exception e)
							{
							message.append(e.getMessage());
							}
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
		// The spinner limits the range to 1 through 365 days in steps of 1.
		range=new Spinner(option_container,SWT.BORDER);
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
		// The checkbox spans both columns of the group, so the summary label starts a new row.
		ignore_alarm.setLayoutData(new GridData(SWT.NONE,SWT.NONE,false,false,2,1));
		Label lblPrivateEventSummary=new Label(option_container,SWT.NONE);
		lblPrivateEventSummary.setText("Private event summary:");

		private_event_summary=new Text(option_container,SWT.BORDER);
		private_event_summary.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
		// As on the other fields, only key releases trigger validation here, not setText.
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
		if (error.notSet() && URL.getText().isEmpty()) error.setError("URL must be specified.");
		// Unlike the e-mail page, a bare IP address is not accepted here, because only the URL
		// check is applied.
		if (error.notSet() && !Utils.validateUrlAddress(URL.getText())) error.setError(
			"Invalid URL format.");
		if (error.notSet() && user.getText().isEmpty()) error.setError("User must be specified.");
		if (error.notSet() && password.getText().isEmpty()) error.setError("Password must be specified.");
		// The list only has to contain at least one entry, and none needs to be selected.
		if (error.notSet() && sources.getItemCount()==0) error.setError("There must be at least one source.");
		setPageComplete(error);
		if (isPageComplete())
			{
			adapter.setServer(URL.getText());
			adapter.setUser(user.getText());
			adapter.setPassword(password.getText());
			// The adapter receives every entry in the sources list, not just the selected one.
			adapter.setCalendars(sources.getItems());
			adapter.setRangeDays(range.getSelection());
			adapter.setIgnoreAlarm(ignore_alarm.getSelection());
			adapter.setPrivateEventSummary(private_event_summary.getText());
			}
		}
	}
