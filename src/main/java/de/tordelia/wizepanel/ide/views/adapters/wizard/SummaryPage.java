/*
 * Builds the final wizard page, which shows the adapter's polling interval, its enabled flag and
 * the groups it belongs to. setAdapter reads and writes the widgets and notifies the group
 * listener, so it needs createControl and setGroupListener to have run first. It loads the
 * interval and enabled state, then collects every group from GroupManager whose adapters list
 * contains the given name and shows them joined by commas. Interval and checkbox edits go straight
 * into the adapter. The group button opens a dialog whose choice replaces the list and is passed
 * to the listener.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.groups.AddGroupsToObjDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

class SummaryPage extends WizardPage {

    public final static String PAGE_NAME = "SummaryPage";

    private Spinner interval;
    private Button enabled_btn;
    private AbstractAdapterConfiguration adapter;
    /**
     * Names of the assigned groups. setAdapter clears and refills the list, and a confirmed dialog
     * replaces it with the dialog's details.
     */
    private List<String> groups = new ArrayList<String>();
    private Label lblGroupsName;
    private GroupChangeListener listener;
    private String name = "";
    /**
     * Created when the page is constructed and released in dispose, because an SWT image must be
     * disposed by the code that created it.
     */
    private final Image new_icon = Utils.ICON_NEW.createImage();

    public SummaryPage() {
        super(PAGE_NAME);
    }

    @Override
    public void dispose() {
        super.dispose();
        new_icon.dispose();
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        {

            new Label(container, SWT.NONE).setText("Interval (seconds):");
            interval = new Spinner(container, SWT.BORDER);
            {
                // These defaults (60 to 86400 seconds in steps of 60, with 300 selected) stay in
                // effect until setAdapter changes the step, the minimum and the selection.
                interval.setMinimum(60);
                interval.setIncrement(60);
                interval.setMaximum(86400);
                interval.setSelection(300);
                interval.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // The value goes into the adapter immediately, and the spinner limits are
                        // the only check.
                        adapter.setIntervalSecs(interval.getSelection());
                    }
                });
            }
            enabled_btn = new Button(container, SWT.CHECK);
            {
                enabled_btn.setText("Enable");
                enabled_btn.setSelection(true);
                enabled_btn.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        adapter.setEnabled(enabled_btn.getSelection());
                    }
                });
            }
            // The empty label fills the second column of the checkbox row, so the group box starts
            // on a fresh row.
            new Label(container, SWT.NONE);

            Group g = new Group(container, SWT.NONE);
            {
                g.setText("Groups");
                // Spans both columns of the container and takes the full width.
                g.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
                g.setLayout(new GridLayout(2, false));
                Composite groups_cont = new Composite(g, SWT.NONE);
                {
                    groups_cont.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));
                    groups_cont.setLayout(new GridLayout(2, false));
                    Button btn_add = new Button(groups_cont, SWT.PUSH);
                    {
                        btn_add.setImage(new_icon);
                        btn_add.setToolTipText("Add Template");
                        btn_add.addSelectionListener(new SelectionAdapter() {
                            @Override
                            public void widgetSelected(SelectionEvent e) {
                                AddGroupsToObjDialog diag = new AddGroupsToObjDialog(getShell(), lblGroupsName.getText(), name, 2);
                                // On OK, the chosen groups replace the list, the label and the
                                // listener's value.
                                if (diag.open() == Window.OK) {
                                    // Joins the chosen names with ", ", so details of A and B give
                                    // "A, B". An empty choice shows the "visible to all" text
                                    // instead.
                                    String result = "";
                                    for (String s : diag.getDetails()) {
                                        result = result + ((result == "") ? s : ", " + s);
                                    }
                                    if (result == "") {
                                        result = "No Groups (Visible to all)";
                                    }
                                    lblGroupsName.setText(result);
                                    groups = diag.getDetails();
                                    listener.groupsChanged(groups);
                                }
                            }
                        });
                        btn_add.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
                    }
                    new Label(groups_cont, SWT.NONE).setText("Assigned Groups:");
                }
                GridData data = new GridData();
                {
                    data.grabExcessHorizontalSpace = true;
                    data.horizontalAlignment = SWT.FILL;
                    lblGroupsName = new Label(g, SWT.NONE);
                    lblGroupsName.setLayoutData(data);
                    lblGroupsName.setText("No Groups (Visible to all)");
                }
            }
        }

        setTitle("Summary");
        setMessage("Click Finish to save changes.");
        setControl(container);
    }

    /**
     * Always false, so the wizard's Next button stays disabled on this page.
     */
    @Override
    public boolean canFlipToNextPage() {

        return false;
    }

   

    /**
     * Loads the page from an adapter and the name it is stored under. The widgets and the listener
     * must already exist. Calling it again reloads everything, and the group list is rebuilt from
     * scratch.
     */
    public void setAdapter(AbstractAdapterConfiguration adapter, String name) {
        // The incoming adapter is enabled only when no adapter has been set before. On later calls
        // the adapter's own flag is shown unchanged.
        if (this.adapter == null) {
            adapter.setEnabled(true);
        }
        this.adapter = adapter;
        this.name = name;
        groups.clear();
        // A seconds-capable adapter gets a step and minimum of 10, and any other adapter gets 60
        // and 60. The stored interval is applied after the new minimum.
        interval.setIncrement(adapter.allowsSecondsInterval() ? 10 : 60);
        interval.setMinimum(interval.getIncrement());
        interval.setSelection(adapter.getIntervalSecs());
        enabled_btn.setSelection(adapter.isEnabled());
        // A group counts as assigned when its adapters list contains this adapter's name.
        for (GroupData gd : (List<GroupData>) (List) GroupManager.getManager().getGroups()) {
            if (gd.adapters.contains(name)) {
                groups.add(gd.name);
            }
        }
        String list = "";
        for (String group : groups) {
            // Builds the same ", "-joined text as the dialog handler. With no groups, the label
            // shows "No Groups (Visible to all)".
            list = list + ((list == "") ? group : ", " + group);
        }
        lblGroupsName.setText((list == "") ? "No Groups (Visible to all)" : list);
        // The listener receives the groups list object itself.
        listener.groupsChanged(groups);
    }

    public void setGroupListener(GroupChangeListener listener) {
        this.listener = listener;
    }
}
