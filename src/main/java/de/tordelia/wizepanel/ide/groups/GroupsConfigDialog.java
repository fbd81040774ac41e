/*
 * Lets the user create, change and delete groups in a dialog whose list mirrors the groups held by
 * GroupManager. The list is filled from GroupManager when the dialog area is built, right after
 * users are reloaded through WPServer. The New, Edit and Delete buttons change GroupManager and
 * the list at once, and Delete also strips the group from the assignments of each internal-role
 * user. Nothing is written back until OK saves groups and users through WPServer; Cancel and
 * closing the window reload both instead, so the edits are dropped. The three button icons live as
 * long as the dialog and are disposed in close().
 */
package de.tordelia.wizepanel.ide.groups;

import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.users.UserData;
import de.tordelia.wizepanel.core.users.UserManager;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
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

class GroupsConfigDialog extends TitleAreaDialog {
	
	/**
	 * Created in create_sources_selection, so fill_group_list can only run after it.
	 */
	private List groups;
	/**
	 * These images belong to this dialog and must be disposed, which close() does before closing
	 * the window.
	 */
	private final Image new_icon = Utils.ICON_NEW.createImage();
	private final Image edit_icon = Utils.ICON_EDIT.createImage();
	private final Image delete_icon = Utils.ICON_DELETE.createImage();

	public GroupsConfigDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	public boolean close() {
		new_icon.dispose();
		edit_icon.dispose();
		delete_icon.dispose();
		return	super.close();
	}
	
	@Override
	public void create() {
		super.create();
		setTitle("Group Configuration");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		GridData gd;
		GridLayout gl;
		
		Composite composite = new Composite(parent, SWT.NONE);
		gl = new GridLayout(1, false);
		composite.setLayout(gl);		
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);
		
		// Must come before fill_group_list, which writes into the list widget created here.
		create_sources_selection(composite);
		
		fill_group_list();
		
		return composite;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Groups");
	}

	protected final Group create_sources_selection(Composite parent)
	{
		// One grid row per button, so the list in the second column stands beside New, Edit and
		// Delete stacked in the first column.
		final int ROW_SPAN_BUTTONS = 3;
		
		Group sourcesGroup = new Group(parent, SWT.NONE);
		sourcesGroup.setText("groups");
		sourcesGroup.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		GridLayout layout = new GridLayout(2, false);
		sourcesGroup.setLayout(layout);
		
		final Button b_new = new Button(sourcesGroup, SWT.PUSH );
		b_new.setImage(new_icon);
		b_new.setToolTipText("New");
		b_new.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent arg0)
			{
				// Rejects the name "none", which removeGroupFromUsers stores for an empty
				// assignment, as well as an empty name and any name already in the list; typing
				// "admins" while the list holds "admins" gives "Group already exists.".
				AddGroupDialog ad = new AddGroupDialog(getShell()
						, "New Group", "", new IInputValidator() {
					@Override
					public String isValid(String newText) {
						if (newText.equals("none")) return "you can't use this name.";
						if (newText.isEmpty()) return "Name cannot be empty.";
						for (String s: groups.getItems()) {
							if (s.equals(newText)) return "Group already exists.";
						}
						return null;
					}
				});
				if (ad.open() == Window.OK) {
					// The group is stored in the manager first and only then shown in the list.
					GroupManager.getManager().add(ad.getGroup(), "0", ad.getTemplates(), ad.getAdapters(), ad.getWizePanels(), ad.getSimpleRooms(), ad.getHistoryDuration(), ad.getStartDay(), ad.getLocaleLang());
					groups.add(ad.getGroup());
				}
			}
		});
		b_new.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
		
		groups = new List(sourcesGroup, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
		GridData groups_gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, ROW_SPAN_BUTTONS);
		groups_gd.heightHint = 150;
		groups.setLayoutData(groups_gd);
		
		final Button edit_button = new Button(sourcesGroup, SWT.PUSH);
		edit_button.setImage(edit_icon);
		edit_button.setToolTipText("Edit");
		edit_button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent arg0)
			{
				// Editing needs exactly one selected group; with none or several selected the
				// click does nothing.
				if (groups.getSelectionCount() != 1) return;				
				String name = groups.getSelection()[0];
				
				AddGroupDialog ad = new AddGroupDialog(getShell(), "Change Group", name,
						new IInputValidator() {
					@Override
					public String isValid(String newText) {
						return null;
					}
				});
				
				if (ad.open() == Window.OK) {
					// The changed settings are handed to GroupManager.add again under the name the
					// dialog returns.
					GroupManager.getManager().add(ad.getGroup(), "0", 
							ad.getTemplates(), ad.getAdapters(), ad.getWizePanels(), ad.getSimpleRooms(), 
							ad.getHistoryDuration(), ad.getStartDay(), ad.getLocaleLang());
					verifyInput();
				}

			}
		});
		edit_button.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
		
		final Button b_del = new Button(sourcesGroup, SWT.PUSH );
		b_del.setImage(delete_icon);
		b_del.setToolTipText("Delete");
		b_del.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent arg0)
			{
				String[] selection = groups.getSelection();
				if (selection == null) return;
				
				// Each selected name is removed from the manager, from the list and from users'
				// assignments, one name at a time.
				for (String remove: selection) {
					GroupManager.getManager().remove(remove);
					groups.remove(remove);
					
					removeGroupFromUsers(remove);
				}
				verifyInput();
			}
		});
		b_del.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
		
		return sourcesGroup;
	}
	
	/**
	 * Rewrites assignedGroup and mainGroup of each internal-role user so they no longer name the
	 * deleted group. Users are rebuilt as new UserData objects and passed to UserManager.replace
	 * only after the loop over getUsers() ends, so the collection being iterated is not changed
	 * during the loop. Users who never had the group are still replaced, with the same groups.
	 */
	private void removeGroupFromUsers(final String name) {
		java.util.List<UserData> new_list = new LinkedList<UserData>();
		
		for (UserData user: UserManager.getManager().getUsers()) {
			if (!user.role.internal) continue;
			
			// assignedGroup is a list joined by ", "; with name "b", "a, b, c" becomes [a, c] and
			// is joined back to "a, c".
			String old_assigned_groups[] = user.assignedGroup.split(", ");
								
			/*
			 * split old assigned groups into a list without the removed group
			 */			
			java.util.List<String> new_assinged_groups = new LinkedList<String>(Arrays.asList(old_assigned_groups));
			// The LinkedList copy is needed because the fixed-size list from Arrays.asList cannot
			// remove; removing through the iterator keeps the loop valid and drops every entry
			// equal to name.
			for (Iterator<String> iter = new_assinged_groups.iterator(); iter.hasNext(); ) {
				 String to_check = iter.next();
			    if (to_check.equals(name)) {
					iter.remove();
			    }
			}
			
			/*
			 * Build a new assigned_groups string.
			 */
			String assigned_groups = "";
			String main_group = user.mainGroup;
			for (String new_group: new_assinged_groups) {
				assigned_groups += assigned_groups == "" ? new_group : (", " + new_group);
			}
			
			/*
			 * an empty assignment is stored as "none"
			 */
			if (assigned_groups.isBlank()) assigned_groups = "none";
			
			/*
			 * change main groups
			 */
			if (name.equals(user.mainGroup)) {
				// When the deleted group was the main group, the first remaining group takes its
				// place, so "a, c" makes "a" the main group; with nothing left the main group
				// becomes "".
				if (!assigned_groups.equals("none")) {
					/*
					 * take first as main group
					 */
					main_group = new_assinged_groups.get(0); 
				} else {
					main_group = "";
				}
			}
			
			UserData new_user = new UserData(user.name, user.password, user.role, assigned_groups, main_group, "");
			new_list.add(new_user);
		}
		
		for (UserData new_user: new_list) {
			UserManager.getManager().replace(new_user.name, new_user.name, new_user.password, new_user.role, new_user.assignedGroup, new_user.mainGroup);
		}
	}
	
	private void fill_group_list() 
	{
		// Users are reloaded first; the group names come from GroupManager as it holds them now.
		WPServer.loadUsers();
		
		// Clears old entries so that filling the list again does not duplicate names.
		groups.removeAll();

		for (GroupData group: GroupManager.getManager().getGroups()) {
			groups.add(group.name);
		}
		
		verifyInput();
	}
	
	@Override
	protected void okPressed() {
		// Users are saved too, because deleting a group can change their assignments.
		WPServer.saveGroups();
		WPServer.saveUsers();
		
		super.okPressed();
	}
	
	@Override
	protected void cancelPressed() {
		// Reverting means reloading groups by force and reloading users, which drops every change
		// made through the managers in this dialog.
		WPServer.forceLoadGroups();
		WPServer.loadUsers();
		
		super.cancelPressed();
	}
	
	@Override
	protected void handleShellCloseEvent() {
		// Closing the window or pressing Escape discards every change, the same as Cancel.
		cancelPressed();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	/**
	 * OK stays enabled unless the title area shows a non-empty error message. getButton returns
	 * null before the button bar exists, as when fill_group_list runs from createDialogArea, and
	 * the null check covers that.
	 */
	private void verifyInput() {
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null)
			ok.setEnabled(!(getErrorMessage() != null && !getErrorMessage().isEmpty()));
	}
	
}
