/*
 * Wizard page for the "ms-ews" adapter. The constructor copies an existing configuration's raw
 * data into a private adapter. create_content builds URL, user and password fields, a source list
 * with a Test button and an options group, then fills them from that adapter. Every edit calls
 * verifyInput, which checks the fields in a fixed order and, only when the page is complete,
 * writes all field values back into the adapter that getAdapter returns. The Test button sends the
 * current field values to the server for a one-off connection test.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.WpPasswords;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.ExchangeEWSAdapter;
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

class ExchangeWSWizardPage extends AdapterWizardPage
{
	// ---------------------------------------------------------------------------------------------

	private final ExchangeEWSAdapter adapter = new ExchangeEWSAdapter("");

	/**
	 * These widgets are null until create_content runs.
	 */
	private Text URL;
	private Text user;
	private Text password;

	/**
	 * Option widgets, built by create_options_control, which create_content calls before it reads
	 * them.
	 */
	private Spinner		range;
	private Button 		ignore_alarm;
	private Text		private_event_summary;

	// ---------------------------------------------------------------------------------------------

	public ExchangeWSWizardPage(AbstractAdapterConfiguration adapter)
	{
		// Adapter type key; the Test request sends the same string as "type".
		super("ms-ews");

		// Default poll interval is 60 seconds. A null argument means a new adapter, which keeps
		// this interval and empty data.
		this.adapter.setIntervalSecs(60);
		if (adapter != null)
		{
			this.adapter.importRawData(adapter.getData());
		}

		// The page starts incomplete; only verifyInput can mark it complete.
		setPageComplete(false);
	}

	// ---------------------------------------------------------------------------------------------

	public Control create_content(Composite parent)
	{
		Composite client = new Composite(parent, SWT.NONE);
		// Two columns, one label and its input per row; the source and option panels span both
		// columns through the 2,1 GridData below.
		client.setLayout(new GridLayout(2, false));
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// One shared listener, so a text change in URL, user or password re-runs validation.
		ModifyListener ml = new ModifyListener()
		{
			@Override	public void modifyText(ModifyEvent e) 	{ verifyInput(); }
		};

		new Label(client, SWT.NONE).setText("URL:");
		this.URL = new Text(client, SWT.SINGLE | SWT.BORDER);
		this.URL.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		this.URL.addModifyListener(ml);
		this.URL.setToolTipText("Example: https://www.server.com/EWS/Exchange.asmx");

		new Label(client, SWT.NONE).setText("User:");
		this.user = new Text(client, SWT.SINGLE | SWT.BORDER);
		this.user.addModifyListener(ml);
		this.user.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		new Label(client, SWT.NONE).setText("Password:");
		this.password = new Text(client, SWT.SINGLE | SWT.PASSWORD | SWT.BORDER);
		this.password.addModifyListener(ml);
		this.password.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		create_calendars_control(client).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		create_options_control(client).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		// These setText calls fire the modify listeners, so verifyInput may run during
		// initialisation; it does nothing until gui_created is true.
		this.URL.setText(this.adapter.server());
		this.user.setText(this.adapter.user());
		this.password.setText(this.adapter.password());
		// The spinner clamps to its 1..365 bounds, so a stored range of 0 days is shown as 1.
		this.range.setSelection(this.adapter.range().getDays());
		this.ignore_alarm.setSelection(this.adapter.ignoreAlarm());
		this.private_event_summary.setText(this.adapter.privateEventSummary());

		return client;
	}
	/**
	 * Returns the working copy, which holds the values from the last time verifyInput found the
	 * page complete, or the imported data if that never happened.
	 */
	@Override
	public AbstractAdapterConfiguration getAdapter() { return adapter; }

	// ---------------------------------------------------------------------------------------------

	private Composite create_calendars_control(Composite parent)
	{
		// Source list whose extra button, labelled Test, runs a connection test against the
		// selected source.
		return create_sources_selection(parent, false, "Test", new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// With nothing selected the index is -1 and no test is run.
				final int sel_index = sources.getSelectionIndex();
				if (sel_index < 0)
				{
					return;
				}

				// Shows the busy cursor while the blocking server call runs.
				BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
				{
					public void run()
					{
						int kind = SWT.ICON_INFORMATION;
						StringBuilder sb = new StringBuilder();
						try
						{
							// The request is built from the live widget texts rather than the
							// adapter, so input not yet accepted can be tried. The password is
							// encrypted before sending. The days come from the adapter copy, which
							// changes only when verifyInput passes.
							JSONObject adapter_json = new JSONObject();
							adapter_json.put("type", "ms-ews");
							adapter_json.put("url", URL.getText());
							adapter_json.put("user", user.getText());
							adapter_json.put("password", WpPasswords.encrypt(password.getText()));
							adapter_json.put("days", adapter.range().getDays());
							adapter_json.put("folder", sources.getItem(sel_index));
							sb.append(WPServer.adapter_test(adapter_json));
						}
						catch (Exception e)
						{
							sb.append(e.getMessage());
							kind = SWT.ICON_ERROR;
						}
						MessageDialog.open(kind, getShell(), "Test Connection", sb.toString(), SWT.NONE);
					}
				});
			}
		});
	}

	private Composite create_options_control(Composite parent)
	{
		// Two-column group; the checkbox spans both columns.
		Group create = new Group(parent, SWT.NONE);
		create.setText("Options:");
		create.setLayout(new GridLayout(2, false));

		new Label(create, SWT.NONE).setText("Range (days):");
		this.range = new Spinner(create, SWT.BORDER);
		// Range limited to 1–365 days in steps of 1.
		this.range.setMinimum(1);
		this.range.setIncrement(1);
		this.range.setMaximum(365);
		this.range.addSelectionListener(new SelectionAdapter()
		{
			@Override public void widgetSelected(SelectionEvent event) 	{ verifyInput(); }
		});

		this.ignore_alarm = new Button(create, SWT.CHECK);
		this.ignore_alarm.setText("Ignore Alarm");
		this.ignore_alarm.addSelectionListener(new SelectionAdapter()
		{
			@Override public void widgetSelected(SelectionEvent event) 	{ verifyInput(); }
		});
		this.ignore_alarm.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false, 2, 1));

		new Label(create, SWT.NONE).setText("Private event summary:");
		this.private_event_summary = new Text(create, SWT.BORDER);
		this.private_event_summary.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Validation runs on key release rather than on text modification, so only keyboard input
		// triggers verifyInput here.
		this.private_event_summary.addKeyListener(new KeyAdapter()
		{
			@Override public void keyReleased(KeyEvent e) { verifyInput(); }
		});

		return create;
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	protected void verifyInput()
	{
		// Listeners can fire while widgets are being filled; this guard keeps validation off until
		// gui_created is true.
		if (!this.gui_created)	return;

		// Each check runs only while no error is set, so the first failing rule is the one
		// reported, in this order: URL, URL format, user, password, sources. For example, an empty
		// URL and an empty user report only "URL must be specified.".
		WizardError ec = new WizardError();

		if (ec.notSet() && this.URL.getText().isEmpty())
		{
			ec.setError("URL must be specified.");
		}

		if (ec.notSet()) {
			if (!Utils.validateUrlAddress(this.URL.getText()))
			{
				ec.setError("Invalid URL format.");
			}
		}

		if (ec.notSet() && this.user.getText().isEmpty())
		{
			ec.setError("User must be specified.");
		}

		if (ec.notSet() && this.password.getText().isEmpty())
		{
			ec.setError("Password must be specified.");
		}

		// An empty source list blocks completion.
		if (ec.notSet() && this.sources.getItemCount() == 0)
		{
			ec.setError("There must be at least one source.");
		}

		setPageComplete(ec);

		// The adapter is written only when every check passed; while the page is incomplete it
		// keeps its previous values.
		if (isPageComplete())
		{
			this.adapter.setServer(this.URL.getText());
			this.adapter.setUser(this.user.getText());
			this.adapter.setPassword(this.password.getText());
			this.adapter.setCalendars(this.sources.getItems());
			this.adapter.setRangeDays(this.range.getSelection());
			this.adapter.setIgnoreAlarm(this.ignore_alarm.getSelection());
			this.adapter.setPrivateEventSummary(this.private_event_summary.getText());
		}
	}
}
