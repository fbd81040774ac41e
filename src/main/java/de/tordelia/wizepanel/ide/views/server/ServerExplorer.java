/*
 * Workbench view that shows the routers held by the shared DataManager as tree roots, with their
 * targets as children. createPartControl sets up the content, label and sorter providers,
 * publishes the tree as the site's selection provider for CallServerEditor, builds the popup
 * menus, drop support and toolbar, and registers the view as a manager listener. Every model
 * notification, whether whole or for one target or router, refreshes the tree on the UI thread and
 * closes open target or router editors whose item no longer exists. The router popup and the Edit
 * action are available only when the current group is "superGroup".
 */
package de.tordelia.wizepanel.ide.views.server;

import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.base.routers.IRouterReceiver;
import de.tordelia.wizepanel.ide.base.routers.RouterUtils;
import de.tordelia.wizepanel.ide.base.targets.ITargetReceiver;
import de.tordelia.wizepanel.ide.base.targets.TargetUtils;
import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.model.ManagerListener;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.views.dnd.AdapterTransfer;
import de.tordelia.wizepanel.ide.views.dnd.TemplateTransfer;
import de.tordelia.wizepanel.ide.views.server.router.RouterEditor;
import de.tordelia.wizepanel.ide.views.server.target.TargetEditor;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ViewPart;

/**
 * Liste aller Geräte.
 * 
 */

public class ServerExplorer extends ViewPart implements ManagerListener {
	/**
	 * CallServerEditor uses this ID to locate the view and read its selection.
	 */
	public static final String ID="de.tordelia.wizepanel.ide.views.server.ServerExplorer";
	
	public static final ImageDescriptor ICON_ROUTER=Utils.getAppImage("router.png");
	public static final ImageDescriptor ICON_TARGET=Target.ICON;
	
	private TreeViewer treeViewer;
	private MenuManager target_menu;
	private MenuManager router_menu;
	private Action edit_item;
	
	@Override
	public void createPartControl(Composite parent) {
		// With SWT.SINGLE the first selected element is the whole selection, which the selection
		// helpers below rely on.
		treeViewer = new TreeViewer(parent, SWT.SINGLE);
		treeViewer.setContentProvider(new ServerExplorerContentProvider());
		treeViewer.setLabelProvider(new ServerExplorerLabelProvider());
		treeViewer.setSorter(new ServerExplorerSorter());
		treeViewer.setInput(DataManager.getManager());
		treeViewer.expandAll();
		// CallServerEditor reads the selection through this provider, so it must be set before an
		// open event can reach the handler.
		getSite().setSelectionProvider(treeViewer);
		
		treeViewer.addOpenListener(new IOpenListener() {
			@Override
			public void open(OpenEvent event) {
				IHandlerService handlerService = getSite().getService(IHandlerService.class);
				try {
					// A double-click goes through the command ID, so the handler bound to
					// CallServerEditor opens the editor for the current selection.
					handlerService.executeCommand(CallServerEditor.ID, null);
				} catch (Exception ex) {
					throw new RuntimeException(CallServerEditor.ID + " not found: " + ex.getMessage());
				}
			}
		});
		
		// Stelle Popup Menü je nach selektiertem Target oder Router dar
		treeViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				Object obj = getSelectedItem();
				if (obj instanceof Target) {
					treeViewer.getControl().setMenu(target_menu.createContextMenu(treeViewer.getControl()));
				} else if (obj instanceof UpiRouterItem) {
					// router_menu is created only for "superGroup", so other groups get no popup
					// here and router_menu is never used while null.
					if(WPServer.getCurrentGroup().equals("superGroup")) {
						treeViewer.getControl().setMenu(router_menu.createContextMenu(treeViewer.getControl()));
					} else {
						treeViewer.getControl().setMenu(null);
					}
				} else {
					treeViewer.getControl().setMenu(null);
				}
			}
		});
		
		ColumnViewerToolTipSupport.enableFor(this.treeViewer);
		
		
		// Drop behaviour
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		Transfer[] transfertypes = new Transfer[] { 
			TemplateTransfer.getInstance(),
			AdapterTransfer.getInstance()};
		treeViewer.addDropSupport(operations, transfertypes, new ServerDropAdapter(treeViewer));
	
		// Both popup menus are built only here, before any user selection can fire the listener
		// above.
		if(WPServer.getCurrentGroup().equals("superGroup")) {
			// Popup-Menü für Router
			router_menu = RouterUtils.create_router_popup(new IRouterReceiver() {
				@Override
				public UpiRouterItem getCurrentRouter() {
					return getSelectedRouter();
				}
			});
		}
		
		// Popup-Menü für Target
		target_menu = TargetUtils.create_target_popup(getSite(),new ITargetReceiver() {
			@Override
			public Target getCurrentTarget() {
				return getSelectedTarget();
			}
		});
		
		create_toolbar();
		
		// The view registers as a listener last, and dispose removes it again.
		DataManager.getManager().addChangeListener(this);
	}
	
	@Override
	public void setFocus() {
	}

	private void create_toolbar() {
		Action collapseAction = new Action("Collapse All", Utils.getFactoryImage("small/collapseall.gif")) {
			@Override
			public void run() {
				treeViewer.collapseAll();
			}
		};
		
		edit_item = new Action("Edit") {
			@Override
			public void run() {
				ServerExplorer.this.create_edit_server();
			}
		};
		edit_item.setImageDescriptor(Utils.ICON_EDIT);
		
		// Editing servers is allowed only for "superGroup", matching the router popup rule.
		edit_item.setEnabled(WPServer.getCurrentGroup().equals("superGroup"));
		
		IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
		mgr.add(edit_item);
		
		System.getProperty("de.tordelia.wizepanel.ide.test.enabled");
		mgr.add(collapseAction);
	}
	
	private Target getSelectedTarget() {
		StructuredSelection sel = (StructuredSelection) treeViewer.getSelection();
		if (sel.isEmpty()) {
			return null;
		}
		
		Object obj = sel.getFirstElement();
		if (!(obj instanceof Target)) {
			return null;
		} else {
			return (Target)obj;
		}
	}
	
	private UpiRouterItem getSelectedRouter() {
		StructuredSelection sel = (StructuredSelection) treeViewer.getSelection();
		if (sel.isEmpty()) {
			return null;
		}
		
		Object obj = sel.getFirstElement();
		if (!(obj instanceof UpiRouterItem)) {
			return null;
		} else {
			return (UpiRouterItem)obj;
		}
	}
	
	private Object getSelectedItem() {
		StructuredSelection sel = (StructuredSelection) treeViewer.getSelection();
		if (sel.isEmpty()) {
			return null;
		} else {
			return sel.getFirstElement();
		}
	}
	
	private void create_edit_server() {
		// The dialog edits the manager's router list, and only on OK is its result imported into
		// the manager and saved.
		EditServerDialog d = new EditServerDialog(getViewSite().getShell(),DataManager.getManager().getRouters());
		if(d.open()==Window.OK) {
			DataManager.getManager().importFrom(d.getServerData());
			DataManager.getManager().saveWpData();
		}
	}

	@Override
	public void managerChanged() {
		// The work is posted to the display thread because viewer refresh and editor handling must
		// run there.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				treeViewer.refresh();
				treeViewer.expandAll();
				
				for(IEditorReference ref : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) {
					IEditorPart editor = ref.getEditor(false);
					if(editor instanceof TargetEditor) {
						TargetEditor e = (TargetEditor)editor;
						
						// Target editors are matched to the model by target name and router
						// editors by router ID, and an editor whose item is gone is closed without
						// saving.
						Target t = DataManager.getManager().getTargetByName(e.targetName());
						if(t == null) {
							// If the page refuses to close an editor, the scan stops and the
							// remaining editors stay open.
							if(!PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor(editor, false)) {
								break;
							}
						}
					} else if(editor instanceof RouterEditor) {
						RouterEditor e = (RouterEditor)editor;
						UpiRouterItem r = DataManager.getManager().getRouterById(e.router().getId());
						if(r == null) {
							if(!PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor(editor, false)) {
								break;
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void targetChanged(Target t) {
		// A change to a single target or router triggers the same full refresh and editor check as
		// a whole-model change.
		managerChanged();
	}


	@Override
	public void routerChanged(UpiRouterItem r) {
		managerChanged();
	}


	@Override
	public void dispose() {
		// Unregistering keeps the manager from calling back into a disposed view.
		DataManager.getManager().removeChangeListener(this);
		super.dispose();
	}

}
