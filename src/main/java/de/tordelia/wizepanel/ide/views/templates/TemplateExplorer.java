/*
 * Shows the templates held by the server's template manager in a sorted table and lets the user
 * create, edit, rename, duplicate and delete them. Each change follows the same path: the zip is
 * written or changed on the server through WPServer, the local template manager entry is added or
 * removed, and group membership is rewritten and saved. Editing is handed to a workbench command
 * rather than opened here. The view listens to the template manager, rebuilds its table whenever
 * it reports a change, and unregisters in dispose.
 */
package de.tordelia.wizepanel.ide.views.templates;

import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.views.dnd.TemplateTransfer;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.templates.Template;
import de.tordelia.wizepanel.templates.TemplateInfo;
import de.tordelia.wizepanel.templates.TemplateManagerListener;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ViewPart;

public class TemplateExplorer extends ViewPart implements TemplateManagerListener {
	public static final String ID = "de.tordelia.wizepanel.ide.views.templates.TemplateExplorer";
	public static final ImageDescriptor ICON_TEMPLATE = Utils.getAppImage("template.png");
	
	/**
	 * One row per template manager entry, published as the site's selection provider, so the
	 * selected TemplateInfo is visible to other workbench parts.
	 */
	private TableViewer viewer;
	
	/**
	 * Context-menu actions whose enabled state is driven by the selection listener in
	 * createPartControl.
	 */
	private Action open_action;
	private Action delete_action;
	private Action duplicate_action;
	private Action rename_action;
	
	@Override
	public void createPartControl(Composite parent) {
		viewer = new TableViewer(parent);
		viewer.setContentProvider(new ContentProvider());
		viewer.setLabelProvider(new LabelProvider());
		viewer.setInput(WPServer.getTemplateManager());
		// Strings compare case-insensitively, so "alpha" sorts before "Beta"; any other element
		// falls back to the default sorter comparison.
		viewer.setSorter(new ViewerSorter() {
		    public int compare(Viewer viewer, Object e1, Object e2) {
		        if (e1 instanceof String)
		            return ((String)e1).compareToIgnoreCase((String)e2);
		        return super.compare(viewer, e1, e2);
		    }
		});

		// Opening a row runs the same path as the Edit action.
		viewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				open_template(false);
			}
		});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// b is true when nothing is selected, and all four actions follow it. Delete and
				// rename are then switched off again for a template whose isDefault is "true",
				// because default templates may only be edited or duplicated. The action fields
				// are assigned further down and are only read when a selection change fires.
				boolean b = (event.getSelection() == null || event.getSelection().isEmpty());
				open_action.setEnabled(!b);
				duplicate_action.setEnabled(!b);
				delete_action.setEnabled(!b);
				rename_action.setEnabled(!b);
				TemplateInfo ti = (TemplateInfo)event.getStructuredSelection().getFirstElement();
				if (!b && ti != null) {
					delete_action.setEnabled(!"true".equals(ti.getIsDefault()));
					rename_action.setEnabled(!"true".equals(ti.getIsDefault()));
				}
			}
		});
		getSite().setSelectionProvider(viewer);
		
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		Transfer[] transferTypes = new Transfer[] {TemplateTransfer.getInstance()};
		// Rows can be dragged out as TemplateTransfer data, for copy or move.
		viewer.addDragSupport(operations, transferTypes, new TemplateDragListener(viewer));
		
		open_action = new Action("Edit", Utils.ICON_EDIT) {
			public void run() {
				open_template(false);
			}
		};
		rename_action = new Action("Rename...") {
			public void run() {
				rename_template();
			}
		};
		duplicate_action = new Action("Duplicate") {
			public void run() {
				duplicate_template();
			}
		};
		delete_action = new Action("Delete", Utils.ICON_DELETE) {
			public void run() {
				delete_template();
			}
		};
		MenuManager pop_menu = new MenuManager();
		pop_menu.add(open_action);
		pop_menu.add(new Separator());
		pop_menu.add(rename_action);
		pop_menu.add(duplicate_action);
		pop_menu.add(new Separator());
		pop_menu.add(delete_action);
		viewer.getTable().setMenu(pop_menu.createContextMenu(viewer.getTable()));
		
		open_action.setEnabled(false);
		delete_action.setEnabled(false);
		
		create_toolbar();
		
		// Registered last, after the viewer exists, so a change notification cannot reach the view
		// before there is a table to refresh.
		WPServer.getTemplateManager().addChangeListener(this);
	}
	
	@Override
	public void setFocus() {
	}
	
	@Override
	public void dispose() {
		// Unregistering keeps the manager from queuing refreshes for a disposed viewer.
		WPServer.getTemplateManager().removeChangeListener(this);
		super.dispose();
	}
	
	private void create_toolbar() {
		Action new_action = new Action("New") {
			public void run() {
				create_new_template();
			}
		};
		new_action.setImageDescriptor(ICON_TEMPLATE);
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		tbm.add(new_action);
		tbm.add(new Separator());
		tbm.add(open_action);
	}
	private void create_new_template() {
		TemplateDialog td = new TemplateDialog(getViewSite().getShell());
		// Cancelling the dialog returns with nothing created.
		if (td.open() != InputDialog.OK) return;
		
		Display td_ds = td.templateDisplay();
		// Transparency is honoured only for a display that supports it; a transparent template
		// gets a null background, otherwise the display's default background. The last argument
		// "false" marks the new template as not a default one.
		boolean td_transparent_background = td_ds.canBeTransparent() ? td.templateTransparentBackground() : false;
		Template tpl = new Template();
		if (!tpl.createNew(td.templateTitle(), td.templateDescription(), td_ds.toString(), td_transparent_background ? null : td_ds.defaultBackground(), "false")) {
			System.err.println("Template#createNew(...) failed: " + tpl.getLastError());
			return;
		}
		
		String filename = td.getFilename();
		// The server name always ends in .zip: "lobby" becomes "lobby.zip", while "lobby.zip"
		// stays as it is.
		if (!filename.endsWith(".zip")) filename += ".zip";
		File tmp_file = null;
		try {
			// The zip is first written to a temp file that is removed when the JVM exits, and only
			// then uploaded.
			tmp_file = File.createTempFile("tpl_", ".zip");
			tmp_file.deleteOnExit();
		} catch (IOException ex) {
			System.err.println("Template#writeTo(String) failed: " + tpl.getLastError());
			return;
		}
		if (!tpl.writeTo(tmp_file.getAbsolutePath())) {
			System.err.println("Template#writeTo(String) failed: " + tpl.getLastError());
			return;
		}
		try {
			WPServer.template_put(filename, tmp_file.getAbsolutePath());
			// The local entry takes its JSON from the written temp file but is registered under
			// the server filename.
			TemplateInfo ti = new TemplateInfo(filename, new TemplateInfo(tmp_file.getAbsolutePath()).toJSON());
			WPServer.getTemplateManager().addEntry(filename, ti);
			
			this.setGroupsForTemplate(filename, td.getGroups());
			
			open_template_by_name(filename);
		} catch (Exception ex) {
			MessageDialog.openError(getViewSite().getShell(), "New template", "Could not create the template: " + ex.getMessage());
		}
	}
	/**
	 * Brings group membership in line with the chosen list: a group named in groups gains the
	 * template if it lacks it, any other group loses it, and groups that are already right are
	 * left alone. It loops over a separate manager rebuilt from the live manager's string form and
	 * puts replacement GroupData objects into the live manager, so the collection being iterated
	 * is never the one being changed. Groups are saved once at the end.
	 */
	private void setGroupsForTemplate(String template, List<String> groups) {
		GroupManager gm = GroupManager.getManager();
		String known_groups = gm.toString();
		GroupManager workGM = new GroupManager();
		workGM.fromString(known_groups);
		
		for (GroupData gd : workGM.getGroups()) {
			if (groups.contains(gd.name)) {
				if (!gd.templates.contains(template)) {
					// A fresh list, so the GroupData from the copied manager is not modified.
					List<String> new_templates = copyList(gd.templates);
					new_templates.add(template);
					GroupData gd_new = new GroupData(gd.name, gd.id, new_templates, 
							gd.adapters, gd.wizpanels, gd.simpleRooms,
							gd.historyDuration, gd.timeTableStart, gd.localeLang);
					GroupManager.getManager().add(gd_new);
				}
			} else {
				if (gd.templates.contains(template)) {
					List<String> new_templates = copyList(gd.templates);
					new_templates.remove(template);
					GroupData gd_new = new GroupData(gd.name, gd.id, new_templates, 
							gd.adapters, gd.wizpanels, gd.simpleRooms,
							gd.historyDuration, gd.timeTableStart, gd.localeLang);
					GroupManager.getManager().add(gd_new);
				}
			}
		}
		WPServer.saveGroups();
	}
	public List<String> copyList(List<String> l) {
		List<String> l2 = new ArrayList<String>();
		for (int i=0; i<l.size(); i++) l2.add(l.get(i));
		return l2;
	}
	/**
	 * Queued with asyncExec, so it runs after UI work already waiting, such as a table refresh. It
	 * selects and reveals the first row whose name equals filename and opens the editor; if no row
	 * matches, nothing happens.
	 */
	private void open_template_by_name(final String filename) {
		org.eclipse.swt.widgets.Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				for (int i=0; i<viewer.getTable().getItemCount(); i++) {
					TemplateInfo ti = (TemplateInfo)viewer.getElementAt(i);
					if (ti.getName().equals(filename)) {
						viewer.setSelection(new StructuredSelection(ti), true);
						open_template(true);
						return;
					}
				}
			}
		});
	}
	
	/**
	 * The command receives no parameters, so which template it acts on comes from the current
	 * selection; that is why open_template_by_name selects the row first. Any failure to run it is
	 * printed and rethrown as a RuntimeException.
	 */
	private void open_template(boolean duplicate) {
        IHandlerService handlerService = this.getSite().getService(IHandlerService.class);
        try {
			handlerService.executeCommand("de.tordelia.wizepanel.ide.views.templates.CallTemplateEditor", null);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("de.tordelia.wizepanel.ide.views.templates.CallTemplateEditor not found");
		}
	}
	
	private void delete_template() {
		StructuredSelection ss = (StructuredSelection)viewer.getSelection();
		if (ss.isEmpty()) return;
		TemplateInfo ti = (TemplateInfo)ss.getFirstElement();
		
		// Only the first selected template is handled, and default templates are refused with a
		// warning.
		if (ti.getIsDefault().equals("true")) {
			MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Not authorized", "it is not possible for you to delete the default templates.");
			return;
		}
		
		if (MessageDialog.openConfirm(getViewSite().getShell(), "Delete Template", MessageFormat.format("Do you really want to delete template ''{0}''?", ti.getName()))) {
			try {
				// A null local path asks the server to delete the named template. If that throws,
				// the error is shown and the local cleanup below still runs.
				WPServer.template_put(ti.getName(), null);
			} catch (Exception ex) {
				MessageDialog.openError(getViewSite().getShell(), "Delete template", "Could not delete the template: " + ex.getMessage());
			}
			
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			
			// close template editor if editor for this template is currently open
			for (IEditorReference iref : window.getActivePage().getEditorReferences()) {
				IEditorPart iep = iref.getEditor(false);
				if (iep instanceof TemplateEditor && iref.getPartName().equals(ti.getName())) {
					// Closing with save set may prompt the user; if the close is cancelled, the
					// method returns before groups and the local entry are touched, so the
					// template stays listed.
					if (!window.getActivePage().closeEditor(iref.getEditor(false), true)) return;
				}
			}
			
			removeTemplateFromGroups(ti.getName());
			WPServer.getTemplateManager().removeEntry(ti.getName());
		}
	}
	/**
	 * Removes every occurrence of template from each group's list in place, then re-adds every
	 * group, changed or not, as a new GroupData with id "0". The new objects are collected first
	 * and added after the loop, so the manager's group collection is not changed while it is being
	 * iterated.
	 */
	private void removeTemplateFromGroups(String template) {
		List<GroupData> gds = new LinkedList<GroupData>();
		for (GroupData gd : GroupManager.getManager().getGroups()) {
			List<String> templates = gd.templates;
			for (Iterator<String> it=templates.iterator(); it.hasNext(); ) {
				String t_name = it.next();
				if (t_name.equals(template)) it.remove();
			}
			
			gds.add(new GroupData(gd.name, "0", templates, 
					gd.adapters, gd.wizpanels, gd.simpleRooms,
					gd.historyDuration, gd.timeTableStart, gd.localeLang));
		}
		for (GroupData gd : gds) {
			GroupManager.getManager().add(gd);
		}
		WPServer.saveGroups();
	}
	/**
	 * Replaces old_template with new_template in each group that listed it. All occurrences are
	 * removed and the new name is appended once at the end, e.g. [a.zip, b.zip] renaming a.zip to
	 * c.zip gives [b.zip, c.zip]. Groups are re-added and saved as in removeTemplateFromGroups.
	 */
	private void renameTemplateFromGroups(String old_template, String new_template) {
		List<GroupData> gds = new LinkedList<GroupData>();
		for (GroupData gd : GroupManager.getManager().getGroups()) {
			List<String> templates = gd.templates;
			boolean found = false;
			for (Iterator<String> it=templates.iterator(); it.hasNext(); ) {
				String t_name = it.next();
				if (t_name.equals(old_template)) {
					it.remove();
					found = true;
				}
			}
			if (found) templates.add(new_template);
			
			gds.add(new GroupData(gd.name, "0", templates, 
					gd.adapters, gd.wizpanels, gd.simpleRooms,
					gd.historyDuration, gd.timeTableStart, gd.localeLang));
		}
		for (GroupData gd : gds) {
			GroupManager.getManager().add(gd);
		}
		WPServer.saveGroups();
	}
	private void rename_template() {
		StructuredSelection ss = (StructuredSelection)viewer.getSelection();
		if (ss.isEmpty()) return;
		TemplateInfo ti = (TemplateInfo)ss.getFirstElement();
		
		if (ti.getIsDefault().equals("true")) {
			MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Not authorized", "You can't change the default templates, but you can duplicate them and edit the new ones.");
			return;
		}
		
		InputDialog input_dlg = new InputDialog(getViewSite().getShell(), "New Template Name", 
				"New Filename (valid characters: a-z A-Z 0-9 + - @ . _ # ' [SPACE])", ti.getName(), 
				new IInputValidator() {
					@Override
					public String isValid(String newText) {
						// Letters, digits, space and + - @ . _ # ' are allowed. The name is
						// checked with .zip appended, so typing "foo" is refused when "foo.zip"
						// exists, and the unchanged current name is refused as well.
						if (!newText.matches("^[a-zA-Z0-9-+@._#' ]+$") && newText != null && !newText.isEmpty()) return "Template name contains invalid characters.";
						if (!newText.endsWith(".zip")) newText += ".zip";
						if (WPServer.getTemplateManager().getInfo(newText) != null) return "Template with this filename already exists.";
						return null;
					}
				});
		if (input_dlg.open() != InputDialog.OK) return;
		
		String old_name = ti.getName();
		String new_name = input_dlg.getValue();
		if (!new_name.endsWith(".zip")) new_name += ".zip";
		
		// The server is renamed first, then the groups, then the local entry, which is removed and
		// re-added under the new name with the old info's JSON; an exception while building the
		// new entry is dropped.
		WPServer.template_rename(old_name, new_name);
		
		renameTemplateFromGroups(old_name, new_name);
		
		WPServer.getTemplateManager().removeEntry(old_name);
		try {
			WPServer.getTemplateManager().addEntry(new_name, new TemplateInfo(new_name, ti.toJSON()));
		} catch (Exception ex) {}
		
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		
		// rename template editor if editor for this template is currently open
		for (IEditorReference iref : window.getActivePage().getEditorReferences()) {
			IEditorPart iep = iref.getEditor(false);
			if (iep instanceof TemplateEditor && iref.getPartName().equals(old_name)) {
				((TemplateEditor)iref.getEditor(false)).rename(new_name);
				return;
			}
		}
	}
	/**
	 * Unlike rename and delete, duplicating works for default templates too; the copy gets its
	 * default flag cleared, so it can later be renamed and deleted.
	 */
	private void duplicate_template() {
		StructuredSelection ss = (StructuredSelection)viewer.getSelection();
		if (ss.isEmpty()) return;
		TemplateInfo ti = (TemplateInfo)ss.getFirstElement();
		
		InputDialog input_dlg = new InputDialog(getViewSite().getShell(), "New Template Name", 
				"New Filename (valid characters: a-z A-Z 0-9 + - @ . _ # ' [SPACE])", ti.getName(), 
				new IInputValidator() {
					@Override
					public String isValid(String newText) {
						if (!newText.matches("^[a-zA-Z0-9-+@._#' ]+$") && newText != null && !newText.isEmpty()) return "Template name contains invalid characters.";
						if (!newText.endsWith(".zip")) newText += ".zip";
						if (WPServer.getTemplateManager().getInfo(newText) != null) return "Template with this filename already exists.";
						return null;
					}
				});
		if (input_dlg.open() != InputDialog.OK) return;
		
		String new_name = input_dlg.getValue();
		if (!new_name.endsWith(".zip")) new_name += ".zip";
		
		try {
			// template_get fetches the server copy to a local file, which is opened, changed and
			// written to a fresh temp file before it is uploaded under the new name.
			String tmp_tpl_filename = WPServer.template_get(ti.getName()).getAbsolutePath();
			Template tpl = new Template();
			if (!tpl.open(tmp_tpl_filename)) throw new IOException(tpl.getLastError());
			tpl.setIsDefault("false");
			
			File tmp_file = File.createTempFile("tpl_", ".zip");
			tmp_file.deleteOnExit();
			if (!tpl.writeTo(tmp_file.getAbsolutePath())) throw new IOException(tpl.getLastError());

			WPServer.template_put(new_name, tmp_file.getAbsolutePath());
			// The local entry is read from the written copy, registered under the new name.
			WPServer.getTemplateManager().addEntry(new_name, new TemplateInfo(new_name, new TemplateInfo(tmp_file.getAbsolutePath()).toJSON()));
			
			open_template_by_name(new_name);
		} catch (Exception ex) {
			ex.printStackTrace();
			MessageDialog.openError(getViewSite().getShell(), "Duplicate template", "Could not duplicate the template: " + ex.getMessage());
		}
		
	}
	
	@Override
	public void templateManagerModified() {
		// The refresh is queued on the UI thread with asyncExec, whichever thread reports the
		// change. Resetting the input rebuilds all rows from the manager.
		org.eclipse.swt.widgets.Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				viewer.setInput(WPServer.getTemplateManager());
			}
		});
	}
	
}
