/*
 * Shows the panels that belong to one router in a read-only editor. init takes the router from a
 * RouterEditorInput, and createPartControl builds a table inside a stack layout and loads it with
 * that router's id. The table's viewer becomes the site's selection provider, and the target popup
 * menu asks whichever composite is on top of the stack for its current target. Nothing is ever
 * dirty or saved.
 */
package de.tordelia.wizepanel.ide.views.server.router;

import de.tordelia.wizepanel.ide.base.targets.ITargetReceiver;
import de.tordelia.wizepanel.ide.base.targets.TargetUtils;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.views.wpdata.wizepanels.MyViewComposite;
import de.tordelia.wizepanel.ide.views.wpdata.wizepanels.WizePanelTableComposite;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class RouterEditor extends EditorPart {

	public static final String ID = "de.tordelia.wizepanel.ide.views.server.router.RouterEditor";

	private StackLayout m_layout;

	private WizePanelTableComposite m_table;

	private RouterEditorInput input;
	
	private UpiRouterItem router;

	private Image m_titleImage;

	@Override
	public void createPartControl(Composite parent) {
		// The stack layout shows only its topControl, and the popup receiver below casts that
		// control, so whatever is placed on top must be a MyViewComposite.
		m_layout = new StackLayout();
		parent.setLayout(m_layout);

		Menu menu = TargetUtils.create_target_popup(getSite(),new ITargetReceiver() {
			@Override
			public Target getCurrentTarget() {
				return ((MyViewComposite)m_layout.topControl).getCurrentTarget();
			}
		}).createContextMenu(parent.getShell());
		
		m_table = new WizePanelTableComposite(parent, menu);
		// Lets other workbench parts and command handlers see the table's selection.
		getSite().setSelectionProvider(m_table.getViewer());
		m_layout.topControl = m_table;

		parent.layout();

		create_toolbar();
		m_table.setActive(true);		
		// router is set in init, which the workbench calls before createPartControl.
		m_table.setInput(router.getId());
	}

	private void create_toolbar() {
		System.err.println("RouterEditor#create_toolbar() disabled");
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput aInput)
			throws PartInitException {
		
	    // Any other input type is refused here, so every later use of input and router can rely on
	    // a RouterEditorInput.
	    if( ((aInput instanceof RouterEditorInput) == false)) 
	    	throw new RuntimeException("Unknown input");
	    
	    input = (RouterEditorInput)aInput;
		router = input.getRouter();

	    setSite(site);
	    setInput(aInput);
	    setPartName(input.getName());
	    // The image made from the descriptor is an SWT resource and is kept in m_titleImage so
	    // that dispose can release it.
	    m_titleImage = aInput.getImageDescriptor().createImage();
	    setTitleImage(m_titleImage);			
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void dispose() {
		super.dispose();
		if (m_titleImage != null)
			m_titleImage.dispose();
	}

	public UpiRouterItem router() {
		return router;
	}
}
