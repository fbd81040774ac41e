/*
 * Title-area dialog that creates a template or edits an existing one. Callers pass setTemplate
 * (null to create) and setTemplateName before opening, because createDialogArea reads them to
 * decide whether a filename field exists and to prefill the fields. Every edit or selection runs
 * verify_data, which sets one error message and enables OK only when it is empty. okPressed copies
 * the widget values into plain fields, and callers read them through the getters after the dialog
 * closes, when the widgets are gone. Group assignment comes from AddGroupsToObjDialog and is kept
 * in groups.
 */
package de.tordelia.wizepanel.ide.views.templates;

import de.tordelia.wizepanel.core.WpDisplayUtils;
import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.groups.AddGroupsToObjDialog;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.templates.Template;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to create a new template or edit an existing one.
 */
public class TemplateDialog extends TitleAreaDialog {
	
	private Text text_filename, text_title, text_desc;
	private List list_types;
	private Button btn_use_custom;
	private Spinner spn_custom_width, spn_custom_height;
	private List custom_color_depth;
	private Button btn_transparent;
	private Composite custom_settings;
	private Label lblGroupsName;
	
	private String filename, title, desc;
	private Display display;
	private boolean transparent;
	
	/**
	 * The template name is used to find the groups that already list this template and is handed
	 * to the group dialog; it defaults to an empty string.
	 */
	private String name = "";
	
	/**
	 * Replaced by the group dialog's result on each confirmed add, and rebuilt from GroupManager
	 * in edit mode.
	 */
	private java.util.List<String> groups = new ArrayList<String>();
	
	/**
	 * One listener is shared by the filename, title and description fields, so any keystroke
	 * revalidates the whole dialog.
	 */
	private final ModifyListener modified = new ModifyListener() {
		@Override
		public void modifyText(ModifyEvent arg0) {
			verify_data();
		}
	};
	
	/**
	 * Null means create mode. A non-null template hides the filename field and prefills the other
	 * fields.
	 */
	private Template tpl = null;

	/**
	 * Created per dialog and disposed in close.
	 */
	private final Image new_icon = Utils.ICON_NEW.createImage();
	
	public TemplateDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	public boolean close() {
		new_icon.dispose();
		return super.close();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));
		
		// In edit mode text_filename is never created, so verify_data and okPressed touch it only
		// when tpl is null.
		if(tpl == null) {
		
			Group grp_filename = new Group(area, SWT.NONE);
			grp_filename.setText("Filename");
			grp_filename.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			grp_filename.setLayout(new GridLayout(1, false));
			
				text_filename = new Text(grp_filename, SWT.BORDER | SWT.SINGLE);
				text_filename.addModifyListener(modified);
				text_filename.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			
		}
	
		Group grp_title = new Group(area, SWT.NONE);
		grp_title.setText("Title");
		grp_title.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		grp_title.setLayout(new GridLayout(1, false));
		
			text_title = new Text(grp_title, SWT.BORDER | SWT.SINGLE);
			text_title.addModifyListener(modified);
			text_title.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		
		Group grp_desc = new Group(area, SWT.NONE);
		grp_desc.setText("Description");
		grp_desc.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		grp_desc.setLayout(new GridLayout(1, false));
		
			text_desc = new Text(grp_desc, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
			text_desc.addModifyListener(modified);
			
			GridData data = new GridData(GridData.FILL, GridData.FILL, true, true);
			// A height hint of 50 pixels keeps the wrapped description field several lines tall.
			data.heightHint = 50;
			text_desc.setLayoutData(data);
		
		
		
		Group grp_type = new Group(area, SWT.NONE);
		grp_type.setText("Type");
		grp_type.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		grp_type.setLayout(new GridLayout(2, false));
		
			list_types = new List(grp_type, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
			list_types.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			
			// Rows follow the order of WpDisplayUtils.getDisplays(), and okPressed and verify_data
			// map the selected index back into that same list.
			for(Display d : WpDisplayUtils.getDisplays())
				list_types.add(display2human(d));
			
			list_types.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					verify_data();
				}
			});
			
			// The custom panel runs verify_data while btn_transparent is still null, which is why
			// verify_data checks that button for null.
			Composite custom_panel = create_custom_panel(grp_type);
			custom_panel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			
			btn_transparent = new Button(grp_type, SWT.CHECK);
			btn_transparent.setText("Transparent");
			// Starts disabled; verify_data enables it depending on the chosen display type.
			btn_transparent.setEnabled(false);
			btn_transparent.setLayoutData(new GridData(SWT.BEGINNING, SWT.DEFAULT, false, false, 2, 1));
		
		GridData groupnamesLD = new GridData();
		groupnamesLD.grabExcessHorizontalSpace = true;
		groupnamesLD.horizontalAlignment = SWT.FILL;
		
		Group composite = new Group(area, SWT.NONE);
		composite.setText("Groups");
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(2, false));
		
		Composite btn_area = new Composite(composite, SWT.NONE);
		btn_area.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));
		btn_area.setLayout(new GridLayout(2, false));
		
		Button btnNew = new Button(btn_area, SWT.PUSH);
		btnNew.setImage(new_icon);
		btnNew.setToolTipText("Add Template");
		
		btnNew.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				AddGroupsToObjDialog dialog = new AddGroupsToObjDialog(getShell(), lblGroupsName.getText(), name, 3);
				
				if(dialog.open() != Dialog.OK)
					return;
				
				// Joins the chosen groups with commas, so ["a", "b"] gives "a, b". The == test
				// holds only while text is still the initial literal, before the first append.
				String text = "";
				
				for(String st : dialog.getDetails())
					text += (text == "" ? "" : ", ") + st;
				
				// An empty selection shows the placeholder that means the template is visible to
				// all.
				text = text == "" ? "No Groups (Visible to all)" : text;
				
				lblGroupsName.setText(text);
				groups = dialog.getDetails();
			}
			
		});
		btnNew.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
		
		Label label = new Label(btn_area, SWT.NULL);
		label.setText("Assigned Groups:");
		


		
		lblGroupsName = new Label(composite, SWT.NULL);
		lblGroupsName.setLayoutData(groupnamesLD);
		lblGroupsName.setText("No Groups (Visible to all)");
		
		if(tpl != null) {
			
			setTitle("Edit Template");
			
			text_title.setText(tpl.title());
			text_desc.setText(tpl.description());
			// The transparent box is checked when the template has no background colour.
			btn_transparent.setSelection(tpl.backgroundColor() == null);
			
			spn_custom_width.setSelection(tpl.getWidth());
			spn_custom_height.setSelection(tpl.getHeight());
			// The depth is selected by its string, so a depth other than 1, 4, 8 or 32 leaves the
			// list unselected.
			custom_color_depth.setSelection(new String[]{ String.valueOf(tpl.getDisplay().getColorDepth()) });
			
			// Selects the predefined display that equals the template's display; if none matches,
			// nothing is selected.
			for(Display d : WpDisplayUtils.getDisplays())
				if(d.equals(tpl.getDisplay())) {
					list_types.setSelection(new String[]{ display2human(d) });
					break;
				}
			
			// With no predefined match, the selection index is -1, so the custom type is switched
			// on and the size and depth prefilled above are used.
			btn_use_custom.setSelection(list_types.getSelectionIndex() == -1);
			update_custom_selected();
			
			// Rebuilds the list from every group whose template list contains this template's
			// name.
			groups.clear();
			for(GroupData ga : GroupManager.getManager().getGroups())
				if(ga.templates.contains(name))
					groups.add(ga.name);
			
			String text = "";
			
			for(String st : groups)
				text += (text == "" ? "" : ", ") + st;
			
			text = text == "" ? "No Groups (Visible to all)" : text;
			
			lblGroupsName.setText(text);
			
		} else
			setTitle("Create New Template");
		
		return area;
	}
	
	/**
	 * Builds the custom-type checkbox with width, height and colour-depth controls; its listener
	 * keeps them enabled only while the box is checked.
	 */
	private Composite create_custom_panel(Group parent) {
		
		Composite custom = new Composite(parent, SWT.NONE);
		custom.setLayout(new GridLayout(1, false));

		btn_use_custom = new Button(custom, SWT.CHECK);
		btn_use_custom.setText("Custom type");
		
		
			custom_settings = new Composite(custom, SWT.NONE);
			custom_settings.setLayout(new GridLayout(2, false));
			custom_settings.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
				new Label(custom_settings, SWT.NONE).setText("Width:");
				spn_custom_width = new Spinner(custom_settings, SWT.BORDER);
				// setValues takes selection, minimum, maximum, digits, increment and page
				// increment: width 320 within 1 to 4096, whole numbers, step 1, page step 10.
				spn_custom_width.setValues(320, 1, 4096, 0, 1, 10);
			
				new Label(custom_settings, SWT.NONE).setText("Height:");
				spn_custom_height = new Spinner(custom_settings, SWT.BORDER);
				// Height defaults to 240 within 1 to 2160.
				spn_custom_height.setValues(240, 1, 2160, 0, 1, 10);
				
				new Label(custom_settings, SWT.NONE).setText("Color Depth:");
				custom_color_depth = new List(custom_settings, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
							
					// Depths are stored as text, and okPressed parses the chosen one with
					// Integer.parseInt.
					custom_color_depth.add("1");
					custom_color_depth.add("4");
					custom_color_depth.add("8");
					custom_color_depth.add("32");
				
			
		SelectionAdapter adapt = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				update_custom_selected();
			}
		};
		
		btn_use_custom.addSelectionListener(adapt);
		// Choosing a depth also runs the adapter, so the "No color depth selected." error clears
		// at once.
		custom_color_depth.addSelectionListener(adapt);
		
		// Applies the initial state with a null event, which the adapter ignores. With the box
		// unchecked, the custom settings start disabled.
		adapt.widgetSelected(null);
		
		return custom;
	}
		
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// JFace builds the button bar after the dialog area, so earlier verify_data calls found no
		// OK button. Running it again here sets OK's first enabled state; for example, an empty
		// filename in create mode leaves OK disabled.
		super.createButtonsForButtonBar(parent);
		if(getButton(IDialogConstants.OK_ID) != null)
			verify_data();
	}
	
    @Override
	protected void okPressed() {
    	// The filename is captured only in create mode and stays null when editing.
    	if(tpl == null)
    		filename = text_filename.getText();
    	
    	title = text_title.getText();
    	desc = text_desc.getText();
    	
    	if(btn_use_custom.getSelection()) {
    		// A custom display is named "custom" and built from the spinners and the parsed depth.
    		// OK is enabled only once a depth is selected.
    		display = new Display("custom", spn_custom_width.getSelection(), spn_custom_height.getSelection(), Integer.parseInt(custom_color_depth.getSelection()[0]));
    	} else {
    		display = WpDisplayUtils.getDisplays().get(list_types.getSelectionIndex());
    	}
    	
    	// Transparency is kept only if the display allows it and the box is checked.
    	transparent = display.canBeTransparent() && btn_transparent.getSelection();
    	
        // The superclass sets the OK return code and closes the dialog, so all values must be
        // copied before this call.
        super.okPressed();
	}
    
    public String getFilename() {
    	return filename;
    }
    
    /**
     * Inserted into a regex character class in verify_data; VALID_CHARS_INFO lists the same
     * characters in readable form.
     */
    public static final String VALID_CHARS = "a-zA-Z0-9-+@._#' ";
    public static final String VALID_CHARS_INFO = "a-z A-Z 0-9 + - @ . _ # ' [SPACE]";
    
    /**
     * Each check runs only while no earlier error is set, so only the first problem found is
     * shown.
     */
    private void verify_data() {
    	   	
    	// Returns when called before the type list exists, which happens while the dialog area is
    	// still being built.
    	if(list_types == null)
    		return;
    	
    	setErrorMessage(null);

    	if(tpl == null) {
	    	String text = text_filename.getText();
	    	if(text.isEmpty())
	    		setErrorMessage("No filename given.");
	    	if(getErrorMessage() == null && !text.matches("^[" + VALID_CHARS + "]+$") && text != null && !text.isEmpty())
	 			setErrorMessage("Template name contains invalid characters.");
	    	
	    	if(getErrorMessage() == null) {
	    		// Checks the name as the stored archive name, so "demo" is looked up as
	    		// "demo.zip".
	    		if(!text.endsWith(".zip"))
	    			text += ".zip";
	    		
	    		if(WPServer.getTemplateManager().getInfo(text) != null)
	    			setErrorMessage("Template with this filename already exists.");
	    	}
    	}
    	
    	// A predefined type is required only when the custom type is off.
    	if(getErrorMessage() == null && !btn_use_custom.getSelection() && list_types.getSelectionCount() != 1)
    		setErrorMessage("No template type selected.");
    	
    	if(getErrorMessage() == null && btn_use_custom.getSelection() && custom_color_depth.getSelectionCount() != 1)
    		setErrorMessage("No color depth selected.");
    	
    	if(btn_transparent != null) {
    		// Custom displays may always be transparent; a predefined one may be only if its
    		// display allows it, and no selection disables the option.
    		if(btn_use_custom.getSelection())
    			btn_transparent.setEnabled(true);
    		else if(list_types.getSelectionCount() > 0) {
	    		Display d = WpDisplayUtils.getDisplays().get(list_types.getSelectionIndex());
	    		btn_transparent.setEnabled(d.canBeTransparent());
    		} else {
    			btn_transparent.setEnabled(false);
    		}
    	}
    	
		// OK is enabled exactly when no error message is set.
		if(getButton(IDialogConstants.OK_ID) != null)
			getButton(IDialogConstants.OK_ID).setEnabled(getErrorMessage() == null);
    }
    
    public Display templateDisplay() {
    	return display;
    }
    
    public String templateTitle() {
    	return title;
    }
    
    public String templateDescription() {
    	return desc;
    }
    
    public boolean templateTransparentBackground() {
    	return transparent;
    }
    
    public void setTemplate(Template tpl) {
    	this.tpl = tpl;
    }
    
    public void setTemplateName(String name) {
    	this.name = name;
    }
    
    /**
     * Returns the live list, so callers see the same object the dialog updates.
     */
    public java.util.List<String> getGroups() {
    	return this.groups;
    }
    
    private String display2human(Display d){
    	// Gives, for example, "description [display]". The same text fills the type list and
    	// selects the matching row in edit mode, so both must use this method.
    	return d.getDescription() + " [" + d.toString() + "]";
    }
    
    private void update_custom_selected() {
    	// Switches input between the predefined list and the custom settings, then revalidates,
    	// since the required fields change.
    	list_types.setEnabled(!btn_use_custom.getSelection());
    	for(Control c : custom_settings.getChildren())
    		c.setEnabled(btn_use_custom.getSelection());
    	verify_data();
    }

}
