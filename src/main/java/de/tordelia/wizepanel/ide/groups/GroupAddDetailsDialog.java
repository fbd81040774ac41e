/*
 * Runs a two-list picker that sets which adapters, templates, WizePanels or simple-event rooms a
 * group holds, with the kind chosen by the mode passed to the constructor. The constructor records
 * the stored group and the entries held only by other groups. fill_lists then loads every
 * available entry into the left list and moves the previously chosen ones into the right list.
 * Each move between the lists calls verifyInput, which checks the entries that were removed or
 * added since opening and disables OK while any of them is blocked. okPressed copies the right
 * list into the list that getDetails returns.
 */
package de.tordelia.wizepanel.ide.groups;

import de.tordelia.wizepanel.core.Schadchen;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.wpserver.RulesLibrary;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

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
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class GroupAddDetailsDialog extends TitleAreaDialog {

    /**
     * Right-hand list holding the current selection; sourceDetails is the left-hand list of
     * entries still available to add.
     */
    private List Details;
	private List sourceDetails;

	/**
	 * Filled only in okPressed, so it stays empty when the dialog is cancelled.
	 */
	private java.util.List<String> result;
	private String title = "";
	/**
	 * Entries that were selected when the dialog opened; verifyInput compares the current
	 * selection against them.
	 */
	private java.util.List<String> origin_details = new ArrayList<String>();
	/**
	 * Comma-and-space separated entries selected before; the value "none" or a blank string means
	 * no entries.
	 */
	private String prev_details = "";
	private String group_name = "";
	/**
	 * 1 = adapters, 2 = templates, 3 = WizePanels, 4 = simple-event rooms; it selects the branch
	 * in fill_lists, needToWarn and needToWarnForAdd.
	 */
	private Integer DetailMode = 1;
	private final Image new_icon;
	private final Image delete_icon;
	private java.util.List<String> panelsWithOtherGroups;
	private java.util.List<String> adapsWithOtherGroups;
	private java.util.List<String> tempsWithOtherGroups;
	/**
	 * Group contents as stored when the dialog was built, not the selection being edited; both
	 * warning checks test against this snapshot.
	 */
	private final GroupData groupUsedFor;

   
    public GroupAddDetailsDialog(Shell parent, Integer AddMode, String prevDetails, String groupName) {
        super(parent);
        result = new ArrayList<String>();
		prev_details = prevDetails;
		DetailMode = AddMode;
		group_name = groupName;
		new_icon  = Utils.ICON_NEW.createImage();
        delete_icon  = Utils.ICON_DELETE.createImage();

		// Any other mode leaves the title empty, so the shell text becomes just " Config".
		switch (AddMode) {
			case 1:
				title = "Adapters";
				break;
			case 2:
				title = "Templates";
				break;
			case 3:
				title = "WizePanels";
				break;
			case 4:
				title = "Simple Events";
				break;
			default:
				break;
		}
		this.panelsWithOtherGroups = new ArrayList<String>();
		this.adapsWithOtherGroups =  new ArrayList<String>();
		this.tempsWithOtherGroups =  new ArrayList<String>();

		// collect entries that belong to groups other than the edited one; a new group (name still
		// "") is not stored yet and holds nothing
		GroupData stored = GroupManager.getManager().getGroupByName(groupName);
		groupUsedFor = stored != null ? stored : new GroupData(groupName, "", Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), "", "", "");
		// The edited group is visited too, but none of its entries are added because each is in
		// groupUsedFor; for example, if the edited group holds panel P and another group holds P
		// and Q, only Q is collected.
		for (GroupData group : GroupManager.getManager().getGroups()) {
			for (String panel : group.wizpanels) {
				// An entry that the edited group itself holds is never collected, even when other
				// groups hold it too. These lists therefore contain only entries that belong
				// exclusively to other groups.
				if(!panelsWithOtherGroups.contains(panel) && !groupUsedFor.wizpanels.contains(panel)) {
					panelsWithOtherGroups.add(panel);
				}					
			}
			for (String adapter : group.adapters) {
				if(!adapsWithOtherGroups.contains(adapter) && !groupUsedFor.adapters.contains(adapter)) {
					adapsWithOtherGroups.add(adapter);
				}					
			}
			for (String template : group.templates) {
				if(!tempsWithOtherGroups.contains(template) && !groupUsedFor.templates.contains(template)) {
					tempsWithOtherGroups.add(template);
				}					
			}
		}
    }

	@Override
	public boolean close() 
	{
		// SWT images hold native resources that garbage collection does not release, so the two
		// icons created in the constructor are freed here.
		new_icon.dispose();
		delete_icon.dispose();
		return super.close();
	}

    @Override
    public void create() {
      // The title area exists only after super.create(), so the title can be set no earlier.
      super.create();
      setTitle("Add "+ title);
    }

  @Override
  protected Control createDialogArea(Composite parent) {
	Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new GridLayout(1, false));
    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // This must run before fill_lists, which fills the List widgets created here.
    create_sources_selection(container);
    fill_lists();
    return container;
  }

  @Override
  protected void configureShell(Shell newShell) {
	  super.configureShell(newShell);
	  newShell.setText(title+" Config");
  }

    protected final Group create_sources_selection(final Composite container) {
        final Group group = new Group(container, SWT.NONE);
        group.setText(title);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // With three columns and both lists spanning two rows, the add button sits between the
        // lists in the first row and the delete button falls into the same middle column in the
        // second row.
        group.setLayout(new GridLayout(3, false));

        final int SPAN_2 = 2;

        sourceDetails = new List(group, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        GridData gd_l = new GridData(SWT.FILL, SWT.FILL, true, true, 1, SPAN_2);
        gd_l.heightHint = 150;
        sourceDetails.setLayoutData(gd_l);
      
        final Button btnAdd = new Button(group, SWT.PUSH);
        btnAdd.setImage(new_icon);
        btnAdd.setToolTipText("Add to the List");
        btnAdd.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Each selected item is appended to the end of the right list, so that list keeps
                // the order in which items were added, not sorted order.
                if(sourceDetails.getSelection() != null) {
                    for(String selection:  sourceDetails.getSelection())
                    {
                        if(selection != null && !selection.isEmpty())
                        {
                            Details.add(selection);
                            // Only the first item equal to the string is removed.
                            sourceDetails.remove(selection);
                        }
                    }
                    
					verifyInput();
                }
            }

        });

        Details = new List(group, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        GridData gd_p = new GridData(SWT.FILL, SWT.FILL, true, true, 1, SPAN_2);
        gd_p.heightHint = 150;
        Details.setLayoutData(gd_p);

        final Button btnDelete = new Button(group, SWT.PUSH);
        btnDelete.setImage(delete_icon);
        btnDelete.setToolTipText("Delete");
        btnDelete.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if(Details.getSelection() != null) {
                    for(String selection: Details.getSelection() )
                    {
                        Details.remove(selection);
                        // Returned items are appended at the end of the left list, so its sorted
                        // order is not restored.
                        sourceDetails.add(selection);
                    }
                    
					verifyInput();
                }
            }
        });
        GridData gd_btnDelete = new GridData(SWT.CENTER, SWT.TOP, false, false);
        btnDelete.setLayoutData(gd_btnDelete);

        return group;
    }

    private void fill_lists() {
        Details.removeAll();
       
        switch (DetailMode)
		{
	        case 1:
	        	// Adapters are sorted by name before their names are shown.
	        	java.util.List<AbstractAdapterConfiguration> adapters = WPServer.adapterManager().getAllAdapters();
	        	Collections.sort(adapters, new Comparator<AbstractAdapterConfiguration>() {
					@Override
					public int compare(final AbstractAdapterConfiguration object1, final AbstractAdapterConfiguration object2) {
						return object1.getName().compareTo(object2.getName());
					}
	        	});
	        	for( AbstractAdapterConfiguration dev :  adapters){
	        		sourceDetails.add(dev.getName());
	        	}
	        	break;
	        case 2:
	        	java.util.List<String> templates = WPServer.getTemplateManager().getTemplateList();
	        	Collections.sort(templates);
	        	for( String template :  templates){
	        		sourceDetails.add(template);
	        	}
	        	break;
	        case 3:
	        	// Targets are sorted by parameter name within each router, and routers follow one
	        	// another, so the list is sorted per router only.
	        	for( UpiRouterItem router :  DataManager.getManager().getRouters() ){
					java.util.List<UpiTargetItem> targets = router.getTargets();
					Collections.sort(targets, new Comparator<UpiTargetItem>() {
						@Override
						public int compare(final UpiTargetItem object1, final UpiTargetItem object2) {
							return object1.getParams().getName().compareTo(object2.getParams().getName());
						}
					});
					for( UpiTargetItem target :  targets){
						// The label shown, and later returned, is the formatted label, so
						// prev_details must use the same text to match an entry.
						sourceDetails.add(((Target)target).getFormattedLabel(false));
					}
	        	}
	        	break;
	        case 4:
        		java.util.List<String> rooms = new ArrayList<String>(WPServer.getSimpleEvents().rooms().getAllRooms());
        		Collections.sort(rooms);
	        	for( String room :  rooms){
	        		sourceDetails.add(room);
	        	}
	        	break;
		}


    	if(!"none".equals(prev_details) && !prev_details.isBlank() ){		
    		// For example, "A, B" yields "A" and "B"; a name that itself contains ", " is split
    		// apart.
    		String[] prev_targets = prev_details.split(", ");
	    	for( String target :  prev_targets){	    	
	    		try
				{
					// SWT List.remove(String) throws IllegalArgumentException when no item
					// matches, so a previous entry that is no longer available is logged and
					// skipped. It is then added to neither Details nor origin_details.
					sourceDetails.remove(target);
	                Details.add(target); 
					origin_details.add(target);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
	    	}
	    }
		// During dialog-area creation the OK button does not exist yet, so this call only sets the
		// error message.
		verifyInput();
    }

    @Override
    protected void okPressed() {		
		
        // The items must be read before super.okPressed(), which closes the dialog and disposes
        // the List widgets.
        for(String item:  Details.getItems() )
        {
        	result.add(item);
        }
        super.okPressed();
    }

	/**
	 * Returns the items of the right list as they were when OK was pressed, in list order.
	 */
	public java.util.List<String> getDetails() {
        return result;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

	private void verifyInput()
	{
		java.util.List<String> new_details = new ArrayList<String>();		
		for(String targetName:  Details.getItems() )
        {
			new_details.add(targetName);
		}
		String err = null;

		// Entries selected at opening but now missing are checked with needToWarn as removals.
		for(String origin_group : origin_details )
		{
			if(!new_details.contains(origin_group))
			{
				String caption = needToWarn(origin_group);
				if(!caption.isBlank())
				{
					if(DetailMode == 3)
						err = "\""+origin_group + "\" is currently using "+caption+", you need to deattach it first.";
					else
						err = "\""+origin_group + "\" is a part of the "+caption+", you need to deattach it first.";
				}
			}
		}

		// New entries are checked with needToWarnForAdd. This loop runs second, so when both loops
		// find a problem, the message shows the last added entry that is blocked.
		for(String new_group : new_details )
		{
			if(!origin_details.contains(new_group))
			{
				String caption = needToWarnForAdd(new_group);
				if(!caption.isBlank())
				{
					if (DetailMode == 3)
						
						err = "\""+new_group + "\" is currently using "+caption+", you need to deattach it first.";
					else
						err = "\""+new_group + "\" is a part of the "+caption+", you need to deattach it first.";
				}
			}
		}        

		// A null message clears any error shown earlier.
		setErrorMessage(err);
        
		// getButton returns null until the button bar is created, which happens after the dialog
		// area is built.
		Button okBtn = getButton(IDialogConstants.OK_ID);
        if(okBtn != null){ 
        	okBtn.setEnabled(getErrorMessage() == null || getErrorMessage().isEmpty());
        }
	}

	// returns a caption of what blocks adding the entry, or an empty string
	public String needToWarnForAdd(String new_detail){
		String caption = "";

		// The rules library is fetched again on every check, and verifyInput runs one check for
		// each entry that changed.
		RulesLibrary lib = WPServer.updateAndGetRules();

		switch (DetailMode) {
			// No warning when any group already holds the adapter. Otherwise the adapter is
			// blocked if a panel held only by other groups references it in its Schadchen
			// configuration. The last such panel found names the caption.
			case 1:
				boolean stop =false;
				for (GroupData group : GroupManager.getManager().getGroups()) {
					if(group.adapters.contains(new_detail))
						stop = true;
				}				
				if(!stop)
				{
					for (String wiz : panelsWithOtherGroups) {					
						java.util.List<Schadchen.AdapterPart> config = WPServer.getSchadchenConfig(wiz);
						
						if(config != null){
							for (int i = 0; i < config.size(); i++) {							
								if (config.get(i).adapter_name.equals(new_detail)) {
									caption = "wize-panel \"" + wiz + "\"";
								}
							}
						}
					}
				}					
				break;
			// Same pattern as adapters, with a panel counting as a user when the template is its
			// blank, single or many template.
			case 2:
				boolean stopT =false;
				for (GroupData group : GroupManager.getManager().getGroups()) {
					if(group.templates.contains(new_detail))
						stopT = true;
				}				
				if(!stopT)
				{
					for (String wiz : this.panelsWithOtherGroups) {					
						if (new_detail.equals(lib.getBlankTemplate(wiz))
								|| new_detail.equals(lib.getSingleTemplate(wiz))
								|| new_detail.equals(lib.getManyTemplate(wiz))) {
							caption = "wize-panel \"" + wiz + "\"";
						}
					}
				}					
				break;
			// Adding a panel is blocked if its configuration references an adapter held only by
			// other groups.
			case 3:
				java.util.List<Schadchen.AdapterPart> config = WPServer.getSchadchenConfig(new_detail);
				if(config != null){
					for (int i = 0; i < config.size(); i++) {
						for (String adapter : adapsWithOtherGroups) {
							if (config.get(i).adapter_name.equals(adapter)) {
								caption = "adapter \"" + adapter + "\"";
							}
						}
					}
				}
				// Template matches are checked after the adapter ones and overwrite their caption,
				// so a template conflict is reported first; among templates the order is blank,
				// single, many.
				String extern = lib.getBlankTemplate(new_detail);
				for (String internal : tempsWithOtherGroups) {
					if (internal.equals(extern)) {
						caption = "template \"" + internal + "\"";
					}
				}
				extern = lib.getSingleTemplate(new_detail);
				for (String internal : tempsWithOtherGroups) {
					if (internal.equals(extern)) {
						caption = "template \"" + internal + "\"";
					}
				}
				extern = lib.getManyTemplate(new_detail);
				for (String internal : tempsWithOtherGroups) {
					if (internal.equals(extern)) {
						caption = "template \"" + internal + "\"";
					}
				}				
				break;
			// No warning when any group holds the room. Otherwise it is blocked if an adapter held
			// only by other groups lists the room among its targets.
			case 4:
				boolean stopS =false;
				for (GroupData group : GroupManager.getManager().getGroups()) {
					if(group.simpleRooms.contains(new_detail))
						stopS = true;
				}		
				if(!stopS)
				{
					for (AbstractAdapterConfiguration adapter : WPServer.adapterManager().getAllAdapters()) {
						if(adapsWithOtherGroups.contains(adapter.getName()) )
						{
							java.util.List<?> targets = adapter.targets();
							if (targets != null && targets.contains(new_detail)) {
								caption = "adapter \"" + adapter.getName() + "\"";
							}
						}
					}
				}	
				break;
			default:
				
				break;
		}			
		return caption;
	}

	// returns a caption of what blocks removing the entry, or an empty string
	public String needToWarn(String old_detail){
		String caption = "";

		RulesLibrary lib = WPServer.updateAndGetRules();

		switch (DetailMode) {
			case 1:
				// Set for every other group that holds the adapter, and cleared when that group
				// shares one of the edited group's panels that uses it. Because of this, the last
				// such group in getGroups order decides the result.
				boolean wait =false;
				for (GroupData group : GroupManager.getManager().getGroups()) {
					if(group.adapters.contains(old_detail) && !group.name.equals(group_name))
					{
						wait = true;
						for (String wiz : group.wizpanels) {					
							if(groupUsedFor.wizpanels.contains(wiz))
							{
								java.util.List<Schadchen.AdapterPart> config = WPServer.getSchadchenConfig(wiz);
								
								if(config != null){
									for (int i = 0; i < config.size(); i++) {							
										if (config.get(i).adapter_name.equals(old_detail)) {
											wait = false;
										}
									}
								}
							}
					    }
					}						
				}	

				// When blocked, the caption names a panel of the edited group whose configuration
				// references the adapter. If no such panel exists, the caption stays empty and
				// removal is allowed.
				if(wait)
				{
					for (String wiz : groupUsedFor.wizpanels) {					
						java.util.List<Schadchen.AdapterPart> config = WPServer.getSchadchenConfig(wiz);
						
						if(config != null){
							for (int i = 0; i < config.size(); i++) {							
								if (config.get(i).adapter_name.equals(old_detail)) {
									caption = "wize-panel \"" + wiz + "\"";
								}
							}
						}
					}
				}					
				break;
			case 2:
				// Same rule as for adapters, with template use decided by the panel's blank,
				// single or many template.
				boolean waitTemp =false;
				for (GroupData group : GroupManager.getManager().getGroups()) {
					if(group.templates.contains(old_detail) && !group.name.equals(group_name))
					{
						waitTemp = true;
						for (String wiz : group.wizpanels) {					
							if(groupUsedFor.wizpanels.contains(wiz))
							{
								if (old_detail.equals(lib.getBlankTemplate(wiz))
										|| old_detail.equals(lib.getSingleTemplate(wiz))
										|| old_detail.equals(lib.getManyTemplate(wiz))) {
									waitTemp = false;
								}
					    	}
					    }
					}						
				}	

				if(waitTemp)
				{
					for (String wiz : groupUsedFor.wizpanels) {					
						if (old_detail.equals(lib.getBlankTemplate(wiz))
								|| old_detail.equals(lib.getSingleTemplate(wiz))
								|| old_detail.equals(lib.getManyTemplate(wiz))) {
							caption = "wize-panel \"" + wiz + "\"";
						}
					}
				}					
				break;
			// Removing a panel is blocked if it uses an adapter or template of the stored group,
			// whether or not other groups hold them. Template matches override adapter matches.
			case 3:
				java.util.List<Schadchen.AdapterPart> config = WPServer.getSchadchenConfig(old_detail);
				if(config != null){
					for (int i = 0; i < config.size(); i++) {
						for (String adapter : groupUsedFor.adapters) {
							if (config.get(i).adapter_name.equals(adapter)) {
								caption = "adapter \"" + adapter + "\"";
							}
						}
					}
				}
				String extern = lib.getBlankTemplate(old_detail);
				for (String internal : groupUsedFor.templates) {
					if (internal.equals(extern)) {
						caption = "template \"" + internal + "\"";
					}
				}
				extern = lib.getSingleTemplate(old_detail);
				for (String internal : groupUsedFor.templates) {
					if (internal.equals(extern)) {
						caption = "template \"" + internal + "\"";
					}
				}
				extern = lib.getManyTemplate(old_detail);
				for (String internal : groupUsedFor.templates) {
					if (internal.equals(extern)) {
						caption = "template \"" + internal + "\"";
					}
				}				
				break;
			case 4:				
				// Set for each other group that holds the room. It is cleared when an adapter held
				// by both that group and the edited group targets the room, and as with adapters,
				// the last matching group decides.
				boolean waitS =false;
				for (GroupData group : GroupManager.getManager().getGroups()) {
					if(group.simpleRooms.contains(old_detail) && !group.name.equals(group_name))
					{
						waitS = true;
						for (AbstractAdapterConfiguration adapter : WPServer.adapterManager().getAllAdapters()) {
							if(group.adapters.contains(adapter.getName()) && groupUsedFor.adapters.contains(adapter.getName()))
							{
								java.util.List<?> targets = adapter.targets();
								if (targets != null && targets.contains(old_detail)) {
									waitS = false;
								}
							}
						}
					}						
				}	

				// The caption names an adapter of the edited group that targets the room. Any mode
				// outside 1 to 4 falls through the switch and returns the empty caption.
				if(waitS)
				{
					for (AbstractAdapterConfiguration adapter : WPServer.adapterManager().getAllAdapters()) {
						if(groupUsedFor.adapters.contains(adapter.getName()) )
						{
							java.util.List<?> targets = adapter.targets();
							if (targets != null && targets.contains(old_detail)) {
								caption = "adapter \"" + adapter.getName() + "\"";
							}
						}
					}
				}	
				
				
				break;
		}		
		return caption;
	}
}
