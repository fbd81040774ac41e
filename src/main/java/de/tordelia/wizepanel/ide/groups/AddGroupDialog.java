/*
 * Dialog for creating a group or editing an existing one: a name field, four link rows (adapters,
 * templates, WizePanels, simple events) each filled through a GroupAddDetailsDialog, and a button
 * for the server-preference dialog. A non-empty group name passed in means editing: the name field
 * is locked, and loadDetails fills the lists, labels and preferences from GroupManager after
 * pruning entries the server no longer knows. A blank name means creating, with preferences
 * defaulted from the "superGroup" settings. After OK the caller reads the results through the
 * getters.
 */
package de.tordelia.wizepanel.ide.groups;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class AddGroupDialog extends TitleAreaDialog {
    private Text text_name;
    private Label lblAdaptersName;
    private Label lbltemplatesName;
    private Label lblPanelsName;
    private Label lblsRoomsName;

    /**
     * Starts as the name passed in, which also decides between edit and create mode; okPressed
     * replaces it with the typed text.
     */
    private String group_name;

    /**
     * Server preferences for the group, held as strings. They come from the stored group, from the
     * "superGroup" defaults or from the preferences dialog, and stay null if an edited group is
     * not found.
     */
    private String historyDuration;
    private String localeLang;
    private String startDay;

    /**
     * Chosen entries per link type. They default to empty lists, and a detail dialog's result or
     * loadDetails replaces each one whole.
     */
    private List<String> adapters = new ArrayList<>();
    private List<String> simpleRooms = new ArrayList<>();
    private List<String> wizePanels = new ArrayList<>();
    private List<String> templates = new ArrayList<>();

    private final String title;
    private final IInputValidator input_validator;
    /**
     * Created in the constructor and shared by all four add buttons; close disposes it, so it must
     * not be used after the dialog closes.
     */
    private final Image new_icon;

    public AddGroupDialog(
	    final Shell shell,
	    final String title,
	    final String group_name,
	    final IInputValidator input_validator) {

        super(shell);
        this.title = title;
        this.group_name = group_name;
        this.input_validator = input_validator;
        new_icon = Utils.ICON_NEW.createImage();
    }

    @Override
    public boolean close() {
	new_icon.dispose();
	text_name.setEnabled(true);
	return super.close();
    }

    @Override
    public void create() {
	super.create();

	setTitle(title);
    }

    @Override
    protected Control createDialogArea(final Composite parent) {

	final Composite area = (Composite) super.createDialogArea(parent);
	final Composite container = new Composite(area, SWT.NONE);
	container.setLayoutData(new GridData(GridData.FILL_BOTH));
	final GridLayout layout = new GridLayout(2, false);
	container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	container.setLayout(layout);

	final Label lbl = new Label(container, SWT.NONE);
	lbl.setText("Group Name:");
	final GridData dataLabel = new GridData();
	dataLabel.grabExcessHorizontalSpace = true;
	dataLabel.horizontalAlignment = GridData.FILL;
	text_name = new Text(container, SWT.BORDER);
	text_name.setLayoutData(dataLabel);
	text_name.setText(group_name);

	// Locks the name field when editing, so okPressed reads back the name that was loaded.
	if (!group_name.isEmpty())
	    text_name.setEnabled(false);
	text_name.addModifyListener(new ModifyListener() {
	    @Override
	    public void modifyText(final ModifyEvent event) {
		// Runs on every keystroke. With no validator every name counts as valid here, and blank
		// names are caught later by okPressed. getButton can return null before the button bar
		// exists, hence the check.
		final String error_message = input_validator == null ? null : input_validator
			.isValid(text_name.getText());
		setErrorMessage(error_message);
		final Button button_ok = getButton(IDialogConstants.OK_ID);
		if (button_ok != null) {
		    button_ok.setEnabled(error_message == null);
		}
	    }
	});

	// Each link row takes both grid columns: a small composite holding the add button and its
	// caption, then a label listing the chosen names or "none".
	Composite linkContainer = new Composite(container, SWT.NONE);
	final GridLayout linkLayout = new GridLayout(2, false);
	linkContainer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));
	linkContainer.setLayout(linkLayout);

	Button btnLink = new Button(linkContainer, SWT.PUSH);
	btnLink.setImage(new_icon);
	btnLink.setToolTipText("Add Adapter");
	btnLink.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(final SelectionEvent event) {
		// Flag 1 selects adapters, matching the numbering validityCheck uses; the label's current
		// text and the group name are passed as the starting state.
		GroupAddDetailsDialog dialog 
		= new GroupAddDetailsDialog(
			getShell(), 
			1, 
			lblAdaptersName.getText(), 
			group_name);
		if(dialog.open() == Dialog.OK) {
		    // Joins the chosen names with ", ", so [A, B] shows as "A, B", and an empty result
		    // shows "none"; the list itself is stored only when the dialog ends with OK.
		    String adapters = "";
		    for(String adapter : dialog.getDetails()) {
			adapters += adapters == ""? adapter : ", " + adapter;
		    }
		    if (adapters == "")
			adapters = "none";
		    lblAdaptersName.setText(adapters);
		    AddGroupDialog.this.adapters = dialog.getDetails();
		}
	    }
	});
	
	btnLink.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));

	new Label(linkContainer, SWT.NONE).setText("Adapters:");
	
	final GridData dataAdapters = new GridData();
	dataAdapters.grabExcessHorizontalSpace = true;
	dataAdapters.horizontalAlignment = GridData.FILL;
	lblAdaptersName = new Label(container, SWT.NONE);
	lblAdaptersName.setLayoutData(dataAdapters);
	lblAdaptersName.setText("none");
	
	
	linkContainer = new Composite(container, SWT.NONE);
	linkContainer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));
	linkContainer.setLayout(new GridLayout(2, false));

	btnLink = new Button(linkContainer, SWT.PUSH);
	btnLink.setImage(new_icon);
	btnLink.setToolTipText("Add Template");
	btnLink.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(final SelectionEvent event) {
		// Flag 2 for templates; otherwise the same steps as the adapter row.
		GroupAddDetailsDialog dialog 
		= new GroupAddDetailsDialog(
			getShell(), 
			2, 
			lbltemplatesName.getText(), 
			group_name);
		if(dialog.open() == Dialog.OK) {
		    String lnk = "";
		    for(String template : dialog.getDetails()) {
			lnk += lnk == ""? template : ", " + template;
		    }
		    if (lnk == "")
			lnk = "none";
		    lbltemplatesName.setText(lnk);
		    AddGroupDialog.this.templates = dialog.getDetails();
		}
	    }
	});

	btnLink.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
	
	new Label(linkContainer, SWT.NONE).setText("Templates:");
	
	final GridData dataTemplates = new GridData();
	dataTemplates.grabExcessHorizontalSpace = true;
	dataTemplates.horizontalAlignment = GridData.FILL;
	lbltemplatesName = new Label(container, SWT.NONE);
	lbltemplatesName.setLayoutData(dataTemplates);
	lbltemplatesName.setText("none");
	
	linkContainer = new Composite(container, SWT.NONE);
	linkContainer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));
	linkContainer.setLayout(new GridLayout(2, false));

	btnLink = new Button(linkContainer, SWT.PUSH);
	btnLink.setImage(new_icon);
	btnLink.setToolTipText("add WizePanel");
	btnLink.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(final SelectionEvent event) {
		// Flag 3 for WizePanels.
		GroupAddDetailsDialog dialog 
		= new GroupAddDetailsDialog(
			getShell(), 
			3, 
			lblPanelsName.getText(), 
			group_name);
		if(dialog.open() == Dialog.OK) {
		    String lnk = "";
		    for(String wizePanel : dialog.getDetails()) {
			lnk += lnk == ""? wizePanel : ", " + wizePanel;
		    }
		    if (lnk == "")
			lnk = "none";
		    lblPanelsName.setText(lnk);
		    AddGroupDialog.this.wizePanels = dialog.getDetails();
		}
	    }
	});

	btnLink.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
	
	new Label(linkContainer, SWT.NONE).setText("WizePanels:");
	
	final GridData dataPanels = new GridData();
	dataPanels.grabExcessHorizontalSpace = true;
	dataPanels.horizontalAlignment = GridData.FILL;
	lblPanelsName = new Label(container, SWT.NONE);
	lblPanelsName.setLayoutData(dataPanels);
	lblPanelsName.setText("none");
	
	
	linkContainer = new Composite(container, SWT.NONE);
	linkContainer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));
	linkContainer.setLayout(new GridLayout(2, false));

	btnLink = new Button(linkContainer, SWT.PUSH);
	btnLink.setImage(new_icon);
	btnLink.setToolTipText("Add Simple Event");
	btnLink.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(final SelectionEvent event) {
		// Flag 4 for simple events; the result is stored in simpleRooms.
		GroupAddDetailsDialog dialog 
		= new GroupAddDetailsDialog(
			getShell(), 
			4, 
			lblsRoomsName.getText(), 
			group_name);
		if(dialog.open() == Dialog.OK) {
		    String lnk = "";
		    for(String scene : dialog.getDetails()) {
			lnk += lnk == ""? scene : ", " + scene;
		    }
		    if (lnk == "")
			lnk = "none";
		    lblsRoomsName.setText(lnk);
		    AddGroupDialog.this.simpleRooms = dialog.getDetails();
		}
	    }
	});

	btnLink.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
	
	new Label(linkContainer, SWT.NONE).setText("Simple Events:");
	
	final GridData dataRooms = new GridData();
	dataRooms.grabExcessHorizontalSpace = true;
	dataRooms.horizontalAlignment = GridData.FILL;
	lblsRoomsName = new Label(container, SWT.NONE);
	lblsRoomsName.setLayoutData(dataRooms);
	lblsRoomsName.setText("none");
	
	final Button btnSetServerConfigs = new Button(container, SWT.NONE);
	btnSetServerConfigs.setText("Set Server Preferences");
	btnSetServerConfigs.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(final SelectionEvent event) {
		// The current preference values are passed in and overwritten only when that dialog ends
		// with OK; cancelling keeps the old ones.
		SetPreferencesForGroup spfg = new SetPreferencesForGroup(getShell(), "Server Preferences", historyDuration, localeLang, startDay);
		if(spfg.open() == Dialog.OK) {
		    historyDuration = spfg.getHistoryDuration();
		    startDay = spfg.getStartDay();
		    localeLang = spfg.getLocaleLang();
		}
	    }
	});
	
	// Empty labels pad the two-column grid after the preferences button.
	new Label(container, SWT.NONE).setText("");
	new Label(container, SWT.NONE).setText("");
	
	// Must run after all four value labels exist, because loadDetails writes into them.
	if (!group_name.isEmpty()) {
	    loadDetails();
	} else {
	    historyDuration = WPServer.getEventHistoryDurationForGroup("superGroup");
	    startDay = WPServer.getStartDayForGroup("superGroup");
	    localeLang = WPServer.getWizepanelLocaleforGroup("superGroup");
	}
	
	return area;
    }

    /**
     * Needs the dialog area to be built, since it sets the value labels. If the group is not found
     * nothing changes: the labels stay "none" and the preference fields stay unset.
     */
    public void loadDetails() {
	GroupData group = GroupManager.getManager().getGroupByName(group_name);
	if (group != null) {
	    // validityCheck prunes the group's own list in place and returns that same list. The label
	    // loop below therefore reads the pruned entries, and the dialog field shares its list with
	    // the GroupData.
	    adapters = validityCheck(group.adapters, 1);
	    String adaps = "";
	    for (String adapter : group.adapters) {
		adaps += adaps == "" ? adapter : ", " + adapter;
	    }
	    lblAdaptersName.setText(adaps == "" ? "none" : adaps);

	    templates = validityCheck(group.templates, 2);
	    String lnks = "";
	    for (String template : group.templates) {
		lnks += lnks == "" ? template : ", " + template;
	    }
	    lbltemplatesName.setText(lnks == "" ? "none" : lnks);

	    wizePanels = validityCheck(group.wizpanels, 3);
	    String panels = "";
	    for (String panel : group.wizpanels) {
		panels += panels == "" ? panel : ", " + panel;
	    }
	    lblPanelsName.setText(panels == "" ? "none" : panels);
	    
	    simpleRooms = validityCheck(group.simpleRooms, 4);
	    String scenes = "";
	    for (String scene : group.simpleRooms) {
		scenes += scenes == "" ? scene : ", " + scene;
	    }
	    lblsRoomsName.setText(scenes == "" ? "none" : scenes);
	    
	    historyDuration = group.historyDuration;
	    startDay = group.timeTableStart;
	    localeLang = group.localeLang;
	}
    }
    
    // removes entries from group_list that no longer exist on the server
    private List<String> validityCheck(List<String> group_list, int group_flag) {
	// Collects the names the server currently knows for the given kind: 1 adapter names, 2
	// template names, 3 the formatted labels of every target of every router, 4 simple event
	// rooms. Any other flag leaves this list empty, so every entry is removed.
	List<String> validImports = new ArrayList<>();
	switch (group_flag) {
	case 1:
	    for ( AbstractAdapterConfiguration adapter : WPServer.adapterManager().getAllAdapters()) {
		validImports.add(adapter.getName());
	    }
	    break;
	case 2:
	    for (final String templateName : WPServer.getTemplateManager().getTemplateList()) {
		validImports.add(templateName);
	    }
	    break;
	case 3:
	    for (final UpiRouterItem rt : DataManager.getManager().getRouters()) {
		for (final UpiTargetItem ti : rt.getTargets()) {
		    final Target target = (Target) ti;
		    validImports.add(target.getFormattedLabel(false));
		}
	    }
	    break;
	case 4:
	    for (final String simpleRoom : WPServer.getSimpleEvents().rooms().getAllRooms()) {
		validImports.add(simpleRoom);
	    }
	    break;
	}
	// Removal goes through the iterator, so the caller's list is modified in place. An entry such
	// as "X" that is absent from the known names is dropped, and if a known name appears twice,
	// both copies stay.
	if (!group_list.isEmpty()) {
	    final Iterator<String> th = group_list.iterator();
	    while (th.hasNext()) {
		final String check_adapter = th.next();
		if (!validImports.contains(check_adapter)) {
		    th.remove();
		}
	    }
	}
	return group_list;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void okPressed() {
	// An empty or whitespace-only name keeps the dialog open with OK disabled. Typing re-enables
	// it, subject to the validator if one is given. A valid name is stored untrimmed.
	if (!text_name.getText().isBlank()) {
	    group_name = text_name.getText();
	    super.okPressed();
	} else {
	    final Button button_ok = getButton(IDialogConstants.OK_ID);
	    if (button_ok != null) {
		button_ok.setEnabled(false);
	    }
	    setErrorMessage("Name cannot be empty.");
	}
    }

    public String getGroup() {
        return group_name;
    }

    /**
     * Returns the dialog's own list, not a copy; after loadDetails with no later changes, this is
     * the stored group's list itself.
     */
    public List<String> getAdapters() {
        return adapters;
    }

    public List<String> getTemplates() {
        return templates;
    }

    public List<String> getWizePanels() {
	return wizePanels;
    }
    
    public List<String> getSimpleRooms() {
	return simpleRooms;
    }
    
    public String getHistoryDuration(){
	return historyDuration;
    }

    public String getLocaleLang(){
	return localeLang;
    }

    public String getStartDay(){
	return startDay;
    }
}
