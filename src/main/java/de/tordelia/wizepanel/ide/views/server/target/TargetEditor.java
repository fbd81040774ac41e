/*
 * An Eclipse editor for a single target. It builds a scrolled form with parameter buttons, a
 * warnings table, template choices, a preview of the last image, a table of data sources, an event
 * calendar and a comment box. init must run first: it stores the input and caches the target's
 * three template names from the rules library, and createPartControl then reads these while
 * building the widgets. isDirty compares the combos and the comment with those cached values.
 * doSave checks group authorization and detects changes made by other users before writing.
 * createPartControl registers the editor with five change sources, dispose removes it from them,
 * and callbacks that touch widgets are posted to the display thread with asyncExec.
 */
package de.tordelia.wizepanel.ide.views.server.target;

import de.tordelia.wizepanel.core.Schadchen;
import de.tordelia.wizepanel.core.Schadchen.AdapterPart;
import de.tordelia.wizepanel.core.SchadchenChangeListener;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.AggregateAdapter;
import de.tordelia.wizepanel.core.displays.DisplayUtils;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.server.transfer.EventList;
import de.tordelia.wizepanel.core.warnings.WarningListEntry;
import de.tordelia.wizepanel.core.warnings.WarningsChangeListener;
import de.tordelia.wizepanel.gui.ImagePreview;
import de.tordelia.wizepanel.gui.ImagePreviewDialog;
import de.tordelia.wizepanel.gui.cal.CalendarListComposite;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.base.targets.TargetUtils;
import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.model.ManagerListener;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.views.templates.TemplateEditorInput;
import de.tordelia.wizepanel.ide.wpserver.EventManager;
import de.tordelia.wizepanel.ide.wpserver.MemoryAdapterManager;
import de.tordelia.wizepanel.ide.wpserver.RulesLibrary;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.templates.TemplateManagerListener;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.part.EditorPart;

public class TargetEditor extends EditorPart implements ManagerListener,EventManager.EventManagerListener,SchadchenChangeListener, TemplateManagerListener, WarningsChangeListener {

	public static final String ID = "de.tordelia.wizepanel.ide.views.server.target.TargetEditor"; //$NON-NLS-1$
	/**
	 * Assigned in init; every widget step reads the target through it, so createPartControl must
	 * not run before init.
	 */
	private TargetEditorInput input;
	
	/**
	 * Assigned as a side effect of create_calendar_pane; it gets its events and sources in
	 * createPartControl and again from the listener callbacks.
	 */
	private CalendarListComposite calendar;
	
	/**
	 * Buttons and labels for the param panel
	 */
	private Button    name;
	private Button    wakeup;
	private Button    rotation;
	private Button    screen_update_method;
	
	/**
	 * Its text is compared with the target's stored comment in isDirty.
	 */
	private Text      comment;
	/**
	 * Its enabled state also marks a pending comment edit: doSave writes the comment only while it
	 * is enabled, and update() overwrites the text only while it is disabled.
	 */
	private Button    comment_save;
	
	/**
	 * Holds the "No Event" template; it is saved as the blank rule.
	 */
	private Combo     blank_cb;
	/**
	 * Holds the "Event" template; saveRules stores it as the single or the many rule depending on
	 * the selected mode radio.
	 */
	private Combo     standard_cb;
	
	/**
	 * Enabled means template changes are pending; doSave tests this flag, and only saveRules
	 * disables it again.
	 */
	private Button    tpl_save;
	
	/**
	 * Added to both combos by reload_templates and removed while they are refilled, so filling
	 * them from code does not enable saving; it can enable the save button but never disables it.
	 */
	private final ModifyListener tpl_modified = new ModifyListener() {
		@Override
		public void modifyText(ModifyEvent e) {
			firePropertyChange(EditorPart.PROP_DIRTY);
			if(isDirty()){
				tpl_save.setEnabled(true);
			}
		}
	};
	
	/**
	 * Same dirty handling as tpl_modified for the two mode radios; createPartControl adds it only
	 * after the initial selection has been set.
	 */
	private final SelectionAdapter tpl_mode_selected = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			firePropertyChange(EditorPart.PROP_DIRTY);
			if(isDirty()){
				tpl_save.setEnabled(true);
			}
		}
	};
	
	/**
	 * One-column table listing the warnings whose source is this target.
	 */
	private Table  warnings;
	
	/**
	 * Rows follow the list from getSchadchenConfig index for index; remove_source relies on this
	 * to map the selected row to a list entry.
	 */
	private Table schadchen_table;

	/**
	 * Shows the file in image_preview_file, or the text "No Image" when the server returns null
	 * for it.
	 */
	private ImagePreview       image_preview;
	/**
	 * Passed as is, possibly null, to ImagePreviewDialog.
	 */
	private File               image_preview_file = null;
	
	/**
	 * Created in init and disposed in dispose.
	 */
	private Image              title_image = null;
	
	/**
	 * Modes: Simple, Multiple
	 */
	private static final int MODE_SINGLE   = 0;
	
	/**
	 * Index MODE_SINGLE is "Single" and MODE_SINGLE+1 is "Multiple"; both sit in mode_container,
	 * so SWT radio behaviour keeps only one of them selected.
	 */
	private Button[] tpl_mode = new Button[2];
	/**
	 * These three caches hold the template names as last loaded from or written to the rules
	 * library; isDirty and the conflict check in doSave compare against them, and a non-null
	 * many_tpl preselects Multiple.
	 */
	private String   blank_tpl = null;
	private String   standard_tpl = null;
	private String   many_tpl = null;
	
	
	/**
	 * Column indices of schadchen_table; they must match the order in which createPartControl
	 * creates its four columns.
	 */
	public static final int SCHADCHEN_COL_ID      = 0;
	public static final int SCHADCHEN_COL_ADAPTER = 1;
	public static final int SCHADCHEN_COL_PART    = 2;
	public static final int SCHADCHEN_COL_STATUS  = 3;

	/**
	 * Created for each editor instance and disposed in dispose.
	 */
	public final Image ICON_TEMPLATE = Utils.getAppImage("template.png").createImage();
	
	public TargetEditor(){
	
		super();
	}
	
	/**
	 * Builds the widgets and loads their data, then registers the listeners and fills the source
	 * table and calendar; it needs the input and template caches set by init.
	 */
	public void createPartControl(final Composite parent) {
		
		// The expand flags stretch main to fill the view, and the minimum size set at the end
		// makes scrollbars appear when the view is smaller than the form.
		ScrolledComposite content = new ScrolledComposite(parent,org.eclipse.swt.SWT.H_SCROLL | org.eclipse.swt.SWT.V_SCROLL | org.eclipse.swt.SWT.BORDER);
		content.setExpandVertical(true);
		content.setExpandHorizontal(true);

		Composite main = new Composite(content,org.eclipse.swt.SWT.NONE);
		{
			GridLayout layout = new GridLayout(2,false);
			main.setLayout(layout);
		}
		content.setContent(main);

		{
			
			Composite param_panel = new Composite(main,org.eclipse.swt.SWT.NONE);
			param_panel.setLayout(new GridLayout(2,false));
			
			Label title = new Label(param_panel,org.eclipse.swt.SWT.NONE);
			// Heading text is the target id and its display type description, e.g. "<id>, <type>".
			title.setText(MessageFormat.format("{0}, {1}", input.getTarget().getId(), input.getTarget().display.getTypeDescription()));
			title.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.TOP, true, false, 2, 1));
			
			Label name_label = new Label(param_panel,org.eclipse.swt.SWT.NONE);
			name_label.setText("Name:");
			// The button's caption holds the current value, which update() sets; clicking it only
			// opens the edit dialog.
			name = new Button(param_panel,org.eclipse.swt.SWT.PUSH);
			name.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					TargetUtils.openRenameDialog(input.getTarget());
				}
			});
			
			Label wakeup_label = new Label(param_panel,org.eclipse.swt.SWT.NONE);
			wakeup_label.setText("WakeUpTime:");
			wakeup = new Button(param_panel,org.eclipse.swt.SWT.PUSH);
			wakeup.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					TargetUtils.openWakeupDialog(input.getTarget());
				}
			});
			
			Label rotation_label = new Label(param_panel,org.eclipse.swt.SWT.NONE);
			rotation_label.setText("Rotation:");
			rotation = new Button(param_panel,org.eclipse.swt.SWT.PUSH);
			rotation.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					TargetUtils.openRotationDialog(input.getTarget());
				}
			});
			
			Label screen_update_method_label = new Label(param_panel,org.eclipse.swt.SWT.NONE);
			screen_update_method_label.setText("Screen Update Method:");
			screen_update_method = new Button(param_panel,org.eclipse.swt.SWT.PUSH);
			screen_update_method.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					TargetUtils.openScreenUpdateMethodDialog(input.getTarget());
				}
			});
			
		}

		{
			Composite warnings_panel = new Composite(main,SWT.NONE);
			warnings_panel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			
			TableColumnLayout warnings_layout = new TableColumnLayout();
			warnings_panel.setLayout(warnings_layout);
			// This second layout data call replaces the one set just above, so the warnings panel
			// fills and grabs space in both directions.
			warnings_panel.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.FILL, true, true));	
			warnings = new Table(warnings_panel,org.eclipse.swt.SWT.BORDER | org.eclipse.swt.SWT.FULL_SELECTION | org.eclipse.swt.SWT.SINGLE);
			warnings.setHeaderVisible(true);
			warnings.setLinesVisible(true);
			
			TableColumn warnings_c0 = new TableColumn(warnings,org.eclipse.swt.SWT.NONE);
			warnings_c0.setText("Messages");
			
			// A single column with weight 1 takes the whole table width.
			warnings_layout.setColumnData(warnings_c0, new ColumnWeightData (1));
			
		}
		
		
		
		{
			Group tpl_group = new Group(main,org.eclipse.swt.SWT.NONE);
			tpl_group.setText("Templates");
			tpl_group.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.TOP, true, false));
			tpl_group.setLayout(new GridLayout(3,false));
			
			Label mode_lbl = new Label(tpl_group,org.eclipse.swt.SWT.NONE);
			mode_lbl.setText("Mode:");
			
			{
				// Spans the two remaining cells of the three-column group, so the radios sit on
				// the same row as the "Mode:" label.
				Composite mode_container = new Composite(tpl_group,org.eclipse.swt.SWT.NO_BACKGROUND);
				mode_container.setLayout(new FillLayout());
				mode_container.setLayoutData(new GridData(org.eclipse.swt.SWT.LEFT, org.eclipse.swt.SWT.TOP, false, false,2,1));
				tpl_mode[MODE_SINGLE] = new Button(mode_container,org.eclipse.swt.SWT.RADIO);
				tpl_mode[MODE_SINGLE].setText("Single");
				// Single is preselected unless init cached a many template.
				tpl_mode[MODE_SINGLE].setSelection(many_tpl == null);
				
				tpl_mode[MODE_SINGLE+1] = new Button(mode_container,org.eclipse.swt.SWT.RADIO);
				tpl_mode[MODE_SINGLE+1].setText("Multiple");
				tpl_mode[MODE_SINGLE+1].setSelection(many_tpl != null);
			}
			
			Label blank_lbl = new Label(tpl_group,org.eclipse.swt.SWT.NONE);
			blank_lbl.setText("No Event:");
			this.blank_cb = new Combo(tpl_group,org.eclipse.swt.SWT.READ_ONLY);
			
			Button blank_open = new Button(tpl_group,org.eclipse.swt.SWT.PUSH);
			blank_open.setImage(this.ICON_TEMPLATE);
			blank_open.setToolTipText("Open");
			blank_open.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// An empty name is ignored; the empty entry at the top of the combo stands for
					// "no template".
					String tpl_name = blank_cb.getText();
					if(tpl_name!= null && !tpl_name.isEmpty())open_template(tpl_name);
				}
			});
			
			Label standard_lbl = new Label(tpl_group,org.eclipse.swt.SWT.NONE);
			standard_lbl.setText("Event:");
			this.standard_cb = new Combo(tpl_group,org.eclipse.swt.SWT.READ_ONLY);
			
			Button standard_open = new Button(tpl_group,org.eclipse.swt.SWT.PUSH);
			standard_open.setImage(this.ICON_TEMPLATE);
			standard_open.setToolTipText("Open");
			standard_open.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					String tpl_name = standard_cb.getText();
					if(tpl_name!= null && !tpl_name.isEmpty())open_template(tpl_name);
				}
			});
			
			// empty cell in front of the save button
			new Label(tpl_group,org.eclipse.swt.SWT.NONE);
			this.tpl_save  = new Button(tpl_group,org.eclipse.swt.SWT.NONE);
			tpl_save.setText("Save");
			tpl_save.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The progress monitor is not used by doSave, so null is passed.
					TargetEditor.this.doSave(null);
				}
			});
			// Stays disabled until a combo or mode change makes the editor dirty.
			tpl_save.setEnabled(false);
		}
		
		{
			
			Group image_group = new Group(main,org.eclipse.swt.SWT.NONE);
			image_group.setText("Image");		
			image_group.setLayout(new GridLayout(2,false));
			image_group.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.FILL, true, true));
		
			{
				Button last_image_open = new Button(image_group,org.eclipse.swt.SWT.PUSH);
				last_image_open.setText("Open");
				last_image_open.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.TOP, false,false));
				last_image_open.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						new ImagePreviewDialog(getSite().getShell(),input.getTarget(),image_preview_file).open();
					}
				});
				
				// Spans three rows in the second column, so Open, Update and Resend stack in the
				// first column beside it.
				this.image_preview = new ImagePreview(image_group,input.getTarget());
				image_preview.setScaleToFit(true);
				image_preview.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.FILL, true, true, 1, 3));
				image_preview.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDoubleClick(MouseEvent e) {
						new ImagePreviewDialog(getSite().getShell(),input.getTarget(),image_preview_file).open();
					}
				});		
				
				Button image_update_btn = new Button(image_group,org.eclipse.swt.SWT.PUSH);
				image_update_btn.setText("Update");
				image_update_btn.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.TOP, false,false));
				image_update_btn.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Reads the server's latest image file again and redraws the preview.
						update_last_image();
					}
				});
				
				Button image_resend_btn = new Button(image_group,org.eclipse.swt.SWT.PUSH);
				image_resend_btn.setText("Resend");
				image_resend_btn.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.TOP, false,false));
				image_resend_btn.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Asks the server to resend events for this target id; the preview updates
						// only when Update is pressed.
						WPServer.eventsResend(input.getTarget().getId());
					}
				});
				
			}
			
		}
		
		{
			Group source_group = new Group(main,org.eclipse.swt.SWT.NONE);
			source_group.setText("Data Sources");		
			source_group.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.FILL, true, true));
			source_group.setLayout(new GridLayout(2,false));
			
			{
				// SINGLE selection lets remove_source work with one selection index.
				this.schadchen_table = new Table(source_group,org.eclipse.swt.SWT.BORDER | org.eclipse.swt.SWT.FULL_SELECTION | org.eclipse.swt.SWT.SINGLE);
				schadchen_table.setHeaderVisible(true);
				schadchen_table.setLinesVisible(true);
				schadchen_table.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.FILL, true, true, 2, 1));
				
				// Column order here defines the SCHADCHEN_COL_* indices.
				new TableColumn(schadchen_table,org.eclipse.swt.SWT.NONE).setText("ID");
				new TableColumn(schadchen_table,org.eclipse.swt.SWT.NONE).setText("Adapter");
				new TableColumn(schadchen_table,org.eclipse.swt.SWT.NONE).setText("Source");
				new TableColumn(schadchen_table,org.eclipse.swt.SWT.NONE).setText("Status");
				
			}
			
			Button source_add = new Button(source_group,org.eclipse.swt.SWT.NONE);
			source_add.setText("Add");
			source_add.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					add_source();
				}
			});
			
			Button source_remove = new Button(source_group,org.eclipse.swt.SWT.NONE);
			source_remove.setText("Remove");
			source_remove.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					remove_source();
				}
			});
			
		}
		
		{
			Group calendar_grp = create_calendar_pane(main);
			// Spans three rows of the main grid and does not grab horizontal space.
			calendar_grp.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.FILL, false, true, 1, 3));
		}
		
		
		//
		//  Comment
		//
		{
			
			Group comment_group = new Group(main,org.eclipse.swt.SWT.NONE);
			comment_group.setText("Comment");		
			comment_group.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.FILL, true, true));
			comment_group.setLayout(new GridLayout(1,false));
			
			this.comment = new Text(comment_group,org.eclipse.swt.SWT.MULTI | org.eclipse.swt.SWT.BORDER | org.eclipse.swt.SWT.H_SCROLL | org.eclipse.swt.SWT.V_SCROLL);
			comment.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.FILL, true, true));
			comment.setText(input.getTarget().getParams().getComment());
			comment.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent e) {
					// Fires only while the editor is dirty; once comment_save is enabled it stays
					// enabled until doSave runs, even if the text is typed back to the stored
					// value.
					if(isDirty()){
						firePropertyChange(EditorPart.PROP_DIRTY);
						comment_save.setEnabled(true);
					}
				}
			});
			
			comment_save = new Button(comment_group,org.eclipse.swt.SWT.NONE);
			comment_save.setText("Save");
			comment_save.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					TargetEditor.this.doSave(null);
				}
			});
			comment_save.setEnabled(false);
			
		}
		
		// Initial data load; reload_templates uses the template names cached in init to preselect
		// the combos.
		update_last_image();
		reload_templates();
		update_warnings(WPServer.getWarnings().entries());
		
		// Attached after the radios have their initial selection.
		tpl_mode[MODE_SINGLE].addSelectionListener(this.tpl_mode_selected);
		tpl_mode[MODE_SINGLE+1].addSelectionListener(this.tpl_mode_selected);
		
		// Sets the captions of the parameter buttons and the part name.
		update(input.getTarget());
		
		// Each of these registrations is removed again in dispose.
		DataManager.getManager().addChangeListener(this);
		WPServer.getWarnings().addChangeListener(this);
		// event mask
		WPServer.getEventManager().addListener(this, 31);
		WPServer.getSchadchen().addChangeListener(this);
		WPServer.getTemplateManager().addChangeListener(this);
		
		fill_schadchen_tree();
		
		calendar.setEvents(WPServer.getEventManager().events());
		calendar.setSources(WPServer.getSchadchenConfig(targetName()));
		
		// Computed last, after every child exists, so the scrolled minimum covers the whole form.
		content.setMinSize(main.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * Creates the "Events" group with a three-column grid, places the calendar across all three
	 * columns with a 150 pixel height hint, and stores the calendar in the field.
	 */
	private Group create_calendar_pane(Composite parent) {
		
		Group main = new Group(parent,SWT.NONE);
		main.setText("Events");
		main.setLayout(new GridLayout(3,false));
		
		calendar = new CalendarListComposite(main,this);
		GridData calendar_layout = new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.FILL, true, true);
		calendar_layout.heightHint = 150;
		calendar_layout.horizontalSpan = 3;
		calendar.setLayoutData(calendar_layout);
		
		return main;
	}

	@Override
	public void setFocus() {
		
		
	}

	/**
	 * Saving the file will cause changes in the server
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		
		
		/**
		 * Saving the templates?
		 */
		if(this.tpl_save.isEnabled()){
			
			/**
			 * Check if the selected templates are authorized
			 */
			{
				// The first template that fails the group check aborts the whole save with a
				// warning, so a pending comment is not saved either.
				if(!canSetTemplate(this.standard_cb.getText(),input.getTarget().getFormattedLabel(false))){
					MessageDialog.openWarning(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
							"Not authorized",
							this.standard_cb.getText()+" is not a part of this target's groups, this action is not permitted.");
					return;
				}
				
				if(!canSetTemplate(this.blank_cb.getText(),input.getTarget().getFormattedLabel(false))){
					MessageDialog.openWarning(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
							"Not authorized",
							this.blank_cb.getText()+" is not a part of this target's groups, this action is not permitted.");
					return;
				}
			}
			
			String target_name = input.getTarget().getParams().getName();
			
			// Fresh library state from the server, so edits made by others since init can be
			// detected.
			RulesLibrary lib = WPServer.updateAndGetRules();
			
			// The cached names describe what this editor last loaded or saved; if all three still
			// match the server, nobody else changed them and the new values are written directly.
			if(compare(blank_tpl,lib.getBlankTemplate(target_name)) && compare(many_tpl,lib.getManyTemplate(target_name)) && compare(standard_tpl,lib.getSingleTemplate(target_name))){
				saveRules(lib,target_name);	
			}
			else{
				// Button index 0 is "Force Overwrite" and 1 is "Reload", with Reload as the
				// default; any other return value, such as closing the dialog, leaves both the
				// library and the combos unchanged.
				int save = new MessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "User Conflict",null, "another user has modified this parameter, do you want to reload it?", MessageDialog.QUESTION, new String[]{"Force Overwrite","Reload"}, 1).open();
				if(save == 0){
					saveRules(lib,target_name);
				}
				else if(save == 1){
					// Reload adopts the server's values as the new baseline and refills the combos
					// with them.
					blank_tpl    = lib.getBlankTemplate(target_name);
					standard_tpl = lib.getSingleTemplate(target_name);
					many_tpl     = lib.getManyTemplate(target_name);
					reload_templates();
				}
			}
			
		}
		
		/**
		 * Saving the comment?
		 */
		if(this.comment_save.isEnabled()){
			// Runs only when the comment has pending edits, independent of the template branch
			// unless that branch returned early.
			TargetUtils.setComment(input.getTarget(), this.comment.getText());
			this.comment_save.setEnabled(false);
		}
		
		// Makes the workbench call isDirty again, so the dirty marker follows the new state.
		firePropertyChange(EditorPart.PROP_DIRTY);
	}

	/**
	 * Equality that treats null and the empty string as the same; e.g. (null,"") and ("",null)
	 * give true, ("a","a") gives true, and (null,"a") or ("a","b") give false.
	 */
	public boolean compare(String other,String current){
		
		if(other == null){
			if(current == null || current.isEmpty()){
				return true;
			}
			else return false;
		}
		else{
			if(other.equals(current) || (other.isEmpty() && current == null)){
				return true;
			}
			else return false;
		}
			
	}
	
	/**
	 * Save the given rule library
	 * Modifies the internal *_tpl parameters
	 */
	public void saveRules(RulesLibrary lib,String target_name){
		
		// The combo values become the new cached baseline; e.g. with Multiple selected and "X" in
		// the event combo, standard_tpl becomes null and many_tpl "X", and the library gets the
		// standard rule "" and the many rule "X".
		blank_tpl    = TargetEditor.this.blank_cb.getText();
		if(tpl_mode[MODE_SINGLE].getSelection()){
			standard_tpl = TargetEditor.this.standard_cb.getText();
			many_tpl     = null;
		}
		else{
			standard_tpl = null;
			many_tpl     = TargetEditor.this.standard_cb.getText();
		}
		
		// Written as is, possibly "", while a null standard or many value is written as "".
		lib.setBlankRule(target_name,blank_tpl);
		lib.setStandardRule(target_name,standard_tpl != null ? standard_tpl : "");
		lib.setManyRule(target_name,many_tpl != null ? many_tpl : "");
		lib.save();
		// Only the template save is cleared here; the comment save is handled separately in
		// doSave.
		tpl_save.setEnabled(false);
	}
	
	@Override
	public void doSaveAs() {
		// ignore
		
	}

	/**
	 * Rejects any input that is not a TargetEditorInput with a RuntimeException, then sets the
	 * site, input, part name and title image and caches the three template names for the target's
	 * name.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input)throws PartInitException {
		
		if(!(input instanceof TargetEditorInput)){
			throw new RuntimeException("Unknown input");
		}
		
		this.input = ((TargetEditorInput)input);
		Target target = this.input.getTarget();
		setSite(site);
		setInput(input);
		setPartName(this.input.getName());
		// A new image is created here and kept so that dispose can release it.
		title_image = input.getImageDescriptor().createImage();
		setTitleImage(title_image);
		
		/**
		 * Load templates
		 */
		RulesLibrary lib = WPServer.updateAndGetRules();
		blank_tpl    = lib.getBlankTemplate(target.getParams().getName());
		standard_tpl = lib.getSingleTemplate(target.getParams().getName());
		many_tpl     = lib.getManyTemplate(target.getParams().getName());
		
	}

	/**
	 * Returns true if the given tpl_name can get assigned for the given wizPanel label
	 */
	public boolean canSetTemplate(String tpl_name,String label){
		
		// An empty or blank template name means no template and is always allowed.
		if((tpl_name == null) || tpl_name.isBlank())return true;
		
		boolean tpl_found   = false;
		boolean panel_found = false;
		
		// Returns true as soon as one group lists both the template and the panel label; it
		// returns false only when the template and the panel are both assigned to groups but never
		// to the same one, and true otherwise, e.g. when the template belongs to no group.
		for(GroupData d:GroupManager.getManager().getGroups()){
			if(d.wizpanels.contains(label)){
				panel_found = true;
			}
			if(d.templates.contains(tpl_name)){
				
				tpl_found = true;
				
				if(d.wizpanels.contains(label)){
					
					return true;
				}
				
			}
		}
		
		if(tpl_found && panel_found)return false;
		else return true;
		
	}
	
	
	
	/**
	 * A null cache counts as equal to an empty combo; the event combo is compared with
	 * standard_tpl in Single mode and with many_tpl in Multiple mode, so switching a saved single
	 * "X" to Multiple while many_tpl is null makes the editor dirty.
	 */
	@Override
	public boolean isDirty() {

		if(this.blank_tpl==null){
			if(!this.blank_cb.getText().isEmpty())return true;
		}
		else if(!this.blank_cb.getText().equals(this.blank_tpl))return true;
		
		if(tpl_mode[MODE_SINGLE].getSelection()){
			if(this.standard_tpl==null){
				if(!this.standard_cb.getText().isEmpty())return true;
			}
			else if(!this.standard_cb.getText().equals(this.standard_tpl))return true;	
		}
		else{
			if(this.many_tpl==null){
				if(!this.standard_cb.getText().isEmpty())return true;
			}
			else if(!this.standard_cb.getText().equals(this.many_tpl))return true;	
		}
		
		if(!this.comment.getText().equals(input.getTarget().getParams().getComment()))return true;
		
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
	
	private void update(Target target){
		
		// Each caption is followed by pack() so the button resizes to its new text.
		name.setText(target.getParams().getName());
		name.pack();
		setPartName(target.getParams().getName());
		// Wake-up time is shown in minutes with an "m" suffix, e.g. "15m".
		wakeup.setText(String.valueOf(target.getWakeUpTimeMins())+"m");
		wakeup.pack();
		rotation.setText(String.valueOf(target.getParams().getRotation())+"\u00b0");
		rotation.pack();
		// Keeps unsaved comment edits from being replaced by the stored comment.
		if(!comment_save.isEnabled()){
			comment.setText(target.getParams().getComment());
		}
		// Enabled only when the display type supports a screen update method command.
		screen_update_method.setEnabled(target.display.getType().has_display_update_method_command);
		DisplayUtils.ScreenUpdateMethod method = DisplayUtils.id2method(input.getTarget().getParams().getScreenUpdateMethod());
		// When id2method returns null the previous caption stays.
		if(null != method){
			screen_update_method.setText(method.desc);
			screen_update_method.pack();
		}

		
	}
	
	/**
	 * Ignores changes to other targets and posts the refresh for this one to the display thread.
	 */
	@Override
	public void targetChanged(final Target target) {
	
		if(target.getId().equals(input.getTarget().getId())){
			
			/**
			 * Run in the Display thread
			 */
			Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					update(target);
				}
			});
			
		
		}
		
	}

	@Override
	public void managerChanged() {
		
		
	}

	@Override
	public void routerChanged(UpiRouterItem item) {
		// Ignore
		
	}
	
	/**
	 * Removes the five listener registrations made in createPartControl and releases both images
	 * created by this editor.
	 */
	@Override
	public void dispose() {

		// Release the template icon
		ICON_TEMPLATE.dispose();
		
		WPServer.getEventManager().removeListener(this);
		DataManager.getManager().removeChangeListener(this);
		WPServer.getSchadchen().removeChangeListener(this);
		WPServer.getTemplateManager().removeChangeListener(this);
		WPServer.getWarnings().removeChangeListener(this);
		super.dispose();
		if(title_image != null){
			title_image.dispose();
		}
	}

	/**
	 * Replaces the calendar's whole event list with the received one.
	 */
	@Override
	public void changed(final EventList events) {
		
		/**
		 * Called from the event manager thread
		 */
		Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				calendar.setEvents(events);
				
			}
		});
		
	}

	@Override
	public void not_changed() {
		// ignore
	}

	/**
	 * Rebuilds the source table from the server config, with a null config giving an empty table;
	 * the ID column numbers only enabled parts, so enabled, disabled, enabled gives IDs 0, blank,
	 * 1, and disabled rows show a red "Adapter disabled!" status.
	 */
	private void fill_schadchen_tree(){
		
		List<AdapterPart> parts = WPServer.getSchadchenConfig(targetName());
		
		schadchen_table.removeAll();
		
		if(null != parts){
			int count = 0;
			for(int n=0;n<parts.size();n++){
				AdapterPart part = parts.get(n);
				TableItem item = new TableItem(schadchen_table,org.eclipse.swt.SWT.NONE);
				if(part.enabled){
					item.setText(SCHADCHEN_COL_ID, String.valueOf(count));
					count++;
				}
				item.setText(SCHADCHEN_COL_ADAPTER,part.adapter_name);
				item.setText(SCHADCHEN_COL_PART,part.entry);
				if(!part.enabled){
					item.setText(SCHADCHEN_COL_STATUS, "Adapter disabled!");
					item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
				}
			}			
		}
		
		// Columns are packed after filling so their widths fit the new content.
		for(int n=0;n<schadchen_table.getColumnCount();n++){
			schadchen_table.getColumn(n).pack();
		}
		
	}
	
	/**
	 * Lets the user pick one adapter part from a tree over the DataManager; after OK it checks
	 * group authorization, appends the part to the target's config on the server and refreshes the
	 * table.
	 */
	public void add_source(){
			
		/**
		 * Create a list of existing ADAPTERSOURCE#serial
		 */
		final Set<String> existing = new HashSet<>();
		
		TableItem items[] = this.schadchen_table.getItems();
		// Keys have the form "adapter#part", the same format the validator builds for duplicate
		// detection.
		for(TableItem ti:items)existing.add(new StringBuilder(ti.getText(SCHADCHEN_COL_ADAPTER)).append("#").append(ti.getText(SCHADCHEN_COL_PART)).toString());
		
		/**
		 * Build the dlg
		 */
		ElementTreeSelectionDialog dlg = new ElementTreeSelectionDialog(getSite().getShell(),
				new AdapterPartLabelProvider(),
				new AdapterPartContentProvider());
		
		// Targets are ordered by name; all other elements use the default comparison.
		dlg.setComparator(new ViewerComparator(){
			
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				
				if(e1 instanceof Target && e2 instanceof Target)return ((Target)e1).getParams().getName().compareTo(((Target)e2).getParams().getName());
				
				return super.compare(viewer, e1, e2);
			}
		});
		
		dlg.setInput(DataManager.getManager());
		dlg.setAllowMultiple(false);
		dlg.create();
		// OK starts disabled; the validator's status enables it.
		dlg.getOkButton().setEnabled(false);
		dlg.setTitle("Select Adapter Source...");
		dlg.setInitialSelection(null);
		
		// Blank error status that blocks OK without showing a message, used for empty selections
		// and container nodes.
		final IStatus err_status          = new Status(IStatus.ERROR,MemoryAdapterManager.class.getCanonicalName(),"");
		final IStatus err_existing_status = new Status(IStatus.ERROR,MemoryAdapterManager.class.getCanonicalName(),"Already selected");
		final IStatus err_license_status  = new Status(IStatus.ERROR,MemoryAdapterManager.class.getCanonicalName(),"Your license for this type of adapter is limited");
		
		// The flag named valid actually marks a selection that cannot be accepted: it is set for
		// an empty selection or any element that is not an AdapterPartEntry. Entries already in
		// the table return "Already selected", and entries whose effective licenses include one
		// that isValid rejects return the license error.
		dlg.setValidator(new ISelectionStatusValidator() {
			public IStatus validate(Object[] selection) {
				
				boolean valid = false;
				
				if(!valid && (selection==null || selection.length==0))valid = true;
				
				/**
				 * Check if a AdapterPartEntry is selected or a container
				 */
				if(!valid){
					for(Object o:selection){
						if(!(o instanceof AdapterPartEntry)){
							valid = true;
						}
						
						else{
							AdapterPartEntry entry = (AdapterPartEntry)o;
							if(existing.contains(new StringBuilder(entry.adapter.getName()).append("#").append(entry.name).toString())){
								return err_existing_status;
							}
							
							AbstractAdapterConfiguration config = entry.adapter;
							
							/**
							 * Are there valid licenses?
							 */
							for(String id:AggregateAdapter.resolveEffectiveLicenseIds(config, WPServer.adapterManager().getAllAdapters())){
								if(isValid(id) == false){
									return err_license_status;
								}
							}
						}
						
					}
				}
				
				return valid ? err_status : Status.OK_STATUS;
			}
		});
		
		// Cancel leaves the configuration unchanged.
		if(dlg.open() != Window.OK)return;
		
		// add to the list
		List<AdapterPart> parts = WPServer.getSchadchenConfig(targetName());
		// A target without a config starts with an empty list.
		if(parts==null)parts = new LinkedList<AdapterPart>();
		for(Object o:dlg.getResult()){
			AdapterPartEntry entry = (AdapterPartEntry)o;	
			
			/**
			 * Check that the adapter may be assigned to this target
			 */
			{
				// An unauthorized adapter aborts the addition before anything is written to the
				// server.
				if(!canSetAdapter(entry.adapter.getName(), targetName())){
					MessageDialog.openWarning(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
							"Not authorized",
							entry.adapter.getName()+" is not a part of this target's groups, this action is not permitted.");
					return;
				}
			}
			
			// AdapterPart is an inner class, so it is created on the server's Schadchen instance
			// and records the adapter name, entry, enabled state and required license id.
			parts.add(WPServer.getSchadchen().new AdapterPart(
					entry.adapter.getName(),
					entry.name,
					entry.adapter.isEnabled(),
					entry.adapter.requiredLicense().license_id));	
		}
		WPServer.setSchadchenConfig(targetName(),parts);
		fill_schadchen_tree();
		
	}
	
	/**
	 * Return true if the given adapter can get assigned for the given wizPanel label
	 */
	public boolean canSetAdapter(String adapter_name,String label){
		
		// Uses the same group rule as canSetTemplate, without the blank-name shortcut: true when
		// one group holds both the adapter and the label, false when both are assigned but never
		// together, true otherwise.
		boolean adapter_found = false;
		boolean panel_found = false;
		
		for(GroupData d:GroupManager.getManager().getGroups()){
			if(d.wizpanels.contains(label)){
				panel_found = true;
			}
			if(d.adapters.contains(adapter_name)){
				
				adapter_found = true;
				
				if(d.wizpanels.contains(label)){
					
					return true;
				}
				
			}
		}
		
		if(adapter_found && panel_found)return false;
		else return true;
			
	}
	
	/**
	 * Return is a specific license id is still valid for this target
	 */
	public boolean isValid(String id){
		
		// Counts the parts of all other targets whose effective license ids include id, falling
		// back to the part's own type when its adapter is no longer configured, and allows another
		// use only if the count is below the licensed limit; e.g. a limit of 3 with 2 uses
		// elsewhere gives true. An id without a license entry gives false.
		Integer limit = WPServer.getLicenseManager().getLicenses().get(id); 
		
		Map<String,List<Schadchen.AdapterPart>> configs = WPServer.getSchadchen().getAllConfigs();
		List<AbstractAdapterConfiguration> adapters     = WPServer.adapterManager().getAllAdapters();
		
		Map<String,AbstractAdapterConfiguration> map = new HashMap<>();
		for(AbstractAdapterConfiguration adapter:adapters){
			map.put(adapter.getName(), adapter);
		}
		
		Integer count = 0;
		for(Map.Entry<String,List<Schadchen.AdapterPart>> entry:configs.entrySet()){
			
			/**
			 * Ignore “our” own changes
			 */
			if(entry.getKey().equals(targetName()))continue;
			
			for(AdapterPart part:entry.getValue()){
				AbstractAdapterConfiguration config = map.get(part.adapter_name);
				
				
				Set<String> licenses;
				if(null != config){
					licenses = AggregateAdapter.resolveEffectiveLicenseIds(config, adapters);
				}
				else{
					licenses = new HashSet<String>();
					licenses.add(part.type);
				}
				
				if(licenses.contains(id))count++;
				
			}
			
		}
		
		if(limit ==null )return false;
		
		if(count < limit)return true;
		else return false;
		
	}
	
	/**
	 * Removes the selected source only if the adapter named by that part still exists in the
	 * adapter manager, then writes the config back and refreshes the table; with no selection it
	 * does nothing.
	 */
	public void remove_source(){
		
		if(schadchen_table.getSelectionIndex() == -1)return;
		
		List<AdapterPart> parts = WPServer.getSchadchenConfig(targetName());
		
		/**
		 * Check if the adapter of this source is authorized
		 */
		boolean adapter_valid = false;		
		{
			for(AbstractAdapterConfiguration config:WPServer.adapterManager().getAllAdapters()){
				// The selection index is used as the list index, which holds because
				// fill_schadchen_tree adds one row per list entry in list order.
				if(config.getName().equals(parts.get(schadchen_table.getSelectionIndex()).adapter_name)){
					adapter_valid = true;
				}
			}
		}
		
		if(adapter_valid){
			parts.remove(schadchen_table.getSelectionIndex());
			WPServer.setSchadchenConfig(targetName(),parts);
			fill_schadchen_tree();
		}
		else{
			MessageDialog.openWarning(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
					"Not authorized",
					"You are not allowed to remove this source.");
		}
			
		
	}
	
	/**
	 * The target's parameter name; it is the key for the Schadchen config and the rules library.
	 */
	public String targetName(){
		return input.getTarget().getParams().getName();
	}
	
	/**
	 * Refreshes the source table and the calendar's sources on the display thread after any
	 * Schadchen change.
	 */
	@Override
	public void schadchenModified() {

		Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				
				fill_schadchen_tree();				
				calendar.setSources(WPServer.getSchadchenConfig(targetName()));
				
			}
		});
	}
	
	/**
	 * Refills the template combos on the display thread when the template list changes.
	 */
	@Override
	public void templateManagerModified() {
		
		Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				reload_templates();
			}
		});
	}
	

	/**
	 * Detaches the dirty listener, fills both combos with the display's template list plus a
	 * leading empty entry, restores the cached selections and attaches the listener again, so
	 * refilling does not count as an edit.
	 */
	private void reload_templates(){
		
		
		this.standard_cb.removeModifyListener(this.tpl_modified);
		this.blank_cb.removeModifyListener(this.tpl_modified);
		
		List<String> combo_entries = WPServer.getTemplateManager().getTemplateList(input.getTarget().display);
		combo_entries.add(0,"");
		
		/**
		 * Update the blank and notification combos
		 */
		String[] arr = combo_entries.toArray(new String[combo_entries.size()]);
		blank_cb.setItems(arr);
		standard_cb.setItems(arr);
		
		if(blank_tpl!= null){
			blank_cb.setText(blank_tpl);
		}
		
		// A non-empty many template takes precedence over the single template for the event combo.
		if(many_tpl!=null && !many_tpl.isEmpty()){
			standard_cb.setText(many_tpl);
		}
		else if(standard_tpl!= null){
			standard_cb.setText(standard_tpl);
		}
		
		this.standard_cb.addModifyListener(this.tpl_modified);
		this.blank_cb.addModifyListener(this.tpl_modified);
		
	}
	
	/**
	 * Opens the template in the template editor on the active workbench page; a PartInitException
	 * is rethrown unchecked.
	 */
	private void open_template(String tpl_name) {
		
		/**
		 * Get the active page and open the edit page.
		 */
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// This local input shadows the editor's input field.
		final TemplateEditorInput input = new TemplateEditorInput(tpl_name);
		try{
			page.openEditor(input, "de.tordelia.wizepanel.ide.views.templates.TemplateEditor");
		}catch(PartInitException ex){
			throw new RuntimeException(ex);
		}
		
	}
	
	private void update_last_image(){
		// A null result means the server has no image for this target yet.
		image_preview_file = WPServer.targetLastImage(input.getTarget().getId());
		if(image_preview_file == null){
			image_preview.setText("No Image");
		}
		else{
			try{
				BufferedImage img = ImageIO.read(image_preview_file);
				image_preview.setImage(img, -1, true);
			}
			catch(Exception ex){
				image_preview.setText("Could not open image: "+ex.getMessage());
				ex.printStackTrace();
			}	
		}		
	}

	@Override
	public void changed(final List<WarningListEntry> entries) {
		Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				// The callback can arrive after the editor has been disposed; the check prevents
				// updating a disposed table.
				if (warnings.isDisposed()) return;
				update_warnings(entries);
				
			}
		});
		
	}
	
	/**
	 * Clears the table and lists only entries whose source is Target and whose source_details
	 * equal the input name, formatted as "timestamp [TYPE] message".
	 */
	private void update_warnings(List<WarningListEntry> entries) {
	
		this.warnings.removeAll();
		for(WarningListEntry entry:entries){		
			
			if((entry.source == WarningListEntry.Source.Target) &&
					entry.source_details.equals(input.getName())){

				TableItem item = new TableItem(warnings, SWT.NONE);
				item.setText(0,MessageFormat.format("{0} [{1}] {2} ",
						WpTimeUtils.date2str(new Date(entry.timestamp)),
						entry.type.name(),
						entry.message));

			}
		}
		
	}

}
