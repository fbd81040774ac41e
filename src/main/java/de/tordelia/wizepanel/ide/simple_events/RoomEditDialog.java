/*
 * Shows a modal dialog for editing one room of a room graph: renaming it and choosing its subrooms
 * from the graph's other rooms. The constructor takes a copy of the current subroom list, and the
 * two arrow buttons move names between the "available" list and the "subrooms" list while keeping
 * that copy in step. After every move, updateLists rebuilds both SWT lists from the copy and the
 * graph. Adding a room is refused when the edited room is already among its descendants, so the
 * graph cannot gain a loop. The rename is applied to the shared graph at once. The caller reads
 * the final name and subroom list through the getters.
 */
package de.tordelia.wizepanel.ide.simple_events;

import de.tordelia.wizepanel.core.adapters.types.SimpleEventsRoom;
import de.tordelia.wizepanel.core.adapters.types.SimpleEventsRoomGraph;
import de.tordelia.wizepanel.ide.base.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

class RoomEditDialog extends TitleAreaDialog {
    private String roomName;
    private List subroom_list;
    private List available_rooms;
    /**
     * Working copy of the subrooms: add and remove change it, updateLists sorts it, and
     * getSubrooms hands it out.
     */
    private java.util.List<SimpleEventsRoom> subrooms = null;
    /**
     * Shared graph. It is read for room names and descendants, and the edit button renames rooms
     * in it directly.
     */
    private SimpleEventsRoomGraph rooms;

    private final Image arrow_left_icon;
    private final Image arrow_right_icon;
    private final Image edit_icon;

    /**
     * Create the dialog.
     */
    public RoomEditDialog(Shell parentShell, String name, java.util.List<SimpleEventsRoom> subrooms, SimpleEventsRoomGraph rooms) {
        super(parentShell);
        this.roomName = name;
        // Copying means add and remove never touch the caller's list; the caller only sees the
        // changes through getSubrooms.
        this.subrooms = new ArrayList<SimpleEventsRoom>(subrooms);
        this.rooms = rooms;

        // These images belong to the dialog, and close releases them again.
        arrow_left_icon = Utils.ICON_ARROW_LEFT.createImage();
        arrow_right_icon = Utils.ICON_ARROW_RIGHT.createImage();
        edit_icon = Utils.ICON_EDIT.createImage();
    }

    @Override
    public boolean close() {
        // Each image is created once in the constructor, so it is disposed exactly once here
        // before the window closes.
        arrow_left_icon.dispose();
        arrow_right_icon.dispose();
        edit_icon.dispose();

        return super.close();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));
        area.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        // The widgets must exist before updateLists, because updateLists clears and fills both
        // list fields.
        this.create_sources_selection(area);
        this.updateLists();

        return area;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);

        newShell.setText("Simple Events");
    }

    protected final Group create_sources_selection(Composite parent) {
        Group container = new Group(parent, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL, SWT.NONE, true, false));
        // Three columns: available rooms on the left, a button column in the middle, subrooms on
        // the right.
        container.setLayout(new GridLayout(3, false));

        {
            Label l = new Label(container, SWT.NONE);
            l.setText("available Rooms");
            l.setLayoutData(new GridData(SWT.LEAD, SWT.CENTER, false, false));

            Label l2 = new Label(container, SWT.NONE);
            // This label has no text. It fills the middle column of the header row so that
            // "Subrooms" sits above the right list.
            l2.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

            Label l3 = new Label(container, SWT.NONE);
            l3.setText("Subrooms");
            l3.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false));
        }

        {
            final int span = 3;
            available_rooms = new List(container, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
            // The list spans three rows, so the add, edit and remove buttons stack in the middle
            // column beside the two lists.
            GridData gd3 = new GridData(GridData.FILL, GridData.FILL, true, true, 1, span);
            gd3.heightHint = 150;
            available_rooms.setLayoutData(gd3);

            final Button add_room = new Button(container, SWT.PUSH);
            add_room.setImage(this.arrow_right_icon);
            add_room.setToolTipText("Add subroom");
            add_room.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    if (available_rooms.getSelection() != null) {
                        // The whole batch is refused if any selected room would close a loop.
                        // Example: editing "Kitchen" while "Hall" already has "Kitchen" among its
                        // descendants; putting "Hall" under "Kitchen" would make a cycle.
                        boolean allow = true;
                        for (String item : available_rooms.getSelection()) {
                            if (rooms.getAllDescendants(item).contains(roomName)) {
                                allow = false;
                                // The confirm dialog only serves as a notice here; its result is
                                // ignored and nothing is added.
                                MessageDialog.openConfirm(getShell(), "Loop detected", MessageFormat.format(
                                        "Adding ''{1}'' as part of ''{0}'' isn''t possible. ''{0}'' is already part of room ''{1}''. ",
                                        roomName, item));
                                break;
                            }
                        }
                        if (allow) {
                            // This pass only runs once the check above found no loop. Each
                            // selected name moves from the left list to the right list and is
                            // added to the working copy.
                            for (String item : available_rooms.getSelection()) {
                                if (rooms.getAllDescendants(item).contains(roomName))
                                    continue;

                                available_rooms.remove(item);
                                subroom_list.add(item);
                                subrooms.add(new SimpleEventsRoom(item));
                            }

                            // Rebuilding both lists from the working copy and the graph puts the
                            // subrooms back in comparator order.
                            updateLists();
                        }
                    }
                }
            });
            add_room.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));

            subroom_list = new List(container, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
            GridData gd2 = new GridData(GridData.FILL, GridData.FILL, true, true, 1, span);
            gd2.heightHint = 150;
            subroom_list.setLayoutData(gd2);

            final Button edit_room = new Button(container, SWT.PUSH);
            edit_room.setImage(this.edit_icon);
            edit_room.setToolTipText("Edit Room");
            edit_room.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    // Dialog for user input
                    InputDialog dlg = new InputDialog(getShell(), "Edit Room", "Name", roomName,
                            new IInputValidator() {

                                @Override
                                public String isValid(String newText) {
                                    // The validator refuses an empty name and any name the graph
                                    // already has. The current name counts too, so OK stays
                                    // refused until the text differs.
                                    if (newText.isEmpty())
                                        return "Name cannot be empty.";

                                    for (String room : rooms.getAllRooms()) {
                                        if (room.equals(newText)) {
                                            return "Source already exists.";
                                        }
                                    }

                                    return null;
                                }
                            });

                    // The graph is renamed immediately, before this dialog's own OK, and roomName
                    // follows so that updateLists and getRoomName use the new name.
                    if (dlg.open() == Window.OK && !roomName.equals(dlg.getValue())) {
                        rooms.renameRoom(roomName, dlg.getValue());
                        roomName = dlg.getValue();
                    }
                }
            });
            edit_room.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));

            final Button remove_room = new Button(container, SWT.PUSH);
            remove_room.setImage(this.arrow_left_icon);
            remove_room.setToolTipText("Remove subroom");
            remove_room.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    if (subroom_list.getSelection() != null) {
                        // Each selected name goes back to the available list and is dropped from
                        // the working copy. That removal relies on SimpleEventsRoom equality for a
                        // freshly built instance.
                        for (String item : subroom_list.getSelection()) {
                            subroom_list.remove(item);
                            available_rooms.add(item);
                            subrooms.remove(new SimpleEventsRoom(item));
                        }

                        updateLists();
                    }
                }
            });
            remove_room.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));

            available_rooms.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // A selection in one list enables only the button that moves items out of it.
                    // Both buttons start out enabled.
                    add_room.setEnabled(true);
                    remove_room.setEnabled(false);
                }
            });

            subroom_list.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    add_room.setEnabled(false);
                    remove_room.setEnabled(true);
                }
            });
        }

        return container;
    }

    @Override
    protected void okPressed() {
        super.okPressed();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // only an OK button
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    public String getRoomName() {
        return this.roomName;
    }

    /**
     * Returns the internal working list itself, not a copy.
     */
    public java.util.List<SimpleEventsRoom> getSubrooms() {
        return this.subrooms;
    }

    private void updateLists() {
        // Both lists are rebuilt from scratch, so anything added to them directly since the last
        // call is replaced.
        this.subroom_list.removeAll();
        this.available_rooms.removeAll();

        Collections.sort(this.subrooms, new SimpleEventsRoom.RoomComparator());

        for (SimpleEventsRoom room : this.subrooms)
            this.subroom_list.add(room.toString());

        // Subroom names are taken back from the widget in their toString form. These are the names
        // that stay out of the available list.
        java.util.List<String> fromlist = new ArrayList<String>(Arrays.asList(this.subroom_list.getItems()));
        Collections.sort(fromlist, String.CASE_INSENSITIVE_ORDER);
        // Each graph room is offered unless it is already a subroom or is the edited room itself.
        // The offers keep the order of getAllRooms.
        for (String fromitem : this.rooms.getAllRooms()) {
            if (!fromlist.contains(fromitem) && !fromitem.equals(this.roomName))
                this.available_rooms.add(fromitem);
        }
    }
}
