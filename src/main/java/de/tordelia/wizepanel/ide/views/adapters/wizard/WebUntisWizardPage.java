/*
 * Builds a wizard page for a WebUntis adapter, covering server URL, school, user, password, time
 * zone, a list of sources, a day range and an alarm lead time. The constructor seeds a
 * WebUntisAdapter from an existing configuration, and create_content builds the fields and then
 * copies the adapter's values into them. Each edit runs verifyInput, which checks the fields in a
 * fixed order. Once the page is complete, it copies all of them back into the adapter that
 * getAdapter returns. The Test button sends the current, unsaved field values for the selected
 * source to WPServer.adapter_test and shows the reply in a dialog.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.WpPasswords;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.WebUntisAdapter;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.util.TimeZone;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.json.JSONObject;

class WebUntisWizardPage extends AdapterWizardPage {

	/**
	 * The only place the edited settings live; it is updated only when verifyInput finds no error.
	 */
	private final WebUntisAdapter adapter = new WebUntisAdapter("");

	private Text URL;
	private Text school;
	private Text user;
	private Text password;
	private Combo timezone;
	private Spinner range;
	private Spinner alarm;

	public WebUntisWizardPage(AbstractAdapterConfiguration configuration) {
		super("webuntis");
		adapter.setIntervalSecs(60);
		if(configuration != null) adapter.importRawData(configuration.getData());
		setPageComplete(false);
	}

	@Override
	public Control create_content(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);
		result.setLayout(new GridLayout(2, false));
		result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// One listener is shared by the four text fields, so any keystroke revalidates the page.
		ModifyListener lst = new ModifyListener() {
			@Override public void modifyText(ModifyEvent e) { verifyInput(); }
		};

		new Label(result, SWT.NONE).setText("URL:");
		URL = new Text(result, SWT.BORDER | SWT.SINGLE);
		URL.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		URL.addModifyListener(lst);
		URL.setToolTipText("Example: https://<SERVER>/WebUntis/jsonrpc.do");

		new Label(result, SWT.NONE).setText("School:");
		school = new Text(result, SWT.BORDER | SWT.SINGLE);
		school.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		school.addModifyListener(lst);
		school.setToolTipText("Example: PG5dcb2cc0-31bd-41ec-97ce-e4e6be13a43a");

		new Label(result, SWT.NONE).setText("User:");
		user = new Text(result, SWT.BORDER | SWT.SINGLE);
		user.addModifyListener(lst);
		user.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		new Label(result, SWT.NONE).setText("Password:");
		password = new Text(result, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		password.addModifyListener(lst);
		password.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		new Label(result, SWT.NONE).setText("Timezone:");
		timezone = new Combo(result, SWT.READ_ONLY | SWT.BORDER);
		// The empty first entry stands for an unset time zone; the entries after it are every ID
		// that Java's TimeZone reports.
		timezone.add("");
		for(String tz : TimeZone.getAvailableIDs()) timezone.add(tz);
		timezone.setText(adapter.timezone());
		timezone.addModifyListener(new ModifyListener() {
			@Override public void modifyText(ModifyEvent e) { verifyInput(); }
		});

		// Creates the inherited sources list with a Test button; verifyInput requires this list to
		// hold at least one item.
		Composite srcContainer = create_calendars_control(result);
		srcContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Composite optionsContainer = create_options_control(result);
		optionsContainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		// Values are loaded only after all widgets exist, because range and alarm are created
		// inside create_options_control.
		URL.setText(adapter.server());
		school.setText(adapter.school());
		user.setText(adapter.user());
		password.setText(adapter.password());
		range.setSelection(adapter.range().getDays());
		alarm.setSelection(adapter.alarm());

		return result;
	}

	@Override
	public AbstractAdapterConfiguration getAdapter() { return adapter; }

	private Composite create_calendars_control(Composite parent) {
		Composite result = create_sources_selection(parent, false, "Test", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A negative index means no source is selected, so the test does nothing.
				int sel_index = sources.getSelectionIndex();
				if(sel_index < 0) return;

				// BusyIndicator runs the test on the UI thread under a busy cursor, so the dialog
				// opens only after adapter_test returns.
				BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
					@Override
					public void run() {
						StringBuilder msg = new StringBuilder();
						int type = SWT.ICON_INFORMATION;
						try {
							// The request uses the widgets' current text rather than the saved
							// adapter, so unsaved edits can be tested; only the day count comes
							// from the adapter. The password goes through WpPasswords.encrypt
							// before it is sent.
							JSONObject src = new JSONObject();
							src.put("type", "webuntis");
							src.put("server", URL.getText());
							src.put("school", school.getText());
							src.put("user", user.getText());
							src.put("password", WpPasswords.encrypt(password.getText()));
							src.put("room", sources.getItem(sel_index));
							src.put("days", adapter.range().getDays());
							src.put("timezone", timezone.getText());
							msg.append(WPServer.adapter_test(src));
						}
						catch (Exception ex) { msg.append(ex.getMessage()); type = SWT.ICON_ERROR; }
						// When an exception was thrown, its message is shown instead, with the
						// error icon.
						MessageDialog.open(type, getShell(), "Test Connection", msg.toString(), SWT.NONE);
					}
				});
			}
		});
		return result;
	}

	private Composite create_options_control(Composite parent) {
		Group result = new Group(parent, SWT.NONE);
		result.setText("Options:");
		result.setLayout(new GridLayout(2, false));

		new Label(result, SWT.NONE).setText("Range (days):");
		range = new Spinner(result, SWT.BORDER);
		range.setMinimum(1);
		range.setIncrement(1);
		range.setMaximum(365);
		range.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) { verifyInput(); }
		});

		new Label(result, SWT.NONE).setText("Alarm (minutes):");
		alarm = new Spinner(result, SWT.BORDER);
		// Allows 0 to 1440, which is up to one day in minutes.
		alarm.setMinimum(0);
		alarm.setIncrement(1);
		alarm.setMaximum(24*60);
		alarm.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) { verifyInput(); }
		});

		return result;
	}

	@Override
	protected void verifyInput() {
		if(!gui_created) return;

		WizardError e = new WizardError();

		// Each check runs only while no error is set, so the first failure decides the message.
		// With an empty URL and an empty user, the page reports "URL must be specified.". The
		// format check comes after the school check, so an empty school is reported before a
		// malformed URL.
		if (e.notSet() && URL.getText().isEmpty()) e.setError("URL must be specified.");
		if (e.notSet() && school.getText().isEmpty()) e.setError("School must be specified.");
		if (e.notSet() && !Utils.validateUrlAddress(URL.getText())) e.setError("Invalid URL format.");
		if (e.notSet() && user.getText().isEmpty()) e.setError("User must be specified.");
		if (e.notSet() && password.getText().isEmpty()) e.setError("Password must be specified.");
		if (e.notSet() && sources.getItemCount() == 0) e.setError("There must be at least one source.");

		setPageComplete(e);

		// All fields are written together and only on a complete page, so no field is stored while
		// any check fails.
		if (isPageComplete()) {
			adapter.setServer(URL.getText());
			adapter.setSchool(school.getText());
			adapter.setUser(user.getText());
			adapter.setPassword(password.getText());
			adapter.setRooms(sources.getItems());
			adapter.setRangeDays(range.getSelection());
			adapter.setAlarm(alarm.getSelection());
			adapter.setTimezone(timezone.getText());
		}
	}
}
