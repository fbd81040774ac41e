/*
 * Shows the server's warning list as a one-column table, with errors sorted ahead of other entries
 * and fresh errors drawn in red. createPartControl builds the viewer, adds the toolbar actions,
 * registers the view as a WarningsChangeListener and fills the table once from the current
 * entries. Each later change notice goes through filterByGroup and is then handed to the UI thread
 * to replace the table input. dispose releases the three icons and unregisters the listener.
 */
package de.tordelia.wizepanel.ide.views.warnings;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.warnings.WarningListEntry;
import de.tordelia.wizepanel.core.warnings.WarningsChangeListener;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.views.server.ServerExplorer;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;

public class WarningsView extends ViewPart implements WarningsChangeListener{
	public static final String ID = "de.tordelia.wizepanel.ide.views.warnings.WarningsView";

	private TableViewer viewer;
	/**
	 * The three icons are created once for each view instance and shared by all rows; dispose must
	 * release them.
	 */
	private final Image router_icon 	= ServerExplorer.ICON_ROUTER.createImage();
	private final Image target_icon		= ServerExplorer.ICON_TARGET.createImage();
	private final Image adapter_icon	= Utils.getAppImage("adapter.png").createImage();
	
	public WarningsView() {}

	@Override
	public void createPartControl(Composite parent) {		
	    viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
	      
	    // errors are listed before all other entries
	    viewer.setComparator(new ViewerComparator() {
	    	@Override
	    	public int compare(Viewer viewer, Object e1, Object e2) {
	    		WarningListEntry l1 = (WarningListEntry)e1;
	    		WarningListEntry l2 = (WarningListEntry)e2;
	    		
	    		// When both entries are errors, or neither is, no early return fires and the tie
	    		// falls through to the default comparison below.
	    		if(l1.type == WarningListEntry.Type.Error){
	    			if (l2.type != WarningListEntry.Type.Error) return -1;
	    		} else
	    		if(l2.type == WarningListEntry.Type.Error){
	    			if (l1.type != WarningListEntry.Type.Error) return 1;
	    		}
	    		
	    		// The default ViewerComparator orders the tied entries by the text the label
	    		// provider gives them.
	    		return super.compare(viewer, e1, e2);
	    	}   				
	      });

	    
	    TableColumnLayout layout = new TableColumnLayout();
	    parent.setLayout(layout  );
	    
	    TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
	    col.getColumn().setText("Messages");
	    col.setLabelProvider(new ColumnLabelProvider() {
	    	@Override
	    	public String getText(Object element) {
	    		WarningListEntry n = (WarningListEntry)element;
	    		return n.toString();
	    	}
	    	
	    	@Override
	    	public Image getImage(Object element) {
	    		WarningListEntry n = (WarningListEntry)element;
	    		// Each row's icon is picked from the entry's source; any source other than Router,
	    		// Target or Adapter gets no icon.
	    		switch(n.source){
		    		case Router:
		    			return router_icon;
		    		case Target:
		    			return target_icon;
		    		case Adapter:
		    			return adapter_icon;
	    			default:
	    				return null;
	    		}
	    	}
	    	
	    	// errors younger than five minutes are shown in red
	    	@Override
	    	public Color getForeground(Object element) {
	    		WarningListEntry n = (WarningListEntry)element;
	    		
		    	// The limit is 5*60*1000 = 300000 ms, so an error stamped 120000 ms ago is red and
		    	// one stamped 400000 ms ago uses the default colour; timestamp is read as
		    	// milliseconds on the same clock as System.currentTimeMillis.
		    	if(n.type == WarningListEntry.Type.Error && System.currentTimeMillis() - n.timestamp < 5*60*1000){
		    		Display display= Display.getCurrent();	    		
		    		return display.getSystemColor(SWT.COLOR_RED);
		    	}
		    	
	    		return super.getForeground(element);
	    	}
	    });
	    // A weight of 1 on the only column makes it take the full table width when the view is
	    // resized.
	    layout.setColumnData(col.getColumn(), new ColumnWeightData(1));
	   
	    Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
	    // ArrayContentProvider accepts the List that changed passes to setInput and shows one row
	    // for each element.
	    viewer.setContentProvider(ArrayContentProvider.getInstance());

		create_toolbar();
		
		// The listener is registered before the first fill, so a change arriving during setup is
		// not lost; the direct call then shows the entries that already exist.
		WPServer.getWarnings().addChangeListener(this);
		changed(WPServer.getWarnings().entries());
	}

	
	@Override
	public void setFocus() {}
	
	@Override
	public void dispose() {
		// The icons are disposed here because they were created by this view.
		adapter_icon.dispose();
		router_icon.dispose();
		target_icon.dispose();
		
		// Unregistering stops further change notices from queueing updates for this view after it
		// is gone.
		WPServer.getWarnings().removeChangeListener(this);
		super.dispose();
	}
		

	private void create_toolbar() {
		Action forceAction = new Action("Force Reload", Utils.getFactoryImage("small/update.gif")) {
			@Override
			public void run() {
				WPServer.getWarningsReset();
			}
		};
		
		Action copyAction = new Action("Copy to Clipboard", Utils.getFactoryImage("small/edit-copy.png")) {
			@Override
			public void run() {
				// Rows are copied in the table's current sorted and filtered order, each followed
				// by a newline.
				String text = "";
				for(TableItem i : viewer.getTable().getItems()){
					text += i.getText() +"\n";
				}
				
				// With an empty table nothing is copied and the clipboard keeps its old contents.
				if(text.length() > 0){
					Clipboard cb = new Clipboard(getViewSite().getShell().getDisplay());
					TextTransfer textTransfer = TextTransfer.getInstance(); 
					cb.setContents(new Object[]{text}, new Transfer[]{textTransfer});
					cb.dispose();
				}
			}
		};
		
		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
		toolbarManager.add(forceAction);
		toolbarManager.add(copyAction);
	}
	

	@Override
	public void changed(List<WarningListEntry> entries) {
		// Filtering runs on the calling thread; only the table update is posted to the UI thread.
		final List<WarningListEntry> newEntries = filterByGroup(entries);
			
		// asyncExec moves the widget update onto the UI thread, so change notices may arrive on
		// any thread.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				// The view may be closed before the queued runnable runs, so a disposed table is
				// left alone.
				if (viewer.getTable().isDisposed()) return;
				// The header shows the row count after filtering, e.g. "Messages: 3".
				viewer.getTable().getColumn(0).setText("Messages: " + newEntries.size());
				viewer.setInput(newEntries);
			}
		});
	}
	
	// drops adapter and target entries whose adapter or target no longer exists
	private List<WarningListEntry> filterByGroup(List<WarningListEntry> entries){
		// Entries are removed from the list that was passed in, through its iterator, and that
		// same list is returned.
		for(Iterator<WarningListEntry> i=entries.iterator(); i.hasNext();){
			WarningListEntry entry = i.next();
			
			// Only Adapter and Target entries are checked; Router entries and any other source
			// stay in the list.
			switch(entry.source){
				case Adapter:
					boolean found = false;
					for(AbstractAdapterConfiguration l : WPServer.adapterManager().getAllAdapters()){
						// An Adapter entry stays if its source_details equals the name of some
						// configured adapter.
						if(entry.source_details.equals(l.getName()))
							found = true;
					}					
					
					if(found == false){
						i.remove(); continue;
					}
					break;
				case Target:
					found = false;
					for(UpiRouterItem r : DataManager.getManager().getRouters())
					for(UpiTargetItem t : r.getTargets()){
						// A Target entry stays if its source_details equals the name of a target
						// under any router the DataManager knows.
						if(entry.source_details.equals(t.getParams().getName()))
							found = true;
					}					

					if(found == false){
						i.remove(); continue;
					}
			}
		}
		
		return entries;
	}
}
