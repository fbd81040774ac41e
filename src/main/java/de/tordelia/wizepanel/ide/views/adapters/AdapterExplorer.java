/*
 * Shows the adapters from the server's adapter manager in a table view. A toolbar and a context
 * menu let the user create, edit, enable or disable, rename and delete them. The view registers as
 * a change listener on the adapter manager and reloads its table input whenever changed() is
 * called, so the actions only modify the manager and save it. Edits go through open_wizard, which
 * takes a per-adapter server lock, checks for a conflicting editor and then writes the wizard
 * result through saveAdap. Renames and deletes also rewrite the adapter name lists of the groups
 * in the group manager and save the groups.
 */
package de.tordelia.wizepanel.ide.views.adapters;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.AdaptersChangeListener;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.views.adapters.wizard.AdapterWizard;
import de.tordelia.wizepanel.ide.views.adapters.wizard.AdapterWizardPage;
import de.tordelia.wizepanel.ide.views.adapters.wizard.CsvWizardPage;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ViewPart;

public class AdapterExplorer extends ViewPart implements AdaptersChangeListener {

    public final static String ID = "de.tordelia.wizepanel.ide.views.adapters.AdapterExplorer";
    /**
     * Readable form of the characters REGEXP_NAME allows, shown in the rename dialog's prompt.
     */
    public final static String REGEXP_NAME_DESC = "a-z A-Z 0-9 - _ . /";
    /**
     * Anchored at both ends with a plus, so the whole name must be non-empty and made only of
     * these characters; for example csv_input.2/a matches, while a name containing a space does
     * not.
     */
    public final static String REGEXP_NAME = "^[a-zA-Z0-9-_./]+$";

    public final static ImageDescriptor ADAPTER_ICON = Utils.getAppImage("adapter.png");

    /**
     * Assigned before the view registers as a change listener, so the runnable queued by changed()
     * finds it set.
     */
    private TableViewer viewer;

    /**
     * Both actions are shared between the context menu and, for edit_item, the toolbar; the
     * selection listener enables them only while the table selection is non-empty.
     */
    private Action delete_item;
    private Action edit_item;

    @Override
    public void createPartControl(Composite parent) {

        viewer = new TableViewer(parent);
        viewer.setContentProvider(new AdapterExplorerContentProvider());
        viewer.setLabelProvider(new AdapterExplorerLabelProvider(false));
        // The manager's list is handed to the content provider, which sorts that same list in
        // place by name.
        viewer.setInput(WPServer.adapterManager().getAllAdapters());
        // Registered here and removed again in dispose; each notification resets the table input
        // from the manager.
        WPServer.adapterManager().addChangeListener(this);
        // Makes the table selection available to the workbench selection service.
        getSite().setSelectionProvider(viewer);


        viewer.addOpenListener(new IOpenListener() {
            @Override
            public void open(OpenEvent event) {
                // An open event on the table runs a workbench command instead of opening the
                // wizard directly; any exception from the handler service is rethrown as a
                // RuntimeException whose message is the command id.
                IHandlerService handlerService = getSite().getService(IHandlerService.class);
                try {
                    handlerService.executeCommand("de.tordelia.wizepanel.ide.views.adapters.CallAdapterEditor", null);
                } catch (Exception e) {
                    throw new RuntimeException("de.tordelia.wizepanel.ide.views.adapters.CallAdapterEditor not found");
                }
            }
        });

        viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // Only Edit and Delete follow the selection here; the enable toggle's state and
                // label are set when the context menu is about to show.
                StructuredSelection ss = (StructuredSelection) viewer.getSelection();
                edit_item.setEnabled(!ss.isEmpty());
                delete_item.setEnabled(!ss.isEmpty());

            }
        });

        edit_item = new Action("Edit") {
            @Override
            public void run() {
                StructuredSelection ss = (StructuredSelection) viewer.getSelection();
                if (ss.isEmpty()) return;
                // Only the first element is used, even when several rows are selected.
                AbstractAdapterConfiguration adapter = (AbstractAdapterConfiguration) ss.getFirstElement();
                open_wizard(adapter);
            }
        };
        edit_item.setImageDescriptor(Utils.ICON_EDIT);
        // Starts disabled because the view opens with nothing selected and no selection event has
        // fired yet.
        edit_item.setEnabled(false);

        // Created without a label; the menu listener sets its text to Disable or Enable from the
        // selected adapter's current state each time the menu opens.
        final Action enabled_or_disabled = new Action() {
            @Override
            public void run() {
                StructuredSelection ss = (StructuredSelection) viewer.getSelection();
                if (ss.isEmpty()) return;
                AbstractAdapterConfiguration selected_adapter = (AbstractAdapterConfiguration) ss.getFirstElement();
                // The flag is flipped on the configuration object held by the manager, then the
                // whole manager is saved.
                selected_adapter.setEnabled(!selected_adapter.isEnabled());
                WPServer.adapterManager().save();
            }
        };

        final Action rename_item = new Action("Rename...") {
            @Override
            public void run() {
                StructuredSelection ss = (StructuredSelection) viewer.getSelection();
                if (ss.isEmpty()) return;
                final AbstractAdapterConfiguration selected_adapter = (AbstractAdapterConfiguration) ss.getFirstElement();
                // The dialog is prefilled with the current name and titled with it.
                InputDialog inputDialog = new InputDialog(
                        Display.getCurrent().getActiveShell(),
                        MessageFormat.format("New Name for {0}", selected_adapter.getName()),
                        "New name (valid characters: " + REGEXP_NAME_DESC + ")",
                        selected_adapter.getName(),
                        new IInputValidator() {
                            @Override
                            public String isValid(String newText) {
                                // InputDialog calls this on every text change, and a null result
                                // enables OK. Worked cases: "ab c" fails the pattern; the
                                // adapter's unchanged name passes; any other name passes only when
                                // getAdapterByName, asked with the license manager, returns null.
                                if(newText != null && !newText.isEmpty()) {
                                    if(!newText.matches(REGEXP_NAME)) return "Name contains invalid characters.";
                                    if(!newText.trim().isEmpty()) {
                                        final String oldName = selected_adapter.getName();
                                        if(newText.equals(oldName) || WPServer.adapterManager().getAdapterByName(WPServer.getLicenseManager(), newText) == null)
                                            return null;
                                        else
                                            return "Adapter with this name already exists.";
                                    }
                                    else {
                                        return "Name must not be empty.";
                                    }
                                } else return "Name must not be empty.";
                            }
                        });

                // Cancel leaves everything untouched.
                if(inputDialog.open() == Window.OK) {
                    // Captured before setName because the server, Schadchen and group updates
                    // below are keyed by the old name.
                    final String oldName = selected_adapter.getName();

                    selected_adapter.setName(inputDialog.getValue());
                    // Server updates stay halted while the adapter, the Schadchen data and the
                    // groups are renamed one after another, and resume only after the adapter
                    // manager is saved.
                    WPServer.haltUpdates();
                    WPServer.adapter_rename(oldName, inputDialog.getValue());
                    WPServer.getSchadchen().renameAdapter(oldName, inputDialog.getValue());
                    WPServer.saveSchadchen();
                    // Replaces the old name in each group's adapter list and saves the groups.
                    renameAdapterFromGroups(oldName, inputDialog.getValue());
                    WPServer.adapterManager().save();
                    WPServer.resumeUpdates();
                }
            }
        };

        delete_item = new Action("Delete") {
            @Override
            public void run() {
                StructuredSelection ss = (StructuredSelection) viewer.getSelection();
                if (ss.isEmpty()) return;
                AbstractAdapterConfiguration selected_adapter = (AbstractAdapterConfiguration) ss.getFirstElement();
                // The doubled single quotes in the MessageFormat pattern each produce one literal
                // quote around the name.
                if (MessageDialog.openConfirm(getViewSite().getShell(), "Delete Adapter", MessageFormat.format("Do you really want to delete adapter ''{0}''?", selected_adapter.getName()))) {
                    // Each open adapter editor whose title equals the adapter name is closed with
                    // a save prompt before anything is removed.
                    IEditorReference[] editorRefs = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();
                    for (IEditorReference editorRef : editorRefs) {
                        // getEditor(false) does not restore editors, so editors not yet restored
                        // return null, fail the instanceof check and are skipped.
                        Object editor = editorRef.getEditor(false);
                        if (editor instanceof de.tordelia.wizepanel.ide.views.adapters.AdapterEditor) {
                            if (editorRef.getName().equals(selected_adapter.getName())) {
                                // abort deletion if the user cancels closing the open editor
                                if (!PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor(editorRef.getEditor(false), true)) {
                                    return;
                                }
                            }
                        }
                    }
                    // Groups are cleaned before the adapter itself is removed and the manager is
                    // saved.
                    removeAdapterFromGroups(selected_adapter.getName());
                    WPServer.adapterManager().removeAdapter((AbstractAdapterConfiguration) ss.getFirstElement());
                    WPServer.adapterManager().save();
                }
            }
        };
        delete_item.setImageDescriptor(Utils.ICON_DELETE);
        delete_item.setEnabled(false);

        // Context menu order: Edit, separator, the enable toggle, Rename, separator, Delete.
        MenuManager menu_mgr = new MenuManager();
        menu_mgr.add(edit_item);
        menu_mgr.add(new Separator());
        menu_mgr.add(enabled_or_disabled);
        menu_mgr.add(rename_item);
        menu_mgr.add(new Separator());
        menu_mgr.add(delete_item);

        // Runs before each display of the menu, so the toggle's label always matches the adapter
        // selected at that moment.
        menu_mgr.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(IMenuManager manager) {
                StructuredSelection ss = (StructuredSelection) viewer.getSelection();

                if (ss.isEmpty()) {
                    enabled_or_disabled.setEnabled(false);
                    return;
                }

                AbstractAdapterConfiguration selected_adapter = (AbstractAdapterConfiguration) ss.getFirstElement();
                enabled_or_disabled.setEnabled(true);
                enabled_or_disabled.setText(selected_adapter.isEnabled() ? "Disable" : "Enable");
            }
        });
        // The menu is attached to the table widget, not to the viewer.
        viewer.getTable().setMenu(menu_mgr.createContextMenu(viewer.getTable()));
        create_toolbar();
    }

    /**
     * Removes every occurrence of the name from each group's adapter list, then adds each group
     * back to the group manager as a new GroupData with id "0" and the other fields copied, and
     * saves the groups. The iterator edits gd.adapters in place, and that same list object is
     * passed to the new GroupData.
     */
    private void removeAdapterFromGroups(String adapterName) {
        List<GroupData> newGroups = new LinkedList<GroupData>();
        // The raw cast through List makes the manager's list usable as List<GroupData>. New groups
        // are collected first and added after the loop, so no add happens while the manager's
        // groups are being iterated.
        for (GroupData gd : (List<GroupData>) (List) GroupManager.getManager().getGroups()) {
            List<String> adapterList = gd.adapters;
            Iterator<String> lit = adapterList.iterator();
            while (lit.hasNext()) {
                if (lit.next().equals(adapterName)) {
                    lit.remove();
                }
            }
            // Each group is rebuilt and added again, including groups that never held the name.
            GroupData newGd = new GroupData(gd.name, "0", gd.templates, adapterList, gd.wizpanels,
                    gd.simpleRooms,
                    gd.historyDuration, gd.timeTableStart, gd.localeLang);

            newGroups.add(newGd);
        }
        for (GroupData gd : newGroups) {
            GroupManager.getManager().add(gd);
        }
        WPServer.saveGroups();
    }

    /**
     * Does the same rebuild as removeAdapterFromGroups, except that a group which held the old
     * name gets the new name appended once at the end. For example [a, old, b] becomes [a, b,
     * new], and [old, old] becomes [new].
     */
    private void renameAdapterFromGroups(String oldAdapterName, String newAdapterName) {
        List<GroupData> newGroups = new LinkedList<GroupData>();
        for (GroupData gd : (List<GroupData>) (List) GroupManager.getManager().getGroups()) {
            List<String> adapterList = gd.adapters;
            Iterator<String> lit = adapterList.iterator();
            boolean found = false;
            while (lit.hasNext()) {
                if (lit.next().equals(oldAdapterName)) {
                    lit.remove();
                    found = true;
                }
            }
            // found keeps duplicates of the old name from producing several copies of the new
            // name.
            if (found) adapterList.add(newAdapterName);

            GroupData newGd = new GroupData(gd.name, "0", gd.templates, adapterList, gd.wizpanels,
                    gd.simpleRooms,
                    gd.historyDuration, gd.timeTableStart, gd.localeLang);

            newGroups.add(newGd);
        }
        for (GroupData gd : newGroups) {
            GroupManager.getManager().add(gd);
        }
        WPServer.saveGroups();
    }

    @Override
    public void setFocus() {
    }

    @Override
    public void dispose() {
        // Unregistering stops the manager from calling changed() after the view and its table are
        // gone.
        WPServer.adapterManager().removeChangeListener(this);
        super.dispose();
    }

    /**
     * Adds New, which opens the wizard without a configuration, and the shared edit_item, so Edit
     * is enabled or disabled in the toolbar and the menu together.
     */
    private void create_toolbar() {

        Action new_adap = new Action("New") {
            @Override
            public void run() {
                open_wizard(null);
            }
        };
        new_adap.setImageDescriptor(ADAPTER_ICON);
        IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
        mgr.add(new_adap);
        mgr.add(new Separator());
        mgr.add(edit_item);
    }

    /**
     * Opens the wizard, blank for a null config and prefilled otherwise, and decides whether its
     * result is saved. For an existing adapter it sets the server lock and reads the latest editor
     * before the dialog opens; Cancel lifts the lock. On OK it checks that the name still exists
     * in the manager, then compares the latest editor again: if it is unchanged and lifting the
     * lock succeeds, the result is saved; otherwise the user is asked, and only the first button
     * (index 0) saves.
     */
    public void open_wizard(final AbstractAdapterConfiguration config) {

        // Stays empty for a new adapter, for which no lock or editor check happens.
        String latesteditorUser = "";
        final AdapterWizard wizard = new AdapterWizard(config);
        final WizardDialog dialog = new WizardDialog(getViewSite().getShell(), wizard);
        // create() builds the shell so its title can be set before open().
        dialog.create();
        dialog.getShell().setText(config == null ? "New Adapter" : "Edit Adapter");
        if (config != null) {
            WPServer.setLockForAdapter(config.getName());
            latesteditorUser = WPServer.getLatesetAdapEditor(config.getName());
        }
        // Blocks until the dialog closes.
        Integer res = dialog.open();
        if (res == Window.CANCEL && config != null) {
            WPServer.liftLockForAdapter(config.getName());
        }
        if (res == Window.OK) {

            if (config != null) {
                // Set only when an adapter with the same name is still among the manager's
                // adapters; if none is found, the lock is lifted and a warning is shown without
                // saving.
                boolean authorized = false;
                for (AbstractAdapterConfiguration g : WPServer.adapterManager().getAllAdapters()) {
                    if (g.getName().equals(config.getName()))
                        authorized = true;
                }
                if (authorized) {

                    // A fresh read is compared with the value read before the dialog opened; a
                    // difference takes the conflict branch below.
                    if (WPServer.getLatesetAdapEditor(config.getName()).equals(latesteditorUser)) {
                        // A false result from lifting the lock leads to the overwrite prompt
                        // rather than a direct save.
                        if (WPServer.liftLockForAdapter(config.getName()) == false) {

                            int result = new MessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "User Conflict", null, "another user is currently modifying this Adapter, do you want to overwrite it?", MessageDialog.WARNING, new String[] { "Force Overwrite", "Cancel" }, 0).open();
                            if (result == 0) {
                                saveAdap(wizard, config);
                                // The latest editor is updated only after a save, not when the
                                // prompt is cancelled.
                                WPServer.setLatesetAdapEditor(config.getName());
                            }

                        } else {
                            saveAdap(wizard, config);
                            WPServer.setLatesetAdapEditor(config.getName());
                        }
                    } else { // user Conflict was detected!
                        // The lock is lifted before the prompt, so it is released whichever button
                        // is chosen.
                        WPServer.liftLockForAdapter(config.getName());
                        int result = new MessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "User Conflict", null, "another user has modified this Adapter, do you want to overwrite it?", MessageDialog.WARNING, new String[] { "Force Overwrite", "Cancel" }, 0).open();
                        if (result == 0) {
                            saveAdap(wizard, config);
                            WPServer.setLatesetAdapEditor(config.getName());
                        }
                    }
                } else {
                    WPServer.liftLockForAdapter(config.getName());
                    MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Not authorized", "You can not change this adapter due to your access limitation.");
                }
            } else {
                // New adapters skip every lock, authorization and conflict check.
                saveAdap(wizard, config);
            }
        }
    }

    /**
     * Makes adapterName a member of exactly the groups named in groups. It loops over a copy of
     * the manager, made by passing toString through fromString, while changed groups are added to
     * the shared manager with new lists from copyList. Example: groups is [A] and the adapter is
     * only in B, so A gets the name appended, B loses it, and other groups stay untouched. Unlike
     * the rename and delete helpers, it keeps each group's id.
     */
    private void setGroupsForAdapter(final String adapterName, final List<String> groups) {
        GroupManager gm = new GroupManager();
        gm.fromString(GroupManager.getManager().toString());
        for (GroupData data : (List<GroupData>) (List) gm.getGroups()) {
            if (groups.contains(data.name)) {
                if (!data.adapters.contains(adapterName)) {
                    List<String> adapters = copyList(data.adapters);
                    adapters.add(adapterName);
                    GroupData group = new GroupData(data.name, data.id, data.templates, adapters, data.wizpanels, data.simpleRooms, data.historyDuration, data.timeTableStart, data.localeLang);
                    GroupManager.getManager().add(group);
                }
            } else if (data.adapters.contains(adapterName)) {
                List<String> adapters = copyList(data.adapters);
                // remove(Object) drops only the first occurrence of the name.
                adapters.remove(adapterName);
                GroupData group = new GroupData(data.name, data.id, data.templates, adapters, data.wizpanels, data.simpleRooms, data.historyDuration, data.timeTableStart, data.localeLang);
                GroupManager.getManager().add(group);
            }
        }

        WPServer.saveGroups();
    }

    /**
     * Returns a shallow copy in a new ArrayList, so changes to it leave the snapshot's list
     * unchanged.
     */
    public List<String> copyList(List<String> oldList) {
        List<String> newList = new ArrayList<String>();
        for (int i = 0; i < oldList.size(); i++) newList.add(oldList.get(i));
        return newList;
    }

    /**
     * Takes the adapter built by the wizard's selected page and assigns its groups. It then either
     * adds that adapter to the manager (config null) or copies its raw data and name into the
     * existing config, and saves. If the page is neither a CsvWizardPage nor an AdapterWizardPage,
     * new_adapter stays null and nothing is changed.
     */
    public void saveAdap(AdapterWizard wizard, AbstractAdapterConfiguration config) {

        AbstractAdapterConfiguration new_adapter = null;
        if (wizard.getSelectedAdapterPage() instanceof CsvWizardPage) {
            new_adapter = ((CsvWizardPage) wizard.getSelectedAdapterPage()).getAdapter();
            // Every CSV adapter built here is given setIntervalSecs(10).
            new_adapter.setIntervalSecs(10);

        } else if (wizard.getSelectedAdapterPage() instanceof AdapterWizardPage) {
            new_adapter = wizard.getSelectedAdapterPage().getAdapter();
        }
        if (new_adapter != null) {
            // Group membership is set under the adapter's new name, before an edit copies that
            // name onto config.
            setGroupsForAdapter(new_adapter.getName(), wizard.getAdapterGroups());
            if (config == null) {
                WPServer.adapterManager().addAdapter(new_adapter);
            } else {
                // The existing object is updated in place, so references to it held elsewhere,
                // such as the table's, stay valid.
                config.importRawData(new_adapter.getData());
                config.setName(new_adapter.getName());
            }
            WPServer.adapterManager().save();
        }

    }

    @Override
    public void changed() {
        // asyncExec runs the reload on the UI thread whichever thread calls changed(), and the new
        // input is sorted again by the content provider.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                viewer.setInput(WPServer.adapterManager().getAllAdapters());
            }
        });
    }
}
