/*
 * Modal dialog that lists the entry "none" followed by every group name from GroupManager, and
 * lets the caller read back exactly one chosen name. The list allows multiple selection, so every
 * selection change calls verifyInput, which shows an error and disables OK unless one row is
 * selected. okPressed repeats the check before storing the value. getSelected returns that name
 * only after OK and otherwise stays null.
 */
package de.tordelia.wizepanel.ide.users;

import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class AssignGroupDialog extends TitleAreaDialog {

	private List groups;
	private String selectedValue;

	public AssignGroupDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite main_container = new Composite(parent, SWT.NONE);
		main_container.setLayout(new GridLayout(1, false));
		main_container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		create_sources_selection(main_container);

		fill_group_list();
		return main_container;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Groups");
	}

	protected final Group create_sources_selection(Composite parent) {
		Group selection = new Group(parent, SWT.NONE);
		selection.setText("Select a group");
		selection.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		selection.setLayout(new GridLayout(2, false));

		groups = new List(selection, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3);
		data.heightHint = 150;
		groups.setLayoutData(data);
		groups.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				verifyInput();
			}
		});

		return selection;
	}

	private void fill_group_list() {
		groups.removeAll();
		// "none" is always the first row, so choosing it returns the literal string "none" rather
		// than null.
		groups.add("none");
		java.util.List<GroupData> l_groups = GroupManager.getManager().getGroups();
		for (GroupData group : l_groups) {
			groups.add(group.name);

		}
		// JFace builds the button bar after createDialogArea, so during this call getButton can
		// still return null.
		Button btn_ok = getButton(IDialogConstants.OK_ID);
		if (btn_ok != null)
			btn_ok.setEnabled(false);

	}

	@Override
	protected void okPressed() {
		// Example: with two rows selected the count is 2, so the error is shown and the dialog
		// stays open.
		if (groups.getSelectionCount() != 1) {
			verifyInput();
			return;
		}
		selectedValue = groups.getSelection()[0];
		super.okPressed();
	}

	public String getSelected() {
		return selectedValue;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The ids are Window.OK and Window.CANCEL; verifyInput looks the button up by the same OK
		// id.
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	private void verifyInput() {
		String message = null;
		if (groups.getSelectionCount() != 1) {
			message = "Please select a single group!";
		}
		setErrorMessage(message);
		Button button = getButton(OK);
		if (button != null) {
			// getErrorMessage returns the message set just above, so OK is enabled exactly when
			// one row is selected.
			button.setEnabled(getErrorMessage() == null || getErrorMessage().isEmpty());
		}
	}
}
