/*
 * Wizard page for the "google-calendar" adapter. It edits URL, text encoding, location separator,
 * day range, default alarm and a source list, and offers a Test button that sends the URL to the
 * server. The constructor copies an existing configuration into a private adapter and keeps its
 * format object in m_fmt. create_content builds and fills the widgets, and every change runs
 * verifyInput. Once the URL is valid, verifyInput writes all values back into the adapter and the
 * format and enables Test. The source list is refilled with "EVENTS" whenever it has no item.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.WpPasswords;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.GoogleCalendarAdapter;
import de.tordelia.wizepanel.core.adapters.types.GoogleCalendarAdapterFormat;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.json.JSONObject;

class GoogleCalendarPage extends AdapterWizardPage
{
	// ---------------------------------------------------------------------------------------------

	private final GoogleCalendarAdapter adapter = new GoogleCalendarAdapter("");
	/**
	 * Format object taken from the adapter after import; verifyInput edits its separator and
	 * stores it back with setFormat.
	 */
	private final GoogleCalendarAdapterFormat m_fmt;
	private       Text     			URL;
	/**
	 * Enabled only while verifyInput finds the page complete.
	 */
	private 	  Button	  		test;
	private		  Spinner			range;
	private 	  Spinner			default_alarm;
	private 	  Text				m_separator;
	private		  Combo				m_encoding;

	// ---------------------------------------------------------------------------------------------

	public GoogleCalendarPage(AbstractAdapterConfiguration adapter)
	{
		super("google-calendar");

		// Default poll interval: 60 * 5 = 300 seconds.
		this.adapter.setIntervalSecs(60 * 5);
		if (adapter != null)
		{
			this.adapter.importRawData(adapter.getData());
		}
		// Read after the import, so the format reflects the imported data rather than the empty
		// adapter's.
		this.m_fmt = this.adapter.getFormat();

		setPageComplete(false);
	}

	// ---------------------------------------------------------------------------------------------

	public Control create_content(Composite parent)
	{
		Composite client = new Composite(parent, SWT.NONE);
		// Single column: the settings block on top, the source list below.
		client.setLayout(new GridLayout(1, false));

		Composite bs = new Composite(client, SWT.NONE);
		bs.setLayout(new GridLayout(2, false));

		new Label(bs, SWT.NONE).setText("URL:");
		this.URL = new Text(bs, SWT.SINGLE | SWT.BORDER);
		this.URL.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		this.URL.addModifyListener(new ModifyListener() {
			@Override	public void modifyText(ModifyEvent e) 	{ verifyInput(); }
		});

		new Label(bs, SWT.NONE).setText("Encoding:");
		this.m_encoding = new Combo(bs, SWT.READ_ONLY | SWT.BORDER);
		// An empty first entry, then every charset name the JVM offers. The combo is read-only, so
		// its text is either empty or one of those names.
		this.m_encoding.add("");
		for (String charset : Charset.availableCharsets().keySet())
		{
			this.m_encoding.add(charset);
		}
		this.m_encoding.addModifyListener(new ModifyListener() {
			@Override	public void modifyText(ModifyEvent e) 	{ verifyInput(); }
		});

		// create_text adds its own label and modify listener.
		this.m_separator = create_text(bs, "Separator");
		this.m_separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		new Label(bs, SWT.NONE).setText("Range (days):");
		this.range = new Spinner(bs, SWT.BORDER);
		this.range.setMinimum(1);
		this.range.setIncrement(1);
		this.range.setMaximum(365);
		this.range.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent event) 	{ verifyInput(); }
		});

		new Label(bs, SWT.NONE).setText("Default alarm (minutes, 0: off):");
		this.default_alarm = new Spinner(bs, SWT.BORDER);
		// 0 to 120 minutes; 0 turns the default alarm off, as the label states.
		this.default_alarm.setMinimum(0);
		this.default_alarm.setIncrement(1);
		this.default_alarm.setMaximum(120);
		this.default_alarm.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent event) 	{ verifyInput(); }
		});

		new Label(bs, SWT.NONE);
		this.test = new Button(bs, SWT.PUSH);
		this.test.setText("Test");
		// Stays disabled until verifyInput accepts the URL.
		this.test.setEnabled(false);
		this.test.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
					public void run() {
						try
						{
							// The request carries only the type and the encrypted URL from the
							// text field. A server answer is shown as information, any exception
							// message as an error.
							JSONObject js = new JSONObject();
							js.put("type", "google-calendar");
							js.put("url", WpPasswords.encrypt(URL.getText()));
							MessageDialog.open(MessageDialog.INFORMATION, getShell(), "Result", WPServer.adapter_test(js), SWT.NONE);
						}
						catch (Exception e)
						{
							MessageDialog.open(MessageDialog.ERROR, getShell(), "Result", e.getMessage(), SWT.NONE);
						}
					}
				});
			}
		});

		// The same GridData object is set on both the settings block and the source panel.
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		bs.setLayoutData(gd);

		create_sources_selection(client, false, null, null).setLayoutData(gd);

		new Label(client, SWT.TOP).setText(" ");

		this.URL.setText(this.adapter.server());
		// A stored range of zero days is replaced by "1d" in the adapter itself before it is
		// shown, since the spinner's minimum is 1.
		if (this.adapter.range().getDays() == 0)
		{
			this.adapter.range().set("1d");
		}
		this.range.setSelection(this.adapter.range().getDays());
		this.default_alarm.setSelection(this.adapter.defaultAlarm());
		this.m_encoding.setText(this.adapter.getEncoding());
		this.m_separator.setText(this.m_fmt.getLocationSeparator());

		// A new adapter gets the default source "EVENTS".
		if (this.sources.getItemCount() < 1)
		{
			this.sources.add("EVENTS");
		}

		return client;
	}

	private Text create_text(Composite parent, String label)
	{
		Label l = new Label(parent, SWT.NONE);
		l.setText(label + ": ");
		Text edit = new Text(parent, SWT.BORDER);
		edit.addModifyListener(new ModifyListener() {
			@Override	public void modifyText(ModifyEvent e) 	{ verifyInput(); }
		});
		return edit;
	}

	@Override
	public AbstractAdapterConfiguration getAdapter() { return this.adapter; }

	// ---------------------------------------------------------------------------------------------

	@Override
	protected void verifyInput()
	{
		if (!this.gui_created)	return;
		// Test is disabled first and re-enabled only at the end when the page is complete, so any
		// failing rule leaves it off.
		this.test.setEnabled(false);

		WizardError ec = new WizardError();

		// The first failure wins: an empty URL reports "URL must be specified." and skips the
		// format check.
		if (ec.notSet() && this.URL.getText().isEmpty()) 				{ ec.setError("URL must be specified."); }
		if (ec.notSet() && !Utils.validateUrlAddress(this.URL.getText())){ ec.setError("Invalid URL format."); }
		// An empty source list is refilled with "EVENTS" instead of raising an error, so the
		// source count never blocks completion here.
		if (ec.notSet() && this.sources.getItemCount() < 1) 			{ this.sources.add("EVENTS"); }

		setPageComplete(ec);

		if (isPageComplete())
		{
			this.adapter.setServer(this.URL.getText());
			// Written back only when complete; the separator goes into m_fmt, which is then
			// assigned to the adapter again.
			this.adapter.setRooms(Arrays.asList(this.sources.getItems()));
			this.adapter.setRangeDays(this.range.getSelection());
			this.adapter.setDefaultAlarm(this.default_alarm.getSelection());
			this.m_fmt.setLocationSeparator(this.m_separator.getText());
			this.adapter.setFormat(m_fmt);
			this.adapter.setEncoding(this.m_encoding.getText());
			this.test.setEnabled(true);
		}
	}
}
