/*
 * Shows a dialog that reports the state of the license file and how many users' panel
 * configurations use each licensed type. createDialogArea fills a three-column table from the
 * license manager's map of type to total count. For each type it scans every user's adapter parts
 * from the Schadchen and counts a user once if any part resolves to that type. It then sets the
 * title-area message from the license state. The single OK button closes the dialog, which opens
 * at a fixed size.
 */
package de.tordelia.wizepanel.ide.base;

import de.tordelia.wizepanel.core.Schadchen;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.AggregateAdapter;
import de.tordelia.wizepanel.core.license.LicenseManager;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class LicenseDialog extends TitleAreaDialog
{

    public LicenseDialog(final Shell parentShell)
    {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(final Composite parent)
    {
        // The base class supplies the area composite; a one-column grid stacks the group so it can
        // fill the whole dialog.
        final Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(1, true));

        final LicenseManager mgr = WPServer.getLicenseManager();
        final Group info_group = new Group(area, SWT.NONE);
        // license() is only called when a license file exists; otherwise the group gets an empty
        // title.
        info_group.setText(mgr.exists() ? mgr.license().customer() : "");
        info_group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        info_group.setLayout(new GridLayout(1, false));

        final Table table = new Table(info_group, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        final TableColumn tc_a = new TableColumn(table, SWT.NONE);
        tc_a.setText("Type");

        final TableColumn tc_b = new TableColumn(table, SWT.NONE);
        tc_b.setText("Total/Used");

        final TableColumn tc_c = new TableColumn(table, SWT.NONE);
        tc_c.setText("WizePanels");

        // Keys are license type ids shown in the first column; values are the totals shown before
        // the slash in the second.
        final Map<String, Integer> map = mgr.getLicenses();

        final List<AbstractAdapterConfiguration> all_adapters = WPServer.adapterManager().getAllAdapters();
        // Adapters are indexed by name so each part can find its configuration directly; if two
        // adapters share a name, the later one in the list wins.
        final Map<String, AbstractAdapterConfiguration> adapters_by_name = new HashMap<>();

        for (final AbstractAdapterConfiguration aac : all_adapters)
        {
            adapters_by_name.put(aac.getName(), aac);
        }

        for (final Map.Entry<String, Integer> entry : map.entrySet())
        {
            final TableItem item = new TableItem(table, SWT.NONE);
            item.setText(0, entry.getKey());

            String users = "";
            Integer used = 0;

            // Keys are the names listed in the third column; each value holds that user's adapter
            // parts.
            final Map<String, List<Schadchen.AdapterPart>> user_panels = WPServer.getSchadchen().getAllConfigs();

            for (final Map.Entry<String, List<Schadchen.AdapterPart>> map_entry : user_panels.entrySet())
            {
                for (final Schadchen.AdapterPart part : map_entry.getValue())
                {
                    final AbstractAdapterConfiguration aac = adapters_by_name.get(part.adapter_name);

                    Set<String> tmp_set = null;

                    if (aac != null)
                    {
                        // The set of license ids this adapter counts against, worked out from its
                        // configuration and the full adapter list.
                        tmp_set = AggregateAdapter.resolveEffectiveLicenseIds(aac, all_adapters);
                    }
                    else
                    {
                        // No adapter configuration with this name, fall back to the part's type.
                        tmp_set = new HashSet<String>();
                        tmp_set.add(part.type);
                    }

                    // Stopping at the first matching part counts each user at most once: a user
                    // with two parts of type "X" adds 1 to the "X" row, not 2.
                    if (tmp_set.contains(entry.getKey()))
                    {
                        // Builds a comma-separated list: first "alice", then "alice, bob".
                        users = users + (users.equals("") ? map_entry.getKey() : ", " + map_entry.getKey());
                        used = used + 1;

                        break;
                    }
                }
            }

            // Reads as total over used, so 5 licenses with 2 users show "5/2".
            item.setText(1, String.valueOf(entry.getValue()) + "/" + String.valueOf(used));
            item.setText(2, users);
        }

        // Columns are packed only after all rows exist, so each width fits its longest cell or
        // header.
        for (int column_index = 0; column_index < table.getColumnCount(); column_index++)
        {
            table.getColumn(column_index).pack();
        }
        String message, not_expired_message;
        not_expired_message = "";

        // A valid license gives an information icon, an expired one shows its expiry date, any
        // other invalid license gets a generic text, and these last two use a warning icon. A
        // missing file gives an error.
        if (mgr.exists())
        {

            if (mgr.hasValidLicense())
            {
                message = "Your license is Valid";
            }
            else
            {
                if (mgr.license().isExpired())
                {
                    message = "Your license is Expired: " + mgr.license().expires();
                }
                else
                {
                    message = "Your license is Invalid";
                }
            }
            setMessage(message, mgr.hasValidLicense() ? IMessageProvider.INFORMATION : IMessageProvider.WARNING);
        }
        else
        {
            message = "License file not found.";
            setMessage(message, IMessageProvider.ERROR);
        }

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent)
    {
        // The OK button is the default button; its listener sets the OK return code before
        // closing.
        final Button button = createButton(parent, OK, "OK", true);
        button.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(final SelectionEvent e)
            {
                setReturnCode(OK);
                close();
            }
        });
    }

    @Override
    protected Point getInitialSize()
    {
        // Fixed starting size in pixels, width 640 by height 480.
        return new Point(640, 480);
    }
}
