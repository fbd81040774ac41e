/*
 * Base class for adapter-specific wizard pages. The final createControl sets the title from the
 * adapter's description, builds the subclass content through create_content, sets gui_created and
 * runs verifyInput. Subclasses may call create_sources_selection to get a group with a list of
 * source names seeded from the adapter's targets. The group also has buttons to add a name, pick
 * from a set given through setSelectableSources, edit, remove, and an optional extra action. Every
 * list change calls verifyInput, which subclasses implement and report through
 * setPageComplete(WizardError). The page creates four icon images and disposes them with itself.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.model.Target;

import java.util.LinkedList;
import java.util.Set;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * Wizard Page with a bit helper code.
 *
 *
 */
public abstract class AdapterWizardPage extends WizardPage {

    /** List of all rooms to retrieve data from. */
    protected List sources;

    // Button to add selected rooms
    private Button list_add_room;

    // Data for the list_add_room button
    private Set<String> list_add_room_sources = null;
    // Button to remove selected rooms
    private Button del_room;
    // Button to edit the name of a room
    private Button edit_room;
    // Extra button
    private Button more_button = null;

    /**
     * These images are owned by the page and released in dispose.
     */
    private final Image target_icon = Target.ICON.createImage();
    private final Image target_select_icon;
    private final Image edit_icon = Utils.ICON_EDIT.createImage();
    private final Image delete_icon = Utils.ICON_DELETE.createImage();

    /**
     * False until createControl has built the widgets, so subclasses can tell whether controls
     * exist yet.
     */
    protected boolean gui_created;

    public AdapterWizardPage(final String pageName) {
        super(pageName);

        target_select_icon = Target.ICON_SELECT.createImage();
    }

    /**
     * The images are released before the superclass disposes the page itself.
     */
    @Override
    public void dispose() {
        target_icon.dispose();
        edit_icon.dispose();
        delete_icon.dispose();
        target_select_icon.dispose();

        super.dispose();
    }

    /*
     * Wizard stuff
     * ------------
     */

    public abstract AbstractAdapterConfiguration getAdapter();

    /**
     * The message is set only when the error's text differs from the current error message. Page
     * completeness always follows canNext.
     */
    protected void setPageComplete(final WizardError err) {
        if (!err.toString().equals(getErrorMessage())) {
            setMessage(err.msg(), err.type());
        }
        setPageComplete(err.canNext());
    }

    /**
     * Runs after every change to the source list and once at the end of createControl.
     */
    protected abstract void verifyInput();

    /*
     * Misc 
     * ----
     */

    protected final Group create_sources_selection(final Composite parent, final boolean selectable,
            final String more_button_caption, final SelectionAdapter sa_more_button) {
        Group grp = new Group(parent, SWT.NONE);
        grp.setText("Sources");
        grp.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        // Two columns: the buttons stack in the left column, and the list fills the right one.
        grp.setLayout(new GridLayout(2, false));

        // The list spans one row per left-hand button. The base three are add, edit and remove.
        // Example: selectable plus a caption gives 3+1+1 = 5 rows for add, select, edit, remove
        // and the extra button.
        int buttonspan = 3;
        if (selectable) {
            buttonspan += 1;
        }
        if (more_button_caption != null) {
            buttonspan += 1;
        }

        Button but = new Button(grp, SWT.PUSH);
        but.setImage(target_icon);
        but.setToolTipText("Add");
        but.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                InputDialog in_dlg = new InputDialog(getShell(), "New Source", "Name", "",
                        new IInputValidator() {

                    @Override
                    public String isValid(final String arg0) {
                        // Rejects empty names and names already in the list.
                        if (arg0.isEmpty()) {
                            return "Name cannot be empty.";
                        }
                        if (sourceExists(arg0)) {
                            return "Source already exists.";
                        }
                        return null;
                    }
                });
                if (in_dlg.open() == Window.OK) {
                    // New names go to the end, unsorted, unlike the initial entries.
                    sources.add(in_dlg.getValue());
                    verifyInput();
                }
            }
        });
        but.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));

        // Created after the add button so it lands in the right column beside it.
        sources = new List(grp, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);

        // add targets from adapters
        java.util.List<String> targets = getAdapter().targets();
        if (targets != null) {
            // Sorted in natural order on a copy, which leaves the adapter's own target list
            // untouched.
            LinkedList<String> tmp = new LinkedList<String>(targets);
            tmp.sort(null);
            for (String tgt : tmp) {
                sources.add(tgt);
            }
        }

        GridData grid = new GridData(SWT.FILL, SWT.FILL, true, true, 1, buttonspan);
        grid.heightHint = 150;
        sources.setLayoutData(grid);

        if (selectable) {
            list_add_room = new Button(grp, SWT.PUSH);
            list_add_room.setImage(target_select_icon);
            list_add_room.setToolTipText("Add");
            list_add_room.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    // Offers the set given through setSelectableSources; this button is enabled
                    // only when that set is non-empty.
                    ListSelectionDialog dlg = new ListSelectionDialog(getShell(),
                            list_add_room_sources, new ArrayContentProvider(), new LabelProvider(),
                            "Select sources to add");
                    java.util.List<String> retain = new LinkedList<String>();

                    // Current entries are collected into retain and preselected in the dialog.
                    if (sources.getItemCount() != 0) {
                        for (int i = 0; i < sources.getItemCount(); i++) {
                            retain.add(sources.getItem(i));
                        }
                        dlg.setInitialSelections(retain.toArray());
                    }

                    if (dlg.open() != Window.OK) {
                        return;
                    }

                    // Checked names are added if absent and dropped from retain. Whatever stays in
                    // retain is removed from the list, including entries not in the offered set.
                    // Example: list [a, x], offered {a, b}, user checks a and b; b is added,
                    // retain ends as [x], and the list becomes [a, b].
                    for (Object name : dlg.getResult()) {
                        if (!sourceExists(name.toString())) {
                            sources.add(name.toString());
                        }
                        retain.remove(name.toString());
                    }
                    for (String remain : retain) {
                        sources.remove(remain);
                    }

                    verifyInput();
                }
            });
            list_add_room.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false,
                    false));
            // Stays disabled until setSelectableSources supplies a non-empty set.
            list_add_room.setEnabled(false);
        }

        edit_room = new Button(grp, SWT.PUSH);
        edit_room.setImage(edit_icon);
        edit_room.setToolTipText("Edit");
        edit_room.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Editing needs exactly one selected entry, although the button is enabled for any
                // selection.
                if (sources.getSelectionCount() != 1) {
                    return;
                }
                String old_value = sources.getSelection()[0];
                InputDialog in_dlg = new InputDialog(getShell(), "Edit Source", "Name", old_value,
                        new IInputValidator() {

                    @Override
                    public String isValid(final String arg0) {
                        // Rejects an empty name and any name that matches a different entry;
                        // keeping the old name is allowed.
                        for (String r : sources.getItems()) {
                            if (arg0.isEmpty()) {
                                return "Name cannot be empty.";
                            }
                            if (r.equals(arg0) && !arg0.equals(old_value)) {
                                return "Source already exists.";
                            }
                        }
                        return null;
                    }
                });
                // An unchanged name does not touch the list or trigger verification.
                if (in_dlg.open() == Window.OK && !old_value.equals(in_dlg.getValue())) {
                    sources.setItem(sources.getSelectionIndex(), in_dlg.getValue());
                    verifyInput();
                }
            }
        });
        edit_room.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
        edit_room.setEnabled(false);

        del_room = new Button(grp, SWT.PUSH);
        del_room.setImage(delete_icon);
        del_room.setToolTipText("Remove");
        del_room.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Each selected name is removed by value, which works because names in the list
                // are kept unique.
                if (sources.getSelection() == null) {
                    return;
                }
                for (String te : sources.getSelection()) {
                    sources.remove(te);
                }
                // The selection is now gone, so the buttons are disabled again.
                update_buttons();
                verifyInput();
            }
        });
        del_room.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
        del_room.setEnabled(false);

        if (more_button_caption != null) {
            more_button = new Button(grp, SWT.PUSH);
            more_button.setText(more_button_caption);
            more_button.addSelectionListener(sa_more_button);
            // The extra button follows the same enabling rule as edit and remove.
            more_button.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, false, true));
            more_button.setEnabled(false);
        } else {
            // A null here makes update_buttons skip the extra button.
            more_button = null;
        }

        sources.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                update_buttons();
            }
        });

        return grp;
    }

    /**
     * The parameter is the set of offered names, not the list widget. The call has no effect
     * unless create_sources_selection ran first with selectable set to true.
     */
    public void setSelectableSources(final Set<String> sources) {
        if (list_add_room != null) {
            list_add_room_sources = sources;
            list_add_room.setEnabled(sources != null && sources.size() != 0);
        }
    }

    /**
     * Linear, exact, case-sensitive match against the current list items.
     */
    private boolean sourceExists(final String source) {
        for (String r : sources.getItems()) {
            if (r.equals(source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs create_sources_selection to have run, since edit_room and del_room are used without a
     * null check.
     */
    private void update_buttons() {
        edit_room.setEnabled(sources.getSelectionCount() != 0);
        del_room.setEnabled(sources.getSelectionCount() != 0);
        if (more_button != null) {
            more_button.setEnabled(sources.getSelectionCount() != 0);
        }
    }

    /*
     * GUI Stuff
     * ---------
     */

    @Override
    public final void createControl(final Composite parent) {
        // getAdapter must already return a configuration here, because both the title and the
        // sources list read from it.
        setTitle(getAdapter().getDescription());
        setControl(create_content(parent));
        gui_created = true;
        // Runs the first validation once the widgets exist, so the page starts with the right
        // message and completeness.
        verifyInput();
    }

    protected abstract Control create_content(Composite parent);
}
