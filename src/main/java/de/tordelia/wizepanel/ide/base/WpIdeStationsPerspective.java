package de.tordelia.wizepanel.ide.base;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * This class is responsible for the initial layout of the studio. It places all views at their appropriate place.
 * 
 */
public class WpIdeStationsPerspective implements IPerspectiveFactory
{
    /**
     * Returned by the workbench advisor as the initial perspective id.
     */
    public static final String ID = "de.tordelia.wizepanel.ide.base.WpIdeStationsPerspective";
    
	/**
	 * Folder ids only need to be unique within this layout; FOLDER_LEFT_TOP is also used as a
	 * reference part below.
	 */
	private static final String FOLDER_LEFT_TOP    = "left_top.folder.id";
	private static final String FOLDER_LEFT_BOTTOM = "left_bottom.folder.id";
	private static final String FOLDER_BOTTOM      = "bottom.folder.id";
	
	/**
	 * Creation order shapes the layout. Each split takes space from the editor area as it stands
	 * at that point. The bottom folder therefore spans only the editor's column. The property
	 * sheet then sits beside the editor, above that folder. A ratio is the share kept by the top
	 * or left part, clipped to 0.05–0.95.
	 */
	public void createInitialLayout(IPageLayout layout)
	{
		String editorArea = layout.getEditorArea();
		
		// Add folder and holder for View of server explorer
		IFolderLayout folder_left_top = layout.createFolder(FOLDER_LEFT_TOP, IPageLayout.LEFT, 0.15f, editorArea);
		// The left column gets 15% of the width.
		folder_left_top.addView("de.tordelia.wizepanel.ide.views.server.ServerExplorer");

		// Add folder for view of template explorer and adapter explorer
		IFolderLayout folder_left_bottom = layout.createFolder(FOLDER_LEFT_BOTTOM, IPageLayout.BOTTOM, 0.3f, FOLDER_LEFT_TOP);
		// Left top keeps 30% of the column height and this folder gets the lower 70%. It must
		// follow the creation of FOLDER_LEFT_TOP, which it references.
		folder_left_bottom.addView("de.tordelia.wizepanel.ide.views.templates.TemplateExplorer");
		folder_left_bottom.addView("de.tordelia.wizepanel.ide.views.adapters.AdapterExplorer");
        
        // Add folder for the views of the session log, warnings and events
        IFolderLayout folder_bottom = layout.createFolder(FOLDER_BOTTOM, IPageLayout.BOTTOM, 0.75f, editorArea);
        // The editor keeps 75% of the height and the bottom folder gets 25%. The property sheet
        // added next takes 20% of the editor's remaining width.
        folder_bottom.addView("de.tordelia.wizepanel.ide.sessionlog.view.SessionLogTableView");
        folder_bottom.addView("de.tordelia.wizepanel.ide.views.warnings.WarningsView");
        folder_bottom.addView("de.tordelia.wizepanel.ide.views.events.EventView");
        folder_bottom.addView("de.tordelia.wizepanel.ide.views.events.SimpleEventsView");
		//add folder for property sheet
		layout.addView(IPageLayout.ID_PROP_SHEET, IPageLayout.RIGHT, 0.80f, editorArea);
	}
}
