/*
 * Lets the user pick a CSV file or URL and set the skip lines, separator, enclosure, encoding and
 * a day range, then checks the choice by sending a JSON description to the server test call and
 * showing the returned rows in a preview table. Every widget's listener calls verifyInput. It
 * checks the required fields, writes the widget values into the shared format object, builds the
 * request, and fills the preview and the selectable sources from the reply. The file, sources,
 * format, encoding and range are copied into the CSV adapter only once the page is complete.
 * create_content must run first, because verifyInput reads the widgets it creates.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.CsvAdapter;
import de.tordelia.wizepanel.core.adapters.types.CsvAdapterFormat;
import de.tordelia.wizepanel.ide.dialogs.wpres.OpenFileDialogSettingsCsv;
import de.tordelia.wizepanel.ide.dialogs.wpres.OpenSaveFileDialog;
import de.tordelia.wizepanel.ide.views.adapters.wizard.csv.CsvFile;
import de.tordelia.wizepanel.ide.views.adapters.wizard.csv.CsvPreviewTable;
import de.tordelia.wizepanel.ide.views.adapters.wizard.csv.CsvPreviewTableChangeListener;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.json.JSONArray;
import org.json.JSONObject;

public class CsvWizardPage extends AdapterWizardPage
{  
    /**
     * Format obtained from the adapter at construction. verifyInput writes the widget values into
     * it, and the preview table is built with this same reference.
     */
    private final CsvAdapterFormat                  m_fmt;
    private CsvPreviewTable                         m_preview_table;
    /**
     * One shared handler, attached to the spinner and the text fields, so that their selection
     * events re-run validation.
     */
    private final SelectionAdapter                  m_update_preview_handler;
    private Spinner                                 m_skip_lines;
    private Text                                    m_separator;
    private Text                                    m_enclosure;
    private Combo                                   m_encoding;
    private Text                                    files;
    private Spinner                                 range;
    
    /**
     * Built once per page and returned by getAdapter. verifyInput fills it from the widgets only
     * when the page is complete.
     */
    private final CsvAdapter adapter = new CsvAdapter ("");

    /**
     * With a null configuration the adapter keeps its initial state. Otherwise its raw data is
     * imported first, so the widgets created later start from the stored values.
     */
    public CsvWizardPage (AbstractAdapterConfiguration configuration)
    {
        super ("csv");
        
        if (configuration != null)
        {       
            adapter.importRawData(configuration.getData());
        }
        
        m_fmt = adapter.getFormat();       

        m_update_preview_handler = new SelectionAdapter() 
        {
            public void widgetSelected (SelectionEvent event) 
            {
                verifyInput ();
            }
        };
        
        // The page stays incomplete until a verifyInput run finds no error.
        setPageComplete (false);
    }

    @Override
    public Control create_content (Composite parent)
    {
        Composite composite = new Composite (parent, SWT.NONE);
        composite.setLayout (new GridLayout (1, false));
        Composite csv_selection = create_csv_selection (composite);
        GridData gd = new GridData ();
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        csv_selection.setLayoutData(gd);

        Group csv_group = create_csv_group (composite);
        gd = new GridData ();
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        csv_group.setLayoutData (gd);

        Label label = new Label (composite, SWT.BEGINNING);
        label.setText ("Click right on the column to select column type...");
        gd = new GridData ();
        gd.verticalIndent = 10;
        label.setLayoutData(gd);
        
        // The table shares m_fmt with this page. Its change listener fires when the user changes a
        // column type from the right-click menu, and re-validates so the request carries the new
        // format.
        m_preview_table = new CsvPreviewTable (composite, m_fmt, true);
        m_preview_table.addChangeListener (new CsvPreviewTableChangeListener() 
        {
            @Override
            public void changed ()
            { 
                verifyInput();
            }
        });

        // A height hint of 150 gives the preview a starting size, and the fill flags let it grow
        // with the page.
        gd = new GridData (SWT.FILL, SWT.FILL, true, true);
        gd.heightHint = 150;
        m_preview_table.setLayoutData (gd);
    
        create_sources_selection (composite, true, null, null);
        
        Composite options_control = create_options_control (composite);
        GridData options_gridData = new GridData (GridData.FILL, SWT.NONE, true, false);
        options_control.setLayoutData(options_gridData);

        return composite;
    }

    private Group create_csv_group (Composite parent) 
    {
        Group group = new Group (parent, SWT.NONE);
        group.setLayout (new GridLayout (8, false));
        group.setText ("CSV");

        // The skip-lines spinner starts from the format's value. See create_spinner for its
        // bounds.
        m_skip_lines = create_spinner (group, "SkipLines", m_fmt.getSkipLines(), 0);
        m_skip_lines.setLayoutData (new GridData (GridData.FILL, GridData.FILL, true, true));

        m_separator = create_text (group, "Separator", m_fmt.getCsvSeparator());
        m_separator.setLayoutData (new GridData (GridData.FILL, GridData.FILL, true, true));

        m_enclosure = create_text (group, "Enclosure", m_fmt.getCsvEnclosure());
        m_enclosure.setLayoutData (new GridData (GridData.FILL, GridData.FILL, true, true));
        
        Label enc = new Label(group, SWT.NULL); enc.setText("Encoding:");
        // Read-only, so the text can only be the blank first entry or one of the charset names the
        // JVM reports.
        m_encoding = new Combo(group, SWT.BORDER | SWT.READ_ONLY);
        m_encoding.add("");
        for (final String i : Charset.availableCharsets().keySet())
        {
            m_encoding.add(i);
        }
        m_encoding.addModifyListener(new ModifyListener() 
        {
            public void modifyText(ModifyEvent me) 
            {
                verifyInput();
            }
        });
        // The modify listener is already attached, so this can fire verifyInput, which returns at
        // once while gui_created is false.
        m_encoding.setText(adapter.getEncoding());

        return group;
    }
    
    private Text create_text (Composite parent, String text, String value)
    {
        Label l = new Label (parent, SWT.NULL); l.setText(text + ": ");
        Text widget = new Text (parent, SWT.BORDER);
        widget.setText (value);
        // Limits separator and enclosure to one character each. verifyInput rejects them when
        // empty.
        widget.setTextLimit (1);
        widget.addSelectionListener (m_update_preview_handler);
        widget.addModifyListener (new ModifyListener() 
        {
            public void modifyText(ModifyEvent me) 
            {
                verifyInput ();
            }
        });
        return widget;
    }
    
    private Spinner create_spinner (Composite parent, String text, int value, int min)
    {
        Label l = new Label (parent, SWT.NULL); l.setText(text + ": ");
        Spinner widget = new Spinner (parent, SWT.BORDER );  
        // Lower bound is 0 and upper bound Integer.MAX_VALUE, stepping by 1.
        widget.setMinimum (0);
        widget.setIncrement (1);
        widget.setMaximum (Integer.MAX_VALUE);
        widget.setSelection (value);
        widget.addSelectionListener (m_update_preview_handler);
        return widget;
    }

    private Composite create_csv_selection (Composite parent)
    {
        final Composite container = new Composite(parent, SWT.NONE); 
        container.setLayout(new GridLayout(3, false));
        
        Label lDataFile = new Label(container, SWT.NULL); lDataFile.setText("File/URL:");
              
        files = new Text(container, SWT.BORDER);
        if (adapter.getCsvFile() != null)
        {
            files.setText(adapter.getCsvFile());
        }
        files.addModifyListener(new ModifyListener() 
        {
            public void modifyText(ModifyEvent me) 
            {
                verifyInput();
            }
        });
        GridData gd = new GridData(); gd.horizontalAlignment = GridData.FILL; gd.grabExcessHorizontalSpace = true;
        files.setLayoutData(gd);
        
        Button file_button = new Button(container, SWT.NULL); file_button.setText(" ... ");
        file_button.addSelectionListener (new SelectionAdapter() 
        {
            public void widgetSelected(SelectionEvent event) 
            {
                // The dialog is seeded with the current field text.
                OpenSaveFileDialog dlg = new OpenSaveFileDialog (getShell(), SWT.OPEN, new OpenFileDialogSettingsCsv(files.getText()));
                String file = dlg.open();
                // A cancelled dialog returns null and leaves the field unchanged. Validation runs
                // in both cases.
                if (file != null)
                {
                    files.setText(file);
                }
                verifyInput();
            }
        });
             
        return container;
    }

    private Composite create_options_control (Composite parent)
    {
        Group group = new Group (parent, SWT.NONE);
        group.setText("Options:");
        group.setLayout(new GridLayout(3, false));    
        
        Label range_label = new Label(group, SWT.NULL); range_label.setText("Range (days):");
        range = new Spinner(group, SWT.BORDER);  
        range.setMinimum(0);
        range.setIncrement(1);
        // Day range spans 0 to 365. The label beside it marks 0 as off.
        range.setMaximum(365);
        range.setSelection(adapter.range().getDays());
        range.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent arg0)
            {
                verifyInput();
            }
        });
        new Label(group, SWT.NULL).setText("0: off");

        return group;
    }

    @Override
    protected void verifyInput()
    {
        // Widgets are read below, so calls made before they exist must do nothing.
        if (!gui_created)
        {
            return;
        }
        
        WizardError e = new WizardError();
        
        // Clears the preview and the selectable sources on every run, so a failed check leaves no
        // stale rows or targets behind.
        m_preview_table.clear();
        
        setSelectableSources (null);

        // Each check runs only while no error is set, so the first failing rule is the message
        // shown.
        if (e.notSet() && files.getText().isEmpty())
        {
            e.setError("Select a CSV file.");
        }

        if (e.notSet() && (m_separator.getText().isEmpty() || m_enclosure.getText().isEmpty()))
        {
            e.setError("Separator and/or Enclosure cannot be empty.");
        }

        if (e.notSet())
        {
            // Widget values go into the format and adapter before the request is built, so the
            // server tests exactly what is on screen.
            m_fmt.setSkipLines(m_skip_lines.getSelection());
            m_fmt.setCsvSeparator(m_separator.getText());
            m_fmt.setCsvEnclosure(m_enclosure.getText());
            adapter.setEncoding(m_encoding.getText());
            
            try
            {
                JSONArray rooms = new JSONArray();
                // The entries currently in the sources list are sent as "rooms".
                for (String i : sources.getItems())
                {
                    rooms.put(i);
                }
                
                JSONObject data = new JSONObject();
                data.put("type", "csv");
                data.put("file", files.getText());
                data.put("format", m_fmt.toJSON());
                data.put("encoding", adapter.getEncoding());
                data.put("rooms", rooms);

                // The request carries type "csv", the file text, the format as JSON, the encoding
                // and the rooms array. The reply is parsed into a JSON object.
                JSONObject res = new JSONObject(WPServer.adapter_test(data));

                // A non-empty server error becomes the page error. A warning is recorded only when
                // there is no error, and as ignorable.
                String err = res.getString("error");
                if (err != null && !err.isEmpty())
                {
                    e.setError (err);
                }
                
                if (e.notSet())
                {
                    String war = res.getString("warning");
                    if (war != null && !war.isEmpty())
                    {
                        e.setIgnorableWarning(war);
                    }
                }
                
                // Each reply row is an array of strings. For example, rows [["a","1"],["b","2"]]
                // become two String arrays of length 2 in order.
                JSONArray rows = res.getJSONArray("rows");
                List<String[]> table_rows = new LinkedList<>();
                if (rows.length() != 0)
                {
                    for (int i = 0; i < rows.length(); i++)
                    {
                        JSONArray row = rows.getJSONArray(i);
                        String[] r = new String[row.length()];
                        for (int j = 0; j < row.length(); j++)
                        {
                            r[j] = row.getString(j);
                        }
                        table_rows.add (r);
                    }
                }
                
                Object sources = null;
                // Targets are optional. A non-empty list becomes the selectable sources, and
                // repeated names collapse into one entry of the set.
                if (res.has("targets"))
                {
                    JSONArray targets = res.getJSONArray("targets");
                    if (targets != null && targets.length() != 0)
                    {
                        Set<String> set = new HashSet<String>();
                        for (int i = 0; i < targets.length(); i++)
                        {
                            set.add(targets.getString(i));
                        }
                        setSelectableSources (set);
                    }
                }
                
                // The preview is filled even when the server reported an error, as long as rows
                // arrived.
                m_preview_table.setInput(new CsvFile (table_rows));
            }
            catch (Exception ex)
            {
                // Any exception, whether from the server call, from parsing or from reading a
                // missing key, becomes the page error with its message.
                e.setError(ex.getMessage());
            }
        }
        
        // Once everything else passes, an empty sources list still blocks the page.
        if (e.notSet() && sources.getItemCount() == 0 && sources.getItemCount() == 0)
        {
            e.setError("No sources selected.");
        }
         
        setPageComplete (e);
        
        // The adapter is only updated from a complete page, so it keeps its imported or earlier
        // values while the input is invalid.
        if (isPageComplete())
        {
            adapter.setCsvFile(files.getText());
            adapter.setRooms(Arrays.asList(sources.getItems()));
            adapter.setFormat(m_fmt);
            adapter.setEncoding(m_encoding.getText());
            adapter.setRangeDays(range.getSelection());
        }
    }

    @Override
    public AbstractAdapterConfiguration getAdapter()
    {
        return adapter;
    }
}
