/*
 * Dialog for creating or editing a user: name, password, Normal or Super mode, assigned groups
 * picked through AddGroupsToObjDialog, and a main group chosen among them. An empty user name
 * means a new user; otherwise loadDetails fills the widgets from UserManager. Choosing Super User
 * hides all group controls through setSuperUser. okPressed copies widget contents into fields so
 * the getters still work after the dialog has closed, mapping the "No Groups Assigned" label back
 * to "none".
 */
package de.tordelia.wizepanel.ide.users;

import de.tordelia.wizepanel.core.users.UserData;
import de.tordelia.wizepanel.core.users.UserManager;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.groups.AddGroupsToObjDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class UserPasswordDialog extends TitleAreaDialog {

	private Text text_user;
	private Text text_password;
	private Label lblGroupName;
	private Label lblGroup;
	private String user;
	private String password;
	private String group;
	private String mainGp;
	private boolean superUser = false;
	private Button[] R_mode = new Button[2];
	private final SelectionAdapter RBtn_modified;
	private final Image new_icon;
	private Composite GroupCont;
	Label lblMainGp;
	private Combo mainGp_cb;
	private final String title;
	private final IInputValidator input_validator;
	String[] groupsArr;

	public UserPasswordDialog(Shell parentShell, String title, String user, IInputValidator input_validator) {
		super(parentShell);
		this.title = title;
		this.user = user;
		this.password = "";
		this.input_validator = input_validator;
		// One listener serves both radio buttons; SWT fires selection on the button losing
		// selection as well as on the one gaining it, so the handler reads R_mode[0] rather than
		// the event source. For the user whose id is "0", Normal User disables OK with an error
		// and Super User clears it.
		this.RBtn_modified = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				if (R_mode[0].getSelection()) {
					if (UserManager.getManager().getUser(UserPasswordDialog.this.user).id.equals("0")) {
						setErrorMessage("you cannot change this superUser");
						Button button = getButton(IDialogConstants.OK_ID);
						if (button != null) {
							button.setEnabled(false);
						}
					}
					setSuperUser(false);
				} else {
					if (UserManager.getManager().getUser(UserPasswordDialog.this.user).id.equals("0")) {
						setErrorMessage(null);
						Button button = getButton(IDialogConstants.OK_ID);
						if (button != null) {
							button.setEnabled(true);
						}
					}
					setSuperUser(true);
				}
			}
		};
		// The image is created per dialog and freed in close.
		this.new_icon = Utils.ICON_NEW.createImage();
	}

	@Override
	public boolean close() {
		this.new_icon.dispose();
		return super.close();
	}

	public void create() {
		super.create();
		setTitle(this.title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite area = (Composite) super.createDialogArea(parent);
		// Container
		Composite container = new Composite(area, SWT.NULL);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		container.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout(2, false);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(gridLayout);

		// End Container

		// User Name
		Label label_1 = new Label(container, SWT.NONE);
		label_1.setText("User Name:");

		GridData dataFrom = new GridData();
		dataFrom.grabExcessHorizontalSpace = true;
		dataFrom.horizontalAlignment = GridData.FILL;

		if (this.user.isEmpty()) {
			Button button = getButton(IDialogConstants.OK_ID);
			if (button != null) {
				button.setEnabled(false);
			}
		}
		this.text_user = new Text(container, SWT.BORDER);
		this.text_user.setLayoutData(dataFrom);
		this.text_user.setText(this.user);
		this.text_user.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Without a validator, edits to the name are not checked here; okPressed still
				// rejects a blank name.
				if (UserPasswordDialog.this.input_validator != null) {
					String message = UserPasswordDialog.this.input_validator
							.isValid(UserPasswordDialog.this.text_user.getText());
					setErrorMessage(message);
					Button button = getButton(IDialogConstants.OK_ID);
					if (button != null) {
						button.setEnabled(message == null);
					}
				}
			}
		});
		// End User Name

		// Password
		Label label_2 = new Label(container, SWT.NONE);
		label_2.setText("Password:");

		GridData dataPass = new GridData();
		dataPass.grabExcessHorizontalSpace = true;
		dataPass.horizontalAlignment = GridData.FILL;

		this.text_password = new Text(container, SWT.BORDER | SWT.PASSWORD);
		this.text_password.setLayoutData(dataPass);

		// For Super User
		Label label_mode = new Label(container, SWT.NONE);
		label_mode.setText("Mode:");

		Composite mode_cont = new Composite(container, SWT.NO_BACKGROUND);
		mode_cont.setLayout(new FillLayout());
		mode_cont.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));

		this.R_mode[0] = new Button(mode_cont, SWT.RADIO);
		this.R_mode[0].setText("Normal User");
		// Normal User starts selected; loadDetails switches this for an existing super user.
		this.R_mode[0].setSelection(true);

		this.R_mode[1] = new Button(mode_cont, SWT.RADIO);
		this.R_mode[1].setText("Super User");
		this.R_mode[1].setSelection(false);

		this.R_mode[0].addSelectionListener(this.RBtn_modified);
		this.R_mode[1].addSelectionListener(this.RBtn_modified);
		// End Super User

		// For group name--------------------

		this.lblGroup = new Label(container, SWT.NONE);
		this.lblGroup.setText("Assigned Groups:");

		this.GroupCont = new Composite(container, SWT.NONE);
		this.GroupCont.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		this.GroupCont.setLayout(new GridLayout(2, false));

		GridData dataGroup = new GridData();
		dataGroup.grabExcessHorizontalSpace = true;
		dataGroup.horizontalAlignment = GridData.FILL;

		this.lblGroupName = new Label(this.GroupCont, SWT.SINGLE);
		this.lblGroupName.setLayoutData(dataGroup);
		this.lblGroupName.setText("No Groups Assigned");

		final Button btn_group_add = new Button(this.GroupCont, SWT.PUSH);
		btn_group_add.setImage(this.new_icon);
		btn_group_add.setToolTipText("Set Group");
		btn_group_add.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// choose the assigned groups
				AddGroupsToObjDialog dialog = new AddGroupsToObjDialog(getShell(), lblGroupName.getText(), "", 1);
				if (dialog.open() == Window.OK) {
					
					// groupsArr is rebuilt from the chosen groups and becomes the item list of the
					// main-group combo.
					groupsArr = new String[dialog.getDetails().size()];
					String groupsNames = "";
					int i =0;
					for (String group : dialog.getDetails()) {
						// == compares references, so it is true only while groupsNames is still
						// the initial literal; e.g. picking A then B gives "A, B", the same ", "
						// format checkGroup splits.
						groupsNames += groupsNames == "" ? group : ", " + group;
						groupsArr[i] = group;
						i++;
					}
					// No groups chosen leaves the literal, which becomes the placeholder text that
					// okPressed maps back to "none".
					if (groupsNames == "") {
						groupsNames = "No Groups Assigned";
					}
					
					UserPasswordDialog.this.lblGroupName.setText(groupsNames);
					mainGp_cb.setItems(groupsArr);
					if (groupsArr.length > 0) {
						// A read-only Combo ignores setText for strings not in its items, so the
						// first group is set as a default and the earlier main group, if still
						// among the chosen groups, overrides it.
						mainGp_cb.setText(groupsArr[0]);
					}
					if (mainGp != null) {
						mainGp_cb.setText(mainGp);
					}
				}
			}
		});
		btn_group_add.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));

		// End group name--------------------

		// For main group name--------------------

		this.lblMainGp = new Label(container, SWT.NONE);
		this.lblMainGp.setText("Select main group:");

		this.mainGp_cb = new Combo(container, SWT.READ_ONLY);
		this.mainGp_cb.setLayoutData(dataGroup);

		// Existing users only; for a new user the fields keep their defaults.
		if (!this.user.isEmpty()) {
			loadDetails();
		}

		return area;
	}

	public void loadDetails() {
		UserData data = UserManager.getManager().getUser(this.user);
		if (data != null) {
			// role.internal true means Normal User. Setting a radio selection from code fires no
			// selection event, so setSuperUser is called directly to show or hide the group
			// controls.
			this.R_mode[0].setSelection(data.role.internal);
			this.R_mode[1].setSelection(!data.role.internal);
			if (data.role.internal) {
				this.lblGroupName.setText(checkGroup(data));
				setSuperUser(false);
			} else {
				setSuperUser(true);
			}
			// The stored password goes into the field and is also kept, so getPassword returns it
			// even if the dialog is cancelled.
			this.text_password.setText(data.password);
			this.password = data.password;
		}
	}

	public String checkGroup(UserData data) {
		// "none" or a blank value yields the placeholder text and leaves the combo untouched.
		if (data.assignedGroup.equals("none") || data.assignedGroup.isBlank()) {
			return "No Groups Assigned";
		} else {
			// Splits on ", ", the separator used when the label is built; besides returning the
			// joined names it fills groupsArr, the combo items and mainGp.
			String[] groups = data.assignedGroup.split(", ");
			groupsArr = new String[groups.length];
			String Allgroups = "";
			int i = 0;
			for (String group : groups) {
				Allgroups += Allgroups == "" ? group : ", " + group;
				groupsArr[i] = group;
				i++;
			}
			mainGp_cb.setItems(groupsArr);
			mainGp_cb.setText(groupsArr[0]);
			// Example: assigned "A, B" with main group "B" selects B; a main group "X" is ignored
			// by the read-only combo, leaving A.
			mainGp_cb.setText(data.mainGroup);
			this.mainGp = mainGp_cb.getText();
			return Allgroups;
		}
	}

	void setSuperUser(boolean mode) {
		this.superUser = mode;
		// Hiding only changes visibility; okPressed still reads the combo's value.
		this.GroupCont.setVisible(!mode);
		this.lblGroup.setVisible(!mode);
		this.mainGp_cb.setVisible(!mode);
		this.lblMainGp.setVisible(!mode);
	}

	protected boolean isResizable() {
		return true;
	}

	// save content of the Text fields because they get disposed
	// as soon as the Dialog closes
	@Override
	protected void okPressed() {
		if (!this.text_user.getText().isBlank()) {
			this.user = this.text_user.getText();
			this.password = this.text_password.getText();
			// Maps the placeholder back to "none", the value checkGroup treats as no groups;
			// otherwise the comma-separated names are stored.
			this.group = this.lblGroupName.getText().equals("No Groups Assigned") ? "none" : this.lblGroupName.getText();
			this.mainGp = this.mainGp_cb.getText()==null?"":this.mainGp_cb.getText();
			super.okPressed();
		} else {
			Button btn_ok = getButton(IDialogConstants.OK_ID);
			if (btn_ok != null) {
				btn_ok.setEnabled(false);
			}
			// The dialog stays open with OK disabled until the name is edited; the modify listener
			// re-enables it only when a validator is set.
			setErrorMessage("Name cannot be empty.");
		}
	}

	/**
	 * After cancel this is still the name passed to the constructor.
	 */
	public String getUser() {
		return this.user;
	}

	public String getPassword() {
		return this.password;
	}

	public boolean isSuperUser() {
		return this.superUser;
	}

	/**
	 * null until OK is pressed; then "none" or the comma-separated group names.
	 */
	public String getGroup() {
		return this.group;
	}

	public String getMainGroup() {
		return this.mainGp;
	}
}// end dialog
