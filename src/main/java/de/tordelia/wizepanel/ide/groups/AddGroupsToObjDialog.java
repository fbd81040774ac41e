/*
 * Lets the user pick which groups an object belongs to, using two lists: available groups on the
 * left and attached groups on the right, with buttons that move selected names between them. When
 * the dialog area is built, the left list is filled from GroupManager, and the names in
 * prev_details are moved to the right and remembered in origin_details. Every move re-runs
 * verifyInput, which asks needToWarn whether an originally attached group may be dropped and
 * disables OK while it may not. OK copies the right list into result, which getDetails returns.
 */
package de.tordelia.wizepanel.ide.groups;

import de.tordelia.wizepanel.core.Schadchen;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.wpserver.RulesLibrary;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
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
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog handles the selection of groups to be added to an object such as an adapter, a template or a room.
 *
 */
public class AddGroupsToObjDialog extends TitleAreaDialog {

	/**
	 * The groups currently selected for the object.
	 */
	private org.eclipse.swt.widgets.List Details;
	private org.eclipse.swt.widgets.List sourceDetails;
	/**
	 * Groups attached when the dialog opened; only these are checked by verifyInput, so removing a
	 * group added in this session never raises an error.
	 */
	private List<String> origin_details = new ArrayList<String>();
	private List<String> result = new ArrayList<String>();

	private String title = "";
	private String prev_details = "";

	private final Image new_icon;
	private final Image delete_icon;
	/**
	 * Chooses the branch in needToWarn: 2 checks adapters, 3 templates, 4 simple rooms; any other
	 * value, including the default 1, yields no warning.
	 */
	private int mode = 1;
	private String objName = "";

	public AddGroupsToObjDialog(Shell shell, String prev_details, String objName, int mode) {
		super(shell);
		this.prev_details = prev_details;
		this.objName = objName;
		this.mode = mode;

		// Both images belong to this dialog and are released in close.
		new_icon = Utils.ICON_NEW.createImage();
		delete_icon = Utils.ICON_DELETE.createImage();
	}

	@Override
	public boolean close() {
		new_icon.dispose();
		delete_icon.dispose();

		return super.close();
	}

	@Override
	public void create() {
		super.create();

		setTitle("Add Groups");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Must run before fill_group_lists, which writes into the two lists this call creates.
		create_sources_selection(area);
		
		fill_group_lists();
		
		return area;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);

		shell.setText(title + " Config");
	}

	protected final Group create_sources_selection(Composite parent) {

		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group.setLayout(new GridLayout(3, false));

		sourceDetails = new org.eclipse.swt.widgets.List(group, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		GridData gd_list = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		gd_list.heightHint = 150;
		sourceDetails.setLayoutData(gd_list);

		Button addSource = new Button(group, SWT.PUSH);
		addSource.setImage(new_icon);
		addSource.setToolTipText("Add to the List");
		addSource.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (sourceDetails.getSelection() != null) {
					// List.remove(String) drops only the first matching entry, so a duplicated
					// name moves one copy per selected item.
					for (String item : sourceDetails.getSelection()) {
						if (item != null && !item.isEmpty()) {
							Details.add(item);
							sourceDetails.remove(item);
						}
					}
					verifyInput();
				}
			}
		});

		Details = new org.eclipse.swt.widgets.List(group, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		GridData gd_list_1 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		gd_list_1.heightHint = 150;
		Details.setLayoutData(gd_list_1);

		Button removeDetails = new Button(group, SWT.PUSH);
		removeDetails.setImage(delete_icon);
		removeDetails.setToolTipText("Delete");
		removeDetails.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (Details.getSelection() != null) {
					for (String item : Details.getSelection()) {
						Details.remove(item);
						// Returned names are appended at the end, so the original order of the
						// available list is not restored.
						sourceDetails.add(item);
					}
					verifyInput();
				}
			}
		});
		removeDetails.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));

		return group;
	}

	private void fill_group_lists() {
		Details.removeAll();
		
		List<GroupData> groups = GroupManager.getManager().getGroups();
		for(GroupData g : groups) {
			sourceDetails.add(g.name);
		}
		
		// The two literal strings and a blank value mean no groups were attached. Otherwise the
		// separator is exactly comma plus space: "A, B" yields A and B, while "A,B" stays one
		// name.
		if(!prev_details.equals("No Groups (Visible to all)") && !prev_details.equals("none") && !prev_details.isBlank()) {
			String[] splits = this.prev_details.split(", ");
			for(String entry : splits) {
				try {
					// SWT throws IllegalArgumentException when the name is not in the list, for
					// example a group GroupManager no longer knows; the catch then skips adding it
					// to either list.
					sourceDetails.remove(entry);
					Details.add(entry);
					origin_details.add(entry);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Runs while createDialogArea is still executing, before the button bar exists, so
		// getButton returns null here and only the error message is set.
		verifyInput();
	}

	@Override
	protected void okPressed() {
		// result is filled only here, so after Cancel getDetails returns an empty list.
		for(String item : Details.getItems()) {
			result.add(item);
		}
		super.okPressed();
	}

	public List<String> getDetails() {
		return this.result;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Verifies the current selection and disables OK while a removed group is still needed.
	 */
	private void verifyInput() {
		String errmsg = null;
		List<String> selected = new ArrayList<String>();
		for(String item : Details.getItems()) {
			selected.add(item);
		}
		// If several removed groups need a warning, errmsg keeps the message for the last one in
		// origin_details order.
		for(String entry : this.origin_details) {
			if(!selected.contains(entry) && !needToWarn(entry).isBlank()) {
				errmsg = "\"" + entry + "\" is a part of the " + needToWarn(entry) + ", you need to deattach it first.";
			}
		}
		setErrorMessage(errmsg);
		Button okButton = getButton(IDialogConstants.OK_ID);
		if (okButton != null) {
			okButton.setEnabled(getErrorMessage() == null || getErrorMessage().isEmpty());
		}
	}
	
	/**
	 * Returns a description of the wize-panel or adapter that still depends on objName through the
	 * given group, or an empty string when the group may be removed; when several match, the last
	 * one found is named.
	 */
	public String needToWarn(String group) {
		GroupData g = GroupManager.getManager().getGroupByName(group);
		RulesLibrary rules = WPServer.updateAndGetRules();
		String result = "";
		// In every case the search stops at the first other group that holds objName and still
		// reaches it through a shared user; later groups do not change the outcome.
		switch(this.mode) {
			case 2:
				boolean canSafeDeattach = false;
				search:
				for(GroupData gd : GroupManager.getManager().getGroups()) {
					// The flag becomes true only if another group also lists objName as an
					// adapter. It becomes false and ends the search when that group shares a
					// wize-panel with the removed group whose Schadchen config names objName. If
					// no other group holds objName, the flag stays false and nothing is reported.
					if(gd.adapters.contains(objName) && !gd.name.equals(group)) {
						canSafeDeattach = true;
						for(String w : gd.wizpanels) {
							if(g.wizpanels.contains(w)) {
								List<Schadchen.AdapterPart> conf = WPServer.getSchadchenConfig(w);
								if(conf != null) {
									for(int i = 0; i < conf.size(); ++i) {
										if(conf.get(i).adapter_name.equals(objName)) {
											canSafeDeattach = false;
											break search;
										}
									}
								}
							}
						}
					}
				}
				// Only then is each wize-panel of the removed group checked for a config that
				// names objName.
				if(canSafeDeattach) {
					for(String w : g.wizpanels) {
						List<Schadchen.AdapterPart> conf = WPServer.getSchadchenConfig(w);
						if(conf != null) {
							for(int i = 0; i < conf.size(); ++i) {
								if(conf.get(i).adapter_name.equals(objName)) {
									result = "wize-panel \"" + w + "\"";
								}
							}
						}
					}
				}
				break;
			case 3:
				boolean canSafeDeattach_1 = false;
				search:
				for(GroupData gd : GroupManager.getManager().getGroups()) {
					if(gd.templates.contains(objName) && !gd.name.equals(group)) {
						canSafeDeattach_1 = true;
						for(String w : gd.wizpanels) {
							if(g.wizpanels.contains(w)) {
								// A template counts as used by a panel when the rules give it as
								// that panel's blank, single or many template.
								if(this.objName.equals(rules.getBlankTemplate(w)) || this.objName.equals(rules.getSingleTemplate(w)) || this.objName.equals(rules.getManyTemplate(w))) {
									canSafeDeattach_1 = false;
									break search;
								}
							}
						}
					}
					
				}
				if(canSafeDeattach_1) {
					for(String w : g.wizpanels) {
						if(this.objName.equals(rules.getBlankTemplate(w)) || this.objName.equals(rules.getSingleTemplate(w)) || this.objName.equals(rules.getManyTemplate(w))) {
							result = "wize-panel \"" + w + "\"";
						}
					}
				}
				break;
			case 4:
				boolean canSafeDeattach_2 = false;
				search:
				for(GroupData gd : GroupManager.getManager().getGroups()) {
					if(gd.simpleRooms.contains(objName) && !gd.name.equals(group)) {
						canSafeDeattach_2 = true;
						// For rooms, the link runs through adapters: an adapter listed in both
						// groups whose targets include objName clears the flag.
						for(AbstractAdapterConfiguration a : WPServer.adapterManager().getAllAdapters()) {
							if(gd.adapters.contains(a.getName())) {
								if(g.adapters.contains(a.getName())) {
									List<String> adapter_targets = a.targets();
									if(adapter_targets != null && adapter_targets.contains(this.objName)) {
										canSafeDeattach_2 = false;
										break search;
									}
								}
							}
						}
					}
					
				}
				if(canSafeDeattach_2) {
					for(AbstractAdapterConfiguration a : WPServer.adapterManager().getAllAdapters()) {
						if(g.adapters.contains(a.getName())) {
							List<String> adapter_targets = a.targets();
							if(adapter_targets != null && adapter_targets.contains(this.objName)) {
								result = "adapter \"" + a.getName() + "\"";
							}
						}
					}
				}
				break;
		}
		return result;
	}
}
