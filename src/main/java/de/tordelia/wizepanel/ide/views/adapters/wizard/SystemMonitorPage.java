/*
 * Builds the wizard page for a system-monitor adapter that sends email reports over SMTP. It
 * covers the server, SSL, user, password and recipients, the hour of the daily report, and whether
 * warnings are included and errors are reported at once. The constructor sets a 60-second
 * interval, imports existing data and leaves the page incomplete. create_content builds both
 * groups and then loads every widget from the adapter. verifyInput checks the required fields in
 * order and, only when the page is complete, stores the values and enables the test button. That
 * button sends the current fields to the server test call and shows the answer in a dialog.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.WpPasswords;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.SystemMonitorAdapter;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.util.LinkedList;
import java.util.List;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.json.JSONArray;
import org.json.JSONObject;

class SystemMonitorPage extends AdapterWizardPage {

    /**
     * The adapter this page owns. It supplies the widget values in create_content and receives
     * them back from verifyInput.
     */
    private final SystemMonitorAdapter adapter = new SystemMonitorAdapter("");
    private Text SMTP;
    private Text user;
    private Text password;
    private Text to;
    private Button use_ssl;
    private Combo daily_report;
    private Button include_warnings;
    private Button report_errors_immediately;
    private Button test;

    /**
     * Create the wizard page.
     */
    public SystemMonitorPage(AbstractAdapterConfiguration a) {
        super("system-monitor");

        adapter.setIntervalSecs(60);
        if (a != null) {
            adapter.importRawData(a.getData());
        }
        // The page starts incomplete even when data was imported, and it becomes complete only
        // after verifyInput passes.
        setPageComplete(false);
    }

    @Override
    public AbstractAdapterConfiguration getAdapter() {
        return adapter;
    }

    @Override
    public Control create_content(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        Composite smtp = create_smtp(container);
        smtp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        Composite options = create_options(container);
        options.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // Values are loaded only after both groups are built, because they fill widgets from each
        // group.
        SMTP.setText(adapter.server());
        user.setText(adapter.user());
        password.setText(adapter.password());
        // Recipients are joined with commas, the same separator getRecipients splits on.
        to.setText(WpUtils.implode(",", adapter.to()));
        use_ssl.setSelection(adapter.useSSL());
        // The summary time is used as a combo index, and index i is the entry for hour i, so 7
        // selects "07:00". verifyInput writes the index back with getSelectionIndex.
        daily_report.select(adapter.summaryTime());
        include_warnings.setSelection(adapter.includeWarnings());
        report_errors_immediately.setSelection(adapter.reportErrorsImmediately());

        return container;
    }

    private Composite create_options(Composite parent) {
        // SWT.NULL has the value 0, the same as SWT.NONE.
        Group container = new Group(parent, SWT.NULL);
        {
            container.setLayout(new GridLayout(2, false));
            container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

            new Label(container, SWT.NONE).setText("Daily report:");
            daily_report = new Combo(container, SWT.READ_ONLY | SWT.BORDER);
            {
                // Adds 24 entries from "00:00" to "23:00", so each index equals its hour.
                for (int i = 0; i < 24; i++) {
                    daily_report.add(String.format("%02d:00", i));
                }
                daily_report.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        verifyInput();
                    }
                });
            }
            // Empty labels fill the first column, so each checkbox sits in the second.
            new Label(container, SWT.NULL);
            // These checkboxes trigger verifyInput when their selection changes.
            include_warnings = new Button(container, SWT.CHECK);
            {
                include_warnings.setText("Include warnings");
                include_warnings.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        verifyInput();
                    }
                });
            }
            new Label(container, SWT.NULL);
            report_errors_immediately = new Button(container, SWT.CHECK);
            {
                report_errors_immediately.setText("Report error immediately");
                report_errors_immediately.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        verifyInput();
                    }
                });
            }
        }

        return container;
    }

    private Composite create_smtp(Composite parent) {
        Group container = new Group(parent, SWT.NULL);
        {
            // Three columns: a label, a field, and either the SSL checkbox or the field's span
            // over the last two cells.
            container.setLayout(new GridLayout(3, false));
            container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            container.setText("SMTP");
            new Label(container, SWT.NONE).setText("Address:");
            SMTP = new Text(container, SWT.SINGLE | SWT.BORDER);
            {
                SMTP.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
                SMTP.addModifyListener(new ModifyListener() {

                    @Override
                    public void modifyText(ModifyEvent e) {
                        verifyInput();
                    }
                });
            }
            use_ssl = new Button(container, SWT.CHECK);
            {
                use_ssl.setText("Use SSL");
                use_ssl.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        verifyInput();
                    }
                });
            }
            new Label(container, SWT.NONE).setText("User:");
            user = new Text(container, SWT.SINGLE | SWT.BORDER);
            {
                user.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
                user.addModifyListener(new ModifyListener() {

                    @Override
                    public void modifyText(ModifyEvent e) {
                        verifyInput();
                    }
                });
            }
            // Replaces the layout data set just above, so the user field spans the last two
            // columns.
            user.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
            {
                new Label(container, SWT.NONE).setText("Password:");
                password = new Text(container, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
                {
                    password.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
                    password.addModifyListener(new ModifyListener() {

                        @Override
                        public void modifyText(ModifyEvent e) {
                            verifyInput();
                        }
                    });
                }
                // As with the user field, the password field ends up spanning the last two
                // columns.
                password.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
            }
            new Label(container, SWT.NONE).setText("Recipient(s) (comma separated):");
            to = new Text(container, SWT.BORDER);
            {
                to.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
                // Recipients are validated on every text modification.
                to.addModifyListener(new ModifyListener() {

                    @Override
                    public void modifyText(ModifyEvent e) {
                        verifyInput();
                    }
                });
            }
            // The recipients field likewise ends up spanning two columns.
            to.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
            new Label(container, SWT.NONE);
            test = new Button(container, SWT.PUSH);
            {
                test.setText("Send test email");
                // The button stays disabled until a verifyInput pass succeeds.
                test.setEnabled(false);
                test.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        // Runs the request on the UI thread and shows a busy cursor until the
                        // server call and the result dialog return.
                        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("type", "system-monitor");
                                    data.put("smtp", SMTP.getText());
                                    data.put("from", user.getText());
                                    // Only the password is encrypted with WpPasswords before
                                    // sending. The recipients go as a JSON array built by
                                    // getRecipients.
                                    data.put("password", WpPasswords.encrypt(password.getText()));
                                    data.put("to", new JSONArray(getRecipients()));
                                    data.put("use_ssl", use_ssl.getSelection());
                                    // Shows the string returned by the server test as information.
                                    // Any exception's message is shown as an error dialog instead.
                                    MessageDialog.open(MessageDialog.INFORMATION, getShell(), "Result", WPServer.adapter_test(data), SWT.NONE);

                                } catch (Exception ex) {
                                    MessageDialog.open(MessageDialog.ERROR, getShell(), "Result", ex.getMessage(), SWT.NONE);
                                }
                            }
                        });
                    }
                });
            }
        }
        return container;
    }
    @Override
    protected void verifyInput() {
        if (!gui_created) {
            return; // Modify events should only be noticed when GUI was created.
        }
        // Disabled first and re-enabled only at the end of a passing check, so any failing edit
        // disables the test button at once.
        test.setEnabled(false);

        WizardError error = new WizardError();
        {
            // Checks run in order, and each runs only if no earlier one failed: address, user,
            // password, then recipients. The first missing field is the one reported.
            if (error.notSet() && SMTP.getText().isEmpty()) {
                error.setError("URL must be specified.");
            }
            if (error.notSet()) {
            }
            if (error.notSet() && user.getText().isEmpty()) {
                error.setError("User must be specified.");
            }
            if (error.notSet() && password.getText().isEmpty()) {
                error.setError("Password must be specified.");
            }
            if (error.notSet()) {
                List<String> recipients = getRecipients();
                // The recipients are stored whenever the earlier checks pass, before the emptiness
                // check and before the page is marked complete.
                adapter.setTo(recipients);
                if (recipients.size() == 0) {
                    error.setError("Recipient cannot be empty.");
                }
            }

        }
        setPageComplete(error);

        if (isPageComplete()) {
            adapter.setServer(SMTP.getText());
            adapter.setUser(user.getText());
            adapter.setPassword(password.getText());
            adapter.useSSL(use_ssl.getSelection());
            // Stores the combo index, which equals the report hour.
            adapter.setSummaryTime(daily_report.getSelectionIndex());
            adapter.includeWarnings(include_warnings.getSelection());
            adapter.reportErrorsImmediately(report_errors_immediately.getSelection());
            test.setEnabled(true);
        }
    }

    /**
     * Splits the recipients text on commas, trims each part and drops empty parts. For example,
     * "a, ,b," gives a and b. An empty field gives an empty list.
     */
    private List<String> getRecipients() {
        List<String> recipients = new LinkedList<>();
        String s = to.getText();
        for (String item : s.split(",")) {
            item = item.trim();
            if (!item.isEmpty()) {
                recipients.add(item);
            }
        }
        return recipients;
    }
}
