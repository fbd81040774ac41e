/*
 * Builds the wizard page that sets up an iCalendar adapter: a watched directory, a text encoding,
 * a location separator, a file-deletion age, a date range, a default alarm and a list of sources.
 * The constructor gives the adapter a 60-second interval and imports an existing configuration
 * when one is passed. create_content then builds the widgets from the adapter's current values.
 * Every edit calls verifyInput, which checks the directory through the server test call and then
 * the sources list. Only when the page is complete does verifyInput copy the widget values back
 * into the adapter that getAdapter returns.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.ICalendarAdapter;
import de.tordelia.wizepanel.core.adapters.types.ICalendarAdapterFormat;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.json.JSONObject;

class ICalendarWizardPage extends AdapterWizardPage {

    /**
     * The adapter this page owns. It supplies the starting widget values and is also where
     * verifyInput writes the accepted settings.
     */
    private final ICalendarAdapter adapter = new ICalendarAdapter("");
    /**
     * Taken from the adapter once, in the constructor. Its location separator fills the separator
     * field, and after a successful check it is updated and handed back through setFormat.
     */
    private final ICalendarAdapterFormat m_fmt;
    private Text watch_dir;
    private Spinner delete_after_days;
    private Spinner range;
    private Spinner default_alarm;
    private Text m_separator;
    private Combo m_encoding;

    public ICalendarWizardPage(AbstractAdapterConfiguration src) {
        super("icalendar");

        // Set before the import, so 60 seconds is the interval left in place when src is null.
        adapter.setIntervalSecs(60);
        if (src != null) {
            adapter.importRawData(src.getData());
        }

        // Completion here depends only on the stored directory. An adapter without a watch
        // directory makes the page start incomplete. An imported configuration that has one can be
        // finished without further edits.
        setPageComplete((adapter.getWatchDir() != null && !adapter.getWatchDir().isEmpty()) ? true : false);

        // Read after importRawData, so the format reflects the imported data.
        m_fmt = adapter.getFormat();
    }

    @Override
    public Control create_content(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        Composite selection = new Composite(container, SWT.NONE);
        // Shared by the selection area and the sources list
        GridData fillData = new GridData();
        {
            selection.setLayout(new GridLayout(1, false));

            Composite watch = create_watch_dir_selection(selection);
            GridData watchData = new GridData();
            watchData.horizontalAlignment = SWT.FILL;
            watchData.grabExcessHorizontalSpace = true;
            watch.setLayoutData(watchData);

            // create_options adds two composites to the selection area: the encoding/separator row
            // and the spinner grid. Its return value is not used here.
            create_options(selection);

            fillData.horizontalAlignment = SWT.FILL;
            fillData.verticalAlignment = SWT.FILL;
            fillData.grabExcessHorizontalSpace = true;
            selection.setLayoutData(fillData);
        }
        // The inherited sources list built here is the one verifyInput checks and stores as rooms.
        Composite sources = create_sources_selection(container, false, null, null);
        sources.setLayoutData(fillData);
        new Label(container, SWT.TOP).setText(" ");
        // Must stay after create_sources_selection. Text.setText fires the separator's modify
        // listener, and that listener runs verifyInput, which reads sources.
        m_separator.setText(m_fmt.getLocationSeparator());

        return container;
    }

    /**
     * Builds a two-column row with the encoding combo and separator field, then a three-column
     * grid of spinners, each followed by a hint label. Only the grid is returned.
     */
    private Composite create_options(Composite parent) {
        Composite c = new Composite(parent, SWT.NONE);
        {
            c.setLayout(new GridLayout(2, false));
            new Label(c, SWT.NONE).setText("Encoding:");
            m_encoding = new Combo(c, SWT.READ_ONLY | SWT.BORDER);
            {
                // The empty first entry allows an unset encoding. The rest come from the JVM's
                // available charsets in their sorted order.
                m_encoding.add("");
                for (String s : Charset.availableCharsets().keySet()) {
                    m_encoding.add(s);
                }
                // Set before the listener is attached, so the initial value does not trigger
                // verifyInput.
                m_encoding.setText(adapter.getEncoding());
                m_encoding.addModifyListener(new ModifyListener() {
                    @Override
                    public void modifyText(ModifyEvent e) {
                        verifyInput();
                    }
                });
            }
            m_separator = create_text(c, "Separator");
            m_separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        }
        Composite options = new Composite(parent, SWT.NONE);
        {
            options.setLayout(new GridLayout(3, false));
            new Label(options, SWT.NONE).setText("Delete files after");
            delete_after_days = new Spinner(options, SWT.BORDER);
            // The range is -1 to 365, where -1 means files are never deleted.
            delete_after_days.setMinimum(-1);
            delete_after_days.setMaximum(365);
            delete_after_days.setSelection(adapter.deleteAfterDays());
            delete_after_days.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    verifyInput();
                }
            });
            new Label(options, SWT.NONE).setText("days (-1: Never)");
            new Label(options, SWT.NONE).setText("Range (days):");
            range = new Spinner(options, SWT.BORDER);
            // The range is 0 to 365 days, where 0 turns the range off.
            range.setMinimum(0);
            range.setIncrement(1);
            range.setMaximum(365);
            range.setSelection(adapter.range().getDays());
            range.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    verifyInput();
                }
            });
            new Label(options, SWT.NONE).setText("0: off");
            new Label(options, SWT.NONE).setText("Default alarm (minutes):");
            default_alarm = new Spinner(options, SWT.BORDER);
            // The range is 0 to 120 minutes, where 0 turns the default alarm off.
            default_alarm.setMinimum(0);
            default_alarm.setIncrement(1);
            default_alarm.setMaximum(120);
            default_alarm.setSelection(adapter.defaultAlarm());
            default_alarm.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    verifyInput();
                }
            });
            new Label(options, SWT.NONE).setText("0: off");
        }

        return options;
    }

    /**
     * Adds a label reading name followed by ": ", then a bordered text field whose edits run
     * verifyInput. Together they fill two cells of the parent's grid, and the caller sets the
     * field's layout data.
     */
    private Text create_text(Composite parent, String name) {
        new Label(parent, SWT.NONE).setText(name + ": ");
        Text result = new Text(parent, SWT.BORDER);
        {
            result.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    verifyInput();
                }
            });
        }

        return result;
    }

    /**
     * Builds a three-column row: a label, a text field that takes the spare width, and a browse
     * button that fills the field from a directory dialog.
     */
    private Composite create_watch_dir_selection(Composite parent) {
        Composite watch = new Composite(parent, SWT.NONE);
        {
            watch.setLayout(new GridLayout(3, false));
            new Label(watch, SWT.NONE).setText("Directory:");
            watch_dir = new Text(watch, SWT.BORDER);
            {
                // SWT rejects a null argument to setText, so a missing directory leaves the field
                // empty. The text is set before the listener exists and does not trigger
                // verifyInput.
                if (adapter.getWatchDir() != null) {
                    watch_dir.setText(adapter.getWatchDir());
                }
                watch_dir.addModifyListener(new ModifyListener() {
                    @Override
                    public void modifyText(ModifyEvent e) {
                        verifyInput();
                    }
                });
                GridData dirData = new GridData();
                dirData.horizontalAlignment = SWT.FILL;
                dirData.grabExcessHorizontalSpace = true;
                watch_dir.setLayoutData(dirData);
            }
            Button btn = new Button(watch, SWT.NONE);
            {
                btn.setText(" ... ");
                btn.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        DirectoryDialog diag = new DirectoryDialog(getShell());
                        {
                            // The dialog opens at whatever path the field currently holds.
                            diag.setFilterPath(watch_dir.getText());
                            diag.setText("Select a directory");
                            diag.setMessage("Select a directory");
                            String result = diag.open();
                            // A null result means the dialog was cancelled, and the field is left
                            // unchanged.
                            if (result != null) {
                                watch_dir.setText(result);
                                verifyInput();
                            }
                        }
                    }
                });
            }
        }
        return watch;
    }

    @Override
    protected void verifyInput() {

        WizardError error = new WizardError();
        {
            if (error.notSet() && watch_dir.getText().isEmpty()) {
                error.setError("Select a directory.");
            }
            // Test, check errors
            if (error.notSet()) {
                try {
                    // The test request carries only the type and the directory path. Any exception
                    // becomes the page error through its message.
                    JSONObject data = new JSONObject();
                    data.put("type", "icalendar");
                    data.put("path", watch_dir.getText());
                    WPServer.adapter_test(data);
                } catch (Exception e) {
                    error.setError(e.getMessage());
                }
            }
            if (error.notSet() && sources.getItemCount() == 0) {
                error.setError("No sources selected.");
            }
        }
        setPageComplete(error);

        // Values are copied only after a passing check, so an invalid edit leaves the adapter
        // holding the last accepted settings.
        if (isPageComplete()) {
            adapter.setWatchDir(watch_dir.getText());
            // The current items of the sources list become the adapter's rooms.
            adapter.setRooms(Arrays.asList(sources.getItems()));
            adapter.setDeleteAfterDays(delete_after_days.getSelection());
            adapter.setRangeDays(range.getSelection());
            adapter.setDefaultAlarm(default_alarm.getSelection());
            m_fmt.setLocationSeparator(m_separator.getText());
            adapter.setFormat(m_fmt);
            adapter.setEncoding(m_encoding.getText());

        }
    }

    /**
     * Returns the same adapter instance every time, holding either the imported values or those
     * stored by the last complete check.
     */
    @Override
    public AbstractAdapterConfiguration getAdapter() {
        return adapter;
    }
}
