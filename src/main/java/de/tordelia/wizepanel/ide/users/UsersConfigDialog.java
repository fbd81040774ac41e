/*
 * Lets the user maintain the list of panel users in a modal dialog. The user list is loaded from
 * the server when the dialog area is built. The New, Edit and Delete buttons change both the
 * UserManager and the visible list, and OK writes the users back to the server. verifyInput keeps
 * a title-area error and the OK button in step with the list, and OK is disabled while the list is
 * empty. The button images belong to the dialog and are released in close.
 */
package de.tordelia.wizepanel.ide.users;

import de.tordelia.wizepanel.core.users.UserData;
import de.tordelia.wizepanel.core.users.UserData.UserRole;
import de.tordelia.wizepanel.core.users.UserManager;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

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

class UsersConfigDialog extends TitleAreaDialog {
	private List users;
	/**
	 * Images made by createImage are owned here and must be disposed, which close does for all
	 * three.
	 */
	private final Image new_icon = Utils.ICON_NEW.createImage();
	private final Image edit_icon = Utils.ICON_EDIT.createImage();
	private final Image delete_icon = Utils.ICON_DELETE.createImage();

	
	public UsersConfigDialog(Shell parent_shell) {
		super(parent_shell);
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
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The list widget must exist before fill_user_list runs, since that method writes into it.
		create_sources_selection(comp);		
		fill_user_list();
		return comp;
	}

	/**
	 * {@inheritDoc}
	 * Configure the shell so that the users dialog is labeled
	 * appropriately.
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Users");
	}

	/**
	 * Create the list of users together with the buttons to add, edit and
	 * delete users.
	 */
	protected final Group create_sources_selection(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Users");
		group.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		// The grid has two columns, and the list spans three rows. New goes left of the list, and
		// Edit and Delete drop into the left column of rows two and three, so the order in which
		// these widgets are created sets the layout.
		group.setLayout(new GridLayout(2, false));

		// Create the list of users
		int table_style = SWT.V_SCROLL | SWT.BORDER | SWT.MULTI;
		int table_rows = 3;

		Button new_selected = new Button(group, SWT.PUSH);
		new_selected.setImage(new_icon);
		new_selected.setToolTipText("New");		
		new_selected.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The validator rejects an empty name and compares the name case-sensitively with
				// the listed names, so with "bob" listed, "bob" is refused and "Bob" passes.
				UserPasswordDialog user_dialog = new UserPasswordDialog(getShell(), "New User", "", new IInputValidator() {					
					@Override
					public String isValid(String newText) {
						if(newText.isEmpty()) return "Name cannot be empty.";
						for (String user : users.getItems()) {
							if(user.equals(newText)) return "User already exists.";
						}
						
						return null;
					}
				});
				
				if(user_dialog.open() == Window.OK) {
					// A super user is stored with role ADMIN and "superGroup" for both group
					// values; any other user gets role INTERNAL with the group and main group
					// taken from the dialog.
					UserManager.getManager().add(
							user_dialog.getUser(), 
							user_dialog.getPassword(), 
							user_dialog.isSuperUser()?UserRole.ADMIN:UserRole.INTERNAL, 
							user_dialog.isSuperUser()?"superGroup":user_dialog.getGroup(),
							user_dialog.isSuperUser()?"superGroup":user_dialog.getMainGroup());															
					users.add(user_dialog.getUser());
					verifyInput();										
				}
				
			}
			
		});
		new_selected.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));

		this.users = new List(group, table_style);
		GridData gd_users = new GridData(SWT.FILL, SWT.FILL, true, true, 1, table_rows);
		gd_users.heightHint = 150;
		this.users.setLayoutData(gd_users);
		
		Button edit_selected = new Button(group, SWT.PUSH);
		edit_selected.setImage(edit_icon);
		edit_selected.setToolTipText("Edit");
		edit_selected.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Editing works on exactly one selected user; no selection or a multiple selection
				// does nothing.
				if (users.getSelectionCount() != 1) return;
				final String old_value = users.getSelection()[0];
				
				UserPasswordDialog user_dialog = new UserPasswordDialog(getShell(), "Edit User", old_value, new IInputValidator() {
					@Override
					public String isValid(String newText) {
						for (String user : users.getItems()) {
							if(newText.isEmpty()) return "Name cannot be empty.";
							// The edited user's own current name is allowed, so saving without
							// renaming passes.
							if(user.equals(newText) && !newText.equals(old_value)) return "User already exists.";
						}
						
						return null;
					}
				});
				
				if(user_dialog.open() == Window.OK) {
					UserManager.getManager().replace(old_value,
							user_dialog.getUser(), 
							user_dialog.getPassword(), 
							user_dialog.isSuperUser()?UserRole.ADMIN:UserRole.INTERNAL, 
							user_dialog.isSuperUser()?"superGroup":user_dialog.getGroup(),
							user_dialog.isSuperUser()?"superGroup":user_dialog.getMainGroup());
					
					// With exactly one row selected, the selection index is the row of old_value,
					// so that row is renamed in place.
					users.setItem(users.getSelectionIndex(), user_dialog.getUser());
					verifyInput();
				}
				
			}
			
		});
		
		edit_selected.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));		
		
		Button delete_selected = new Button(group, SWT.PUSH);
		delete_selected.setImage(delete_icon);
		delete_selected.setToolTipText("Delete");
        delete_selected.addSelectionListener(new SelectionAdapter() {
  		  @Override
  		  public void widgetSelected(SelectionEvent e) {
  			if (users.getSelection() == null) {
  				return;
  			}
  			// Users are removed one by one. The loop stops at the first user whose id is "0" and
  			// shows the error there, and users handled before it stay deleted.
  			for (String user : users.getSelection()) {   				
  				if (UserManager.getManager().getUser(user).id.equals("0"))
  				{  					
  					setErrorMessage("you can not delete your admin user!");
  					return;
  				}  				
  				else{  					
  				UserManager.getManager().remove(user);
  				users.remove(user);  				
  				}
  			}
  			verifyInput();  			
  		  }
  		});
        delete_selected.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));		

		return group;
	}

	/**
	 * Load the users from the server and fill the list with their names.
	 */
	private void fill_user_list()
	{
		// Loading first makes UserManager reflect the server, and removeAll keeps a second call
		// from duplicating names.
		WPServer.loadUsers();
		this.users.removeAll();
		
		for (UserData user : UserManager.getManager().getUsers()) {
			users.add(user.name);			
		}
		
		verifyInput();
	}
	
	@Override
	protected void okPressed() {
		// Only the OK path saves, so changes made through UserManager reach the server just when
		// the dialog is confirmed.
		WPServer.saveUsers();		
		super.okPressed();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		// TitleAreaDialog builds the dialog area before the button bar, so the earlier verifyInput
		// call found no OK button; this call applies the current state to it.
		verifyInput();
	}
	
	private void verifyInput() {
		if(users.getItemCount() == 0) {
			setErrorMessage("There must be at least one user");
		}else{
			setErrorMessage(null);
		}
		
		// This is null until the button bar exists, hence the check.
		Button okButton = getButton(IDialogConstants.OK_ID);
		if (okButton != null) {
			// An empty error string counts as no error.
			okButton.setEnabled(getErrorMessage() == null || getErrorMessage().isEmpty());
		}		
	}
}
