/*
 * Manages the server's list of simple-event rooms: creating, editing and deleting rooms in a graph
 * fetched from WPServer when the dialog area is built. Edits work on that graph in place, and
 * okPressed hands it back to the simple-events store. Renames and deletions also rewrite the
 * "calendars" data of every adapter and the room lists of every group that name the room, and save
 * these at once, before OK. Editing a room opens RoomEditDialog on the same graph and then applies
 * the returned name and subrooms. updateSourceList keeps the visible list a case-insensitively
 * sorted copy of the graph's room names.
 */
package de.tordelia.wizepanel.ide.simple_events;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.types.SimpleEventsRoom;
import de.tordelia.wizepanel.core.adapters.types.SimpleEventsRoomGraph;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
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
import org.eclipse.swt.widgets.Shell;
import org.json.JSONException;

class ServerConfigDialog extends TitleAreaDialog {

    private static final Logger logger = LogManager.getLogger(ServerConfigDialog.class);
    /**
     * Kept so that RoomEditDialog can be opened on the same parent shell.
     */
    Shell parent = null;
    private List sources;
    /**
     * Stays null until createDialogArea runs get_room_list. The button handlers and okPressed all
     * rely on it being set by then.
     */
    private SimpleEventsRoomGraph rooms = null;

    private final Image new_icon;
    private final Image edit_icon;
    private final Image delete_icon;

    /**
     * Create the dialog.
     */
    public ServerConfigDialog(Shell parent) {
        super(parent);
        this.parent = parent;

        new_icon = Utils.ICON_NEW.createImage();
        edit_icon = Utils.ICON_EDIT.createImage();
        delete_icon = Utils.ICON_DELETE.createImage();
    }

    @Override
    public boolean close() {
        new_icon.dispose();
        edit_icon.dispose();
        delete_icon.dispose();

        return super.close();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));
        area.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        this.create_sources_selection(area);
        // Must follow create_sources_selection, since updateSourceList clears and fills the
        // sources widget.
        this.get_room_list();

        return area;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);

        newShell.setText("Simple Events");
    }

    protected final Group create_sources_selection(Composite parent) {
        Group container = new Group(parent, SWT.NONE);
        container.setText("Rooms");
        container.setLayoutData(new GridData(GridData.FILL, SWT.NONE, true, false));
        // Two columns: the button stack on the left, and the room list on the right spanning the
        // three button rows.
        container.setLayout(new GridLayout(2, false));

        {
            final int span = 3;
            Button new_source = new Button(container, SWT.PUSH);
            new_source.setImage(new_icon);
            new_source.setToolTipText("New");
            new_source.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    // Dialog for user input
                    InputDialog dlg = new InputDialog(getShell(), "New Source", "Name", "", new IInputValidator() {

                        @Override
                        public String isValid(String newText) {
                            // New names are checked against the visible list, which
                            // updateSourceList keeps equal to the graph's rooms.
                            if (newText.isEmpty())
                                return "Name cannot be empty.";

                            for (String string : sources.getItems()) {
                                if (string.equals(newText)) {
                                    return "Source already exists.";
                                }
                            }
                            return null;
                        }
                    });

                    if (dlg.open() == Window.OK) {
                        // The name is appended to the end of the widget and is not re-sorted until
                        // the next updateSourceList.
                        sources.add(dlg.getValue());
                        rooms.addRoom(dlg.getValue());
                    }
                }
            });
            new_source.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
            sources = new List(container, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
            GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true, 1, span);
            gd.heightHint = 150;
            sources.setLayoutData(gd);

            final Button edit_source = new Button(container, SWT.PUSH);
            edit_source.setImage(edit_icon);
            edit_source.setToolTipText("Edit");
            edit_source.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    // Editing needs exactly one selected room; zero or several do nothing.
                    if (sources.getSelectionCount() != 1)
                        return;

                    String selectedRoom = sources.getSelection()[0];
                    java.util.List<SimpleEventsRoom> subrooms = rooms.getSubRooms(selectedRoom);

                    // Passes the shared graph, so a rename done inside that dialog already applies
                    // to it.
                    RoomEditDialog dlg = new RoomEditDialog(ServerConfigDialog.this.parent, selectedRoom, subrooms, rooms);
                    if (dlg.open() == Window.OK) {
                        // Updates are halted across the whole change and resumed once everything
                        // is saved.
                        WPServer.haltUpdates();
                        if (!selectedRoom.equals(dlg.getRoomName())) {
                            String rName = dlg.getRoomName();
                            sources.setItem(sources.getSelectionIndex(), rName);
                            // Adapters and groups are renamed before the graph, and
                            // updateSourceList then re-sorts the list under the new name.
                            renameRoomFromAdapters(selectedRoom, rName);
                            renameRoomFromGroups(selectedRoom, rName);
                            rooms.renameRoom(selectedRoom, rName);

                            updateSourceList();
                        }
                        // Subrooms are stored under the final name, so this works whether or not
                        // the room was renamed.
                        rooms.setSubRooms(dlg.getRoomName(), dlg.getSubrooms());

                        WPServer.saveSchadchen();

                        WPServer.resumeUpdates();
                    }
                }
            });
            edit_source.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));

            final Button delete_source = new Button(container, SWT.PUSH);
            delete_source.setImage(delete_icon);
            delete_source.setToolTipText("Delete");
            delete_source.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    if (sources.getSelection() == null)
                        return;

                    for (String item : sources.getSelection()) {
                        // An empty result means no adapter references the room, and it is deleted
                        // without asking. Otherwise the user has to confirm, and a refusal leaves
                        // that room untouched.
                        String adapterName = deleteWarning(item);
                        if (!adapterName.isBlank()) {
                            if (MessageDialog.openConfirm(getShell(), "Delete simple event", MessageFormat.format(
                                    "simple event ''{0}'' is a part of the adapter ''{1}'', are you sure?", item,
                                    adapterName))) {
                                // Groups and adapters are cleaned first, then the list entry and
                                // the graph node. The same order is used in both branches.
                                removeRoomFromGroups(item);
                                removeRoomFromAdapters(item);
                                sources.remove(item);
                                rooms.removeRoom(item);
                            }
                        } else {
                            removeRoomFromGroups(item);
                            removeRoomFromAdapters(item);
                            sources.remove(item);
                            rooms.removeRoom(item);
                        }
                    }
                }
            });
            delete_source.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
        }
        return container;
    }

    /**
     * Returns the name of the first adapter whose "calendars" list contains the room, or an empty
     * string when none does.
     */
    private String deleteWarning(String room) {
        String adapterName = "";
        for (AbstractAdapterConfiguration adapter : WPServer.adapterManager().getAllAdapters()) {
            if (adapter.getDataAsList("calendars").contains(room)) {
                adapterName = adapter.getName();
                break;
            }
        }

        return adapterName;
    }

    private void get_room_list() {
        rooms = WPServer.getSimpleEvents().rooms();

        updateSourceList();
    }

    private void renameRoomFromAdapters(String oldName, String newName) {

        for (AbstractAdapterConfiguration adapter : WPServer.adapterManager().getAllAdapters()) {
            // The old name is removed and the new one appended, so its position changes. Example:
            // calendars [A, B, C] with B renamed to X become [A, C, X].
            if (adapter.getDataAsList("calendars").contains(oldName)) {
                java.util.List<String> new_calendars = new ArrayList<>();
                for (String calendar : adapter.getDataAsList("calendars")) {
                    if (!calendar.equals(oldName))
                        new_calendars.add(calendar);
                }

                new_calendars.add(newName);

                adapter.setData("calendars", new_calendars);
                // Sources stored for this adapter are renamed too, so they match the new calendar
                // name.
                WPServer.getSchadchen().renameSource(adapter.getName(), oldName, newName);
            }
        }
        // Saved once after all adapters have been updated, whether or not any of them changed.
        WPServer.adapterManager().save();
    }

    private void removeRoomFromAdapters(String roomName) {

        for (AbstractAdapterConfiguration adapter : WPServer.adapterManager().getAllAdapters()) {
            if (adapter.getDataAsList("calendars").contains(roomName)) {
                java.util.List<String> new_calendars = new ArrayList<>();
                for (String calendar : adapter.getDataAsList("calendars")) {
                    if (!calendar.equals(roomName))
                        new_calendars.add(calendar);
                }

                // Every occurrence of the room is dropped and the other calendars keep their
                // order.
                adapter.setData("calendars", new_calendars);
            }
        }
        WPServer.adapterManager().save();
    }

    private void removeRoomFromGroups(String roomName) {
        java.util.List<GroupData> changed_groups = new LinkedList<>();

        for (GroupData group_data : GroupManager.getManager().getGroups()) {

            // This is the group's own list, so the iterator removal below changes it in place as
            // well.
            java.util.List<String> rooms = group_data.simpleRooms;

            Iterator<String> it = rooms.iterator();
            while (it.hasNext()) {
                if (it.next().equals(roomName))
                    it.remove();
            }

            // Every group is rebuilt and re-added, whether or not it held the room, and all of
            // them are saved at the end.
            changed_groups.add(new GroupData(group_data.name, "0", group_data.templates, group_data.adapters,
                    group_data.wizpanels, rooms, group_data.historyDuration, group_data.timeTableStart, group_data.localeLang));
        }

        for (GroupData group_data : changed_groups)
            GroupManager.getManager().add(group_data);

        WPServer.saveGroups();
    }

    private void renameRoomFromGroups(String oldName, String newName) {
        java.util.List<GroupData> changed_groups = new LinkedList<>();

        for (GroupData group_data : GroupManager.getManager().getGroups()) {

            java.util.List<String> rooms = group_data.simpleRooms;
            boolean found = false;

            Iterator<String> it = rooms.iterator();
            while (it.hasNext()) {
                // Every occurrence of the old name is removed, but the new name is appended only
                // once. Example: [A, B, A] with A renamed to Z becomes [B, Z].
                if (it.next().equals(oldName)) {
                    it.remove();
                    found = true;
                }
            }

            if (found)
                rooms.add(newName);

            changed_groups.add(new GroupData(group_data.name, "0", group_data.templates, group_data.adapters,
                    group_data.wizpanels, rooms, group_data.historyDuration, group_data.timeTableStart, group_data.localeLang));
        }

        for (GroupData group_data : changed_groups)
            GroupManager.getManager().add(group_data);

        WPServer.saveGroups();
    }

    private void updateSourceList() {
        this.sources.removeAll();

        try {
            // A JSON failure only skips this log line; the list is still refilled.
            logger.info("get_room_list: {}", this.rooms.toJSON().toString());
        } catch (JSONException e) {
        }

        java.util.List<String> fromlist = new ArrayList<String>(rooms.getAllRooms());
        // Case-insensitive sort, e.g. "b", "A", "c" are shown as "A", "b", "c".
        Collections.sort(fromlist, String.CASE_INSENSITIVE_ORDER);
        for (String fromitem : fromlist) {
            this.sources.add(fromitem);
        }
    }

    @Override
    protected void okPressed() {
        // Pushes the edited graph back to the simple-events store. Adapter and group changes were
        // already saved when they were made.
        WPServer.getSimpleEvents().setRooms(this.rooms);

        super.okPressed();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }
}
