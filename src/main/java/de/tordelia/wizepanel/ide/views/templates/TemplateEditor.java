/*
 * Shows a template as a preview image in one tab and lazily embeds the Swing-based WPTemplates
 * editor in a second tab through SWT_AWT. init stores the TemplateEditorInput; createPartControl
 * builds the tabs and calls setTemplate with the input name, which resolves the file through
 * WPServer and renders the preview. The editor tab is built on first selection, on a double-click
 * or for an empty template, and templates whose TemplateInfo marks them as default are refused.
 * Saving, either from the workbench (doSave) or from the embedded editor's should-save listener,
 * checks the template list, compares the server's latest editor with latestModifier and takes the
 * server lock, asking before a forced overwrite. tpl_modified follows the template's modified flag
 * through templateModified and drives the dirty state.
 */
package de.tordelia.wizepanel.ide.views.templates;

import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.gui.ImagePreview;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.templateeditor.IQuitListener;
import de.tordelia.wizepanel.templateeditor.ISaveListener;
import de.tordelia.wizepanel.templateeditor.ITemplateSettings;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.Template;
import de.tordelia.wizepanel.templates.TemplateInfo;
import de.tordelia.wizepanel.templates.TemplateListener;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.EditorPart;

/**
 * An editor window to edit wizepanel-templates
 */
public class TemplateEditor extends EditorPart implements TemplateListener {
	/**
	 * Editor id string; equal to the fully qualified class name.
	 */
	public final static String ID = "de.tordelia.wizepanel.ide.views.templates.TemplateEditor";
	private TemplateEditorInput input;
	
	/**
	 * Tab indices; createPartControl inserts the TabItems at exactly these positions, so the two
	 * constants must stay in step with that insertion order.
	 */
	private static final int TAB_PREVIEW = 0;
	private static final int TAB_EDITOR = 1;
	private static final String TAB_EDITOR_TITLE = "Editor";
	private TabFolder tabs;
	private Label canvas_info;
	private ImagePreview canvas;
	
	private String tpl_filename = "";
	/**
	 * Null when WPServer.template_get found nothing or update_preview could not open the file;
	 * load_editor_tab then keeps the preview tab selected.
	 */
	private File tpl_file = null;
	/**
	 * Whether the embedded editor has loaded tpl_file; setTemplate resets it so that the next
	 * open_template reloads.
	 */
	private boolean tpl_editor_file_opened = false;
	/**
	 * Created only by create_editor, so it stays null until the editor tab is first loaded; every
	 * handler and callback below checks for that.
	 */
	private WPTemplates tpl_editor = null;
	private boolean tpl_modified = false;
	/**
	 * Server's latest-editor value as seen at open time or after our last save; a save compares it
	 * with the current server value to detect another user's save in between.
	 */
	String latestModifier = "";
	
	
	@Override
	public void createPartControl(Composite parent) {
		tabs = new TabFolder(parent, SWT.NONE);
		TabItem tab_preview = new TabItem(tabs, SWT.NONE, TAB_PREVIEW);
		tab_preview.setText("Preview");
		tab_preview.setControl(create_preview_tab(tabs));
		TabItem tab_editor = new TabItem(tabs, SWT.NONE, TAB_EDITOR);
		tab_editor.setText(TAB_EDITOR_TITLE);
		// Placeholder until load_editor_tab replaces the tab's control with the embedded editor.
		Label tmp = new Label(tabs, SWT.NONE);
		tmp.setText("Wait...");
		tab_editor.setControl(tmp);
		tabs.pack();
		
		
		// If the Editorstab will be selected, then create the Editor
		tabs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent args) {
				if(tabs.getSelectionIndex() == TAB_EDITOR){
					// If tpl_file is null, getAbsolutePath throws, the exception is printed, and
					// load_editor_tab then falls back to the preview tab because the file is null.
					try {
						// do not allow to edit the default templates
				  		if(new TemplateInfo(tpl_file.getAbsolutePath()).getIsDefault().equals("true")){
				  			MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
				  					"Not authorized", 
				  					"You can't change the default templates, but you can duplicate them and edit the new ones.");
				  			// Switches back so the editor tab is never shown for a default
				  			// template.
				  			tabs.setSelection(TAB_PREVIEW);
				  			return;
				  		}
						} catch (Exception e){
							e.printStackTrace();
						}
					load_editor_tab();
				}
				super.widgetSelected(args);
			}
		});
		
		// Must run after the tabs and canvas exist, because update_preview writes to canvas_info
		// and canvas and may change the tab selection.
		setTemplate(input.getName(), false);
		// Baseline for the conflict checks in doSave and in the should-save listener.
		latestModifier = WPServer.getLatesetTempEditor(this.tpl_filename);
		
		// Copy action with accelerators (not contributed to any menu)
		Action copyAction = new Action() {
			@Override
			public void run() {
				System.err.println("copy");
				super.run();
			}
		};
		copyAction.setAccelerator(SWT.CTRL | 'C');	
		copyAction.setAccelerator(SWT.DEL);
		
		
		// copy:
		IHandlerService handlerService = this.getSite().getService(IHandlerService.class);
		// Each handler routes a workbench edit command to the Swing editor: canvas operations when
		// the canvas has focus, otherwise the command name is passed to copyPaste; nothing happens
		// before the editor exists.
		handlerService.activateHandler("org.eclipse.ui.edit.copy", new AbstractHandler() {
		        @Override
		        public Object execute(ExecutionEvent event) throws ExecutionException {
		             // The else binds to the inner if, so a null tpl_editor does nothing at all.
		             if(tpl_editor != null) if(tpl_editor.canvasHasFocus()) tpl_editor.do_edit_copy(); else tpl_editor.copyPaste("copy");
		                return null;
		        }
		        });
		// paste:
		handlerService.activateHandler("org.eclipse.ui.edit.paste", new AbstractHandler() {
		        @Override
		        public Object execute(ExecutionEvent event) throws ExecutionException {
		             if(tpl_editor != null) if(tpl_editor.canvasHasFocus()) tpl_editor.do_edit_paste(false); else tpl_editor.copyPaste("paste");
		                return null;
		        }
		        });
		// cut:
		handlerService.activateHandler("org.eclipse.ui.edit.cut", new AbstractHandler() {
		        @Override
		        public Object execute(ExecutionEvent event) throws ExecutionException {
		             if(tpl_editor != null) if(tpl_editor.canvasHasFocus()) tpl_editor.do_edit_cut(); else tpl_editor.copyPaste("cut");
		                return null;
		        }
		        });
		// del:
		handlerService.activateHandler("org.eclipse.ui.edit.delete", new AbstractHandler() {
		        @Override
		        public Object execute(ExecutionEvent event) throws ExecutionException {
		        	if(tpl_editor != null) if(tpl_editor.canvasHasFocus()) tpl_editor.do_edit_delete(); else tpl_editor.copyPaste("delete");
		            return null;
		        }
		        });
		// redo:
		handlerService.activateHandler("org.eclipse.ui.edit.redo", new AbstractHandler() {
		        @Override
		        public Object execute(ExecutionEvent event) throws ExecutionException {
		             // Redo and undo act only when the canvas has focus; unlike the other commands
		             // there is no copyPaste fallback.
		             if(tpl_editor != null && tpl_editor.canvasHasFocus()) tpl_editor.do_edit_redo();
		                return null;
		        }
		        });
		// undo:
		handlerService.activateHandler("org.eclipse.ui.edit.undo", new AbstractHandler() {
		        @Override
		        public Object execute(ExecutionEvent event) throws ExecutionException {
		             if(tpl_editor != null && tpl_editor.canvasHasFocus()) tpl_editor.do_edit_undo();
		                return null;
		        }
		        });
		// select-all:
		handlerService.activateHandler("org.eclipse.ui.edit.selectAll", new AbstractHandler() {
		        @Override
		        public Object execute(ExecutionEvent event) throws ExecutionException {
		             if(tpl_editor != null) if(tpl_editor.canvasHasFocus()) tpl_editor.do_edit_select_all(); else tpl_editor.copyPaste("select-all");
		                return null;
		        }
		        });
	}

	/**
	 * An info label sits on top and the ImagePreview fills the rest of the tab; double-clicking
	 * the preview opens the editor tab under the same default-template rule.
	 */
	private Control create_preview_tab(TabFolder parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		
		canvas_info = new Label(comp, SWT.WRAP | SWT.BORDER);
		canvas_info.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		canvas = new ImagePreview(comp, null);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent args) {
				// do not allow to edit the default templates
		  		try {
					if(new TemplateInfo(tpl_file.getAbsolutePath()).getIsDefault().equals("true")) {
						MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
								"Not authorized", 
								"You can't change the default templates, but you can duplicate them and edit the new ones.");
						return;
					}
		  		} catch (Exception e) {
		  			e.printStackTrace();
		  		}
		  		load_editor_tab();
		  		tabs.setSelection(TAB_EDITOR);
			}
		});
		
		return comp;
	}
		
	/**
	 * Called from load_editor_tab's deferred runnable; returns an SWT_AWT-embedded composite that
	 * holds the WPTemplates editor and wires its listeners to WPServer and this part.
	 */
	private Composite create_editor(Composite parent) {
		try {
		    // Sets the system look and feel before the Swing components are created so they pick
		    // it up; on failure the current look and feel stays.
		    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {/* none */}
		Composite root = new Composite(parent, SWT.EMBEDDED);
		Frame awtFrame = SWT_AWT.new_Frame(root);
		tpl_editor = new WPTemplates(awtFrame, true, WpSystemLocator.getLocator().getDefaultLanguage());
		// The font list is passed on only when the server supplies one.
		if (WPServer.fonts() != null) 
			tpl_editor.setFontList(WPServer.fonts());
		
		// Add listener for changes
		tpl_editor.addTemplateListener(this);
		
		// save listener
		tpl_editor.addSaveListener(new ISaveListener() {
			@Override
			public void saved(boolean saved_as_new) {
				try {
					// Runs after the editor has written the file: it registers the path under
					// tpl_filename on the server and refreshes the template manager's entry from
					// newly read TemplateInfo.
					WPServer.template_put(tpl_filename, tpl_file.getAbsolutePath());
					TemplateInfo info = new TemplateInfo(tpl_file.getAbsolutePath());
					WPServer.getTemplateManager().resetEntry(tpl_filename, info);
				} catch (final Exception e) {
					// syncExec opens the error dialog on the SWT UI thread, which SWT requires
					// because this callback comes from the Swing side.
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog.openError(parent.getShell(), "Save template", "Could not save the "
									+ "template: " + e.getMessage());
						}
					});
				}
			}
		});
		
		// exit listener (release template for other users editing)
		tpl_editor.addOnExitListener(new IQuitListener() {
			@Override
			public void called() {
				// Closing the embedded editor releases the server lock on this template.
				WPServer.liftLockForTemplate(tpl_filename);
			}
		});
		
		// should-save listener (checks access, lock and concurrent changes before saving)
		tpl_editor.addShouldSaveListener(new ISaveListener() {
			// Kept in a field so that the deferred Swing runnables read the flag of the current
			// save request.
			boolean newName=false;
			@Override
			public void saved(boolean saveAsNew) {
				
				// A template missing from the manager's list is treated as outside the user's
				// access: the lock is released, a warning is shown, and nothing is saved.
				if(! WPServer.getTemplateManager().getTemplateList().contains(tpl_filename)){					
					WPServer.liftLockForTemplate(tpl_filename);
					Display.getDefault().syncExec(new Runnable(){
						@Override
						public void run() {
							MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
								     "Not authorized", 
								     "You can not change this template due to your access limitation.");
							
						}});
					return;
				}
				newName = saveAsNew;
				
				// If no one else has saved since our baseline, save directly once the lock is
				// obtained; if the lock is held elsewhere, or someone else saved, ask before
				// forcing. Each successful save stores the new server value in latestModifier.
				if(WPServer.getLatesetTempEditor(tpl_filename).equals(latestModifier))
					if(WPServer.getLockForTemplate(tpl_filename)){						
						tpl_editor.do_file_save(newName);
						latestModifier = WPServer.setLatesetTempEditor(tpl_filename);
					}
					else{
						Display.getDefault().syncExec(new Runnable(){
							@Override
							public void run() {
								MessageDialog msgdia = new MessageDialog(
										PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
										"User Conflict",
										null,
										"another user is currently modifying this template, do you want to overwrite it?",
										MessageDialog.QUESTION,
										new String[]{"Force Overwrite","Cancel"},
										0);
								// Button 0 is "Force Overwrite". The save is posted back to the
								// Swing event thread, where tpl_editor lives, and then the lock is
								// forced and the baseline updated.
								if(msgdia.open()== 0){
									SwingUtilities.invokeLater(new Runnable(){
										@Override
										public void run() {
											tpl_editor.do_file_save(newName);
											WPServer.forceSetLockForTemplate(tpl_filename);
											latestModifier = WPServer.setLatesetTempEditor(tpl_filename);
										}});
								}
							}
						});
						
						
						
					}
				else{
					Display.getDefault().syncExec(new Runnable(){
						@Override
						public void run() {
							MessageDialog msgdia = new MessageDialog(
									PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
									"User Conflict",
									null,
									"another user has modified this object, do you want to overwrite it?",
									MessageDialog.QUESTION,
									new String[]{"Force Overwrite","Cancel"},
									0);
							if(msgdia.open()== 0){
								SwingUtilities.invokeLater(new Runnable(){
									@Override
									public void run() {
										tpl_editor.do_file_save(newName);
										WPServer.forceSetLockForTemplate(tpl_filename);
										latestModifier = WPServer.setLatesetTempEditor(tpl_filename);
									}});
							}
						}});
					
					
				
				}
			}
		});
		
		// The Swing editor calls this to show template settings: the SWT TemplateDialog runs
		// synchronously on the SWT thread, and on OK the values go back to the Swing thread
		// through updateTemplate, together with the group assignment. The method always returns
		// false.
		tpl_editor.setTemplateSettingsDialog(new ITemplateSettings() {
			@Override
			public boolean open(final Template template) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						final TemplateDialog dlg = new TemplateDialog(parent.getShell());
						dlg.setTemplate(template);
						dlg.setTemplateName(tpl_filename);
						if(dlg.open() == Dialog.OK) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									tpl_editor.updateTemplate(dlg.templateTitle(), dlg.templateDescription(), dlg.templateTransparentBackground(), 
											dlg.templateDisplay());
									
									setGroupsForTemplate(tpl_filename, dlg.getGroups());
								}
							});
						}
					}
				});	
				
				return false;
			}
		});
		
		// JApplet serves as the Swing root container for the editor inside the AWT frame.
		JApplet wizardContainer = new JApplet();
		wizardContainer.setLayout(new BorderLayout());
		wizardContainer.add(tpl_editor, BorderLayout.CENTER);
		
		awtFrame.setLayout(new BorderLayout());
		awtFrame.add(wizardContainer, BorderLayout.CENTER);
		
		// Lays out the component before setDefaultLayout is applied.
		tpl_editor.validate();
		tpl_editor.setDefaultLayout();
		
		return root;
	}

	/**
	 * Makes the template belong to exactly the named groups. It iterates a copy rebuilt from the
	 * live manager's string form, and each change replaces a group in the live manager through
	 * add. Example: groups=["A"], group A lacking name gets it added, group B containing name has
	 * it removed, and other groups are left as they are. The result is persisted with saveGroups.
	 */
	private void setGroupsForTemplate(String name, List<String> groups) {
		GroupManager tmp_mgr = new GroupManager();
		tmp_mgr.fromString(GroupManager.getManager().toString());
		
		for (GroupData group_data : tmp_mgr.getGroups()) {
			if(groups.contains(group_data.name)) {
				if(!group_data.templates.contains(name)) {
					List<String> templates = copyList(group_data.templates);
					templates.add(name);
					GroupData new_group_data = new GroupData(group_data.name, group_data.id, templates, 
							group_data.adapters, group_data.wizpanels, group_data.simpleRooms, group_data.historyDuration,group_data.timeTableStart, group_data.localeLang);
					GroupManager.getManager().add(new_group_data);
				}
			} else {
				if(group_data.templates.contains(name)) {
					List<String> templates = copyList(group_data.templates);
					templates.remove(name);
					GroupData new_group_data = new GroupData(group_data.name, group_data.id, templates, 
							group_data.adapters, group_data.wizpanels,  group_data.simpleRooms, group_data.historyDuration,group_data.timeTableStart, group_data.localeLang);
					GroupManager.getManager().add(new_group_data);
				}
			}
		}
		// save changes (groups)
		WPServer.saveGroups();
	}
	
	/**
	 * Element-by-element copy in the same order; setGroupsForTemplate changes the copy and leaves
	 * the group's own list untouched.
	 */
	public List<String> copyList(List<String> src) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < src.size(); i++) {
			result.add(src.get(i));
		}
		return result;
	}
	
	@Override
	public void setFocus() {
	}

	/**
	 * Skips the call when the name is unchanged unless force is set. Otherwise it resets the
	 * opened flag, resolves the file and refreshes the preview; the embedded editor is reloaded
	 * only if the editor tab is showing and the file was found.
	 */
	public void setTemplate(String filename, boolean force) {
		if(filename.equals(this.tpl_filename) && !force)
			return;
		
		tpl_filename = filename;
		tpl_editor_file_opened = false;
		tpl_file = WPServer.template_get(filename);
		update_preview();
		
		// reopen
		if(tpl_file != null && tabs.getSelectionIndex() == TAB_EDITOR) {
			open_template(force);
		}
	}

	/**
	 * Only the stored name and the tab title change; tpl_file keeps pointing at the previously
	 * resolved file.
	 */
	public void rename(String newName) {
		if(tpl_filename.equals(newName))
			return;
		
		tpl_filename = newName;
		setPartName(tpl_filename);
	}
	
	private void open_template() {	
		open_template(false);	
	}
	
	/**
	 * Precondition: tpl_editor is non-null. The file is loaded once per setTemplate unless force
	 * is set, and only a non-forced open takes the server lock.
	 */
	private void open_template(boolean force) {
		if((!tpl_editor_file_opened  || force) && tpl_file != null) {
			
			tpl_editor.open_template(tpl_file);
			tpl_editor_file_opened = true;
			if(!force){
					WPServer.setLockForTemplate(tpl_filename);
			}
		}
	}
	
	/**
	 * On failure it shows the message in the canvas, clears tpl_file so that the editor cannot
	 * open, and selects the preview. On success it renders the image at the display type's
	 * preferred colour depth with "type | title | description" as info text.
	 */
	private void update_preview() {
		canvas_info.setText("");
		Template tpl = new Template();
		if(tpl_file == null || !tpl.open(tpl_file.getAbsolutePath())) {
			setText("Could not open: " + (tpl_file == null ? "is null" : tpl_file.getAbsolutePath()));
			tpl_file = null;
			tabs.setSelection(TAB_PREVIEW);
			return;
		}
		canvas.setImage(tpl.exportToImage(false), tpl.getDisplay().getType().preferredColorDepth(), false);
		canvas_info.setText(tpl.type() + " | " + tpl.title() + " | " + tpl.description());

		// Open the editor tab for an empty template
		if(tpl.elements() == 0) {
			// Deferred with asyncExec so that the editor tab opens after the current setup or
			// event has finished.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					load_editor_tab();
					tabs.setSelection(TAB_EDITOR);
				}
			});
		}
	}
	
	private void setText(String text) {
		canvas.setText(text);
	}

	/**
	 * Workbench save, run on the SWT thread, so dialogs open directly and the save runs in place.
	 * It applies the same access, baseline and lock checks as the should-save listener, and does
	 * nothing when the part is not dirty.
	 */
	public void doSave(IProgressMonitor arg0) {
		if(tpl_modified) {
			if(! WPServer.getTemplateManager().getTemplateList().contains(tpl_filename)){					
				WPServer.liftLockForTemplate(tpl_filename);
				MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
					     "Not authorized", 
					     "You can not change this template due to your access limitation.");
				return;
			}
			
			if(WPServer.getLatesetTempEditor(tpl_filename).equals(latestModifier))
				if(WPServer.getLockForTemplate(tpl_filename)){
					// The listener is detached during the save so that the editor's modified flag
					// changing through saving does not reach templateModified; the dirty state is
					// then cleared and fired here.
					tpl_editor.removeTemplateListener(this);
					tpl_editor.do_file_save(false);
					tpl_editor.addTemplateListener(this);
					tpl_modified = false;
					firePropertyChange(PROP_DIRTY);
					latestModifier = WPServer.setLatesetTempEditor(tpl_filename);
				}
				else{
					MessageDialog msgdia = new MessageDialog(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							"User Conflict",
							null,
							"another user is currently modifying this template, do you want to overwrite it?",
							MessageDialog.QUESTION,
							new String[]{"Force Overwrite","Cancel"},
							0);
					if(msgdia.open()== 0){
						tpl_editor.removeTemplateListener(this);
						tpl_editor.do_file_save(false);
						tpl_editor.addTemplateListener(this);
						tpl_modified = false;
						firePropertyChange(PROP_DIRTY);
						latestModifier = WPServer.setLatesetTempEditor(tpl_filename);
					}
				}
			else{
				MessageDialog msgdia = new MessageDialog(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						"User Conflict",
						null,
						"another user has modified this object, do you want to overwrite it?",
						MessageDialog.QUESTION,
						new String[]{"Force Overwrite","Cancel"},
						0);
				if(msgdia.open()== 0){
					tpl_editor.removeTemplateListener(this);
					tpl_editor.do_file_save(false);
					tpl_editor.addTemplateListener(this);
					tpl_modified = false;
					firePropertyChange(PROP_DIRTY);
					latestModifier = WPServer.setLatesetTempEditor(tpl_filename);
				}
			}
		} 
	}

	@Override
	public void doSaveAs() {
		// not supported
	}

	/**
	 * Any input other than TemplateEditorInput is rejected with a RuntimeException; the part title
	 * is the template name.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof TemplateEditorInput))
		      throw new RuntimeException("Unknown Input");
		this.input = (TemplateEditorInput) input;
		setSite(site);
	    setInput(input);
	    setPartName(this.input.getName());
	}

	@Override
	public boolean isDirty() {	
		return tpl_modified;
	}

	@Override
	public boolean isSaveAsAllowed() {	
		return false;
	}
	
	/**
	 * Three cases: no file keeps the preview selected; no editor yet builds it; otherwise the
	 * template is (re)opened.
	 */
	private void load_editor_tab() {
		if(tpl_file == null)
			tabs.setSelection(TAB_PREVIEW);
		else if(tpl_editor == null) {
			// Creation is deferred, and open_template runs only after the new control is in place,
			// because it needs tpl_editor.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					tabs.getItem(TAB_EDITOR).setControl(create_editor(tabs));
					open_template();
				}
			});
		}
		else
			open_template();
	}

	/**
     * TemplateListener: template has changed. adjust the editor title
     */
	@Override
	public void templateModified(Template tpl, TemplateEvent event) {
		// Reacts only when the flag actually flips; turning modified takes the server lock. The
		// dirty event and preview refresh are posted to the SWT thread because this notification
		// comes from the Swing editor.
		if(tpl.isModified() != tpl_modified) {
			tpl_modified = tpl.isModified(); 
			if(tpl_modified)
				WPServer.setLockForTemplate(tpl_filename);
			// forward to main window (marking editors as dirty)
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					firePropertyChange(PROP_DIRTY);
					update_preview();
				}});
			
		}
			
	}
}
