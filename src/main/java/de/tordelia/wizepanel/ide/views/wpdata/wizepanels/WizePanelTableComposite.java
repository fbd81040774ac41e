/*
 * Shows the targets of one router as a sortable multi-select table and keeps it current. The
 * constructor builds the columns and registers this composite with the DataManager, and setInput
 * picks the router and loads its target list into the viewer. Change notifications from the
 * manager are posted to the UI thread. There, a single target is re-rendered, or the whole list is
 * reloaded through the stored router id. Clicking the name, serial, battery or last-seen header
 * passes that column to the shared sorter and flips the header's sort arrow.
 */
package de.tordelia.wizepanel.ide.views.wpdata.wizepanels;

import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.model.ManagerListener;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class WizePanelTableComposite extends MyViewComposite implements ManagerListener
{

	/**
	 * Column indexes used by the label provider and the sorter; they must match the order in which
	 * createTableViewer adds the columns.
	 */
	public static final int COL_NAME 		= 0;
	public static final int COL_SERIALNO  	= 1;
	public static final int COL_TYPE 		= 2;
	public static final int COL_BATTERY 	= 3;
	public static final int COL_LAST_SEEN 	= 4;
	public static final int COL_WAKEUPTIME 	= 5;
	public static final int COL_FIELD_STRENGTH = 6;
	public static final int COL_TPL_NONE 	= 7;
	public static final int COL_TPL_EVENT 	= 8;

	private TableViewer viewer;
	private final WizePanelTableViewSorter m_sorter = new WizePanelTableViewSorter();
	/**
	 * Stored by setInput so that managerChanged can reload the same router; null until setInput is
	 * first called.
	 */
	private String		router_id = null;

	public TableViewer getViewer()
	{
		return viewer;
	}

	public WizePanelTableComposite(Composite parent, Menu menu)
	{
		super( parent );
		createTableViewer( this , menu);
		DataManager.getManager().addChangeListener( this );
		// Unregisters on dispose so that manager notifications stop reaching a disposed table.
		this.addDisposeListener( new DisposeListener(){	@Override	public void widgetDisposed(DisposeEvent event){ DataManager.getManager().removeChangeListener( WizePanelTableComposite.this ); }} );
	}

	private void createTableViewer(final Composite cmp, Menu menu)
	{
		viewer = new TableViewer( cmp, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION );
		viewer.setSorter( m_sorter );
		Table table = viewer.getTable();
		table.setMenu( menu );



		// The layout spreads the composite's width over the columns by weight; the nine weights
		// sum to 59, so the name column gets 10/59 of the width.
		TableColumnLayout layout = new TableColumnLayout();
	    cmp.setLayout( layout );

		TableColumn col = new TableColumn( table, SWT.LEFT );
		col.setText( "Name" );
		layout.setColumnData( col, new ColumnWeightData( 10, true ) );
		final TableColumn nameColumn = col;

		col = new TableColumn( table, SWT.LEFT );
		col.setText( "SerialNo" );
		layout.setColumnData( col, new ColumnWeightData( 6, true ) );
		final TableColumn serialColumn = col;

		col = new TableColumn( table, SWT.LEFT );
		col.setText( "Type" );
		layout.setColumnData( col, new ColumnWeightData( 4, true ) );

		col = new TableColumn( table, SWT.LEFT );
		col.setText( "Battery" );
		layout.setColumnData( col, new ColumnWeightData( 5, true ) );
		final TableColumn batteryColumn = col;

		col = new TableColumn( table, SWT.LEFT );
		col.setText( "LastSeen" );
		layout.setColumnData( col, new ColumnWeightData( 4, true ) );
		final TableColumn lastSeenColumn = col;

		col = new TableColumn( table, SWT.LEFT );
		col.setText( "WakeUpTime [mins]" );
		layout.setColumnData( col, new ColumnWeightData( 8, true ) );

		col = new TableColumn( table, SWT.LEFT );
		col.setText( "Field Strength" );
		layout.setColumnData( col, new ColumnWeightData( 8, true ) );

		col = new TableColumn( table, SWT.LEFT );
		col.setText( "No Event Template" );
		layout.setColumnData( col, new ColumnWeightData( 8, true ) );

		col = new TableColumn( table, SWT.LEFT );
		col.setText( "Event Template" );
		layout.setColumnData( col, new ColumnWeightData( 6, true )) ;

		table.setHeaderVisible( true );
		table.setLinesVisible( false );

		viewer.setContentProvider( new WizePanelTableViewContentProvider() );
		viewer.setLabelProvider( new WizePanelTableViewLabelProvider() );


		// Maps each sortable header to the column index handed to the sorter; headers not in this
		// map get no listener and do not sort when clicked.
		final Map<TableColumn, Integer>  sort_these = new HashMap<TableColumn, Integer>();

		sort_these.put( nameColumn, 0 );
		sort_these.put( serialColumn, 1 );
		sort_these.put( lastSeenColumn, 4 );
		sort_these.put( batteryColumn, 3 );

		for ( final TableColumn column : sort_these.keySet() )
		{
			column.addSelectionListener( new SelectionAdapter()
			{	// Inner class implementation to execute when a column is
				// selected
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// Set first so that the refresh below compares by the clicked column; the
					// sorter also toggles its own direction when the same column is chosen again.
					m_sorter.setColumn( sort_these.get( column ) );

					int dir = viewer.getTable().getSortDirection();
					// A repeated click on the sorted header flips the arrow, while a different
					// header always starts with SWT.DOWN.
					if( viewer.getTable().getSortColumn() == column )
					{
						dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
					}
					else
					{	dir = SWT.DOWN;	}
					viewer.getTable().setSortDirection( dir );
					viewer.getTable().setSortColumn( column );

					// Re-sorts the rows with the updated sorter.
					viewer.refresh();
				}
			} );
		}


	}
	@Override	public Target getCurrentTarget()
	{
	    Table table = viewer.getTable();
	    TableItem[] selection = table.getSelection();
	    // With multi-selection only the first selected row counts; null is returned when nothing
	    // is selected.
	    if(selection != null && selection.length != 0)
	    {	return (Target) selection[0].getData();		}
		return null;
	}

	@Override	public void setActive( boolean active )
	{
	}

	/**
	 * Fills the view
	 * @param router_id
	 */
	public void setInput( String router_id )
	{
		this.router_id = router_id;
		// If no router has this id, the viewer keeps its previous input while the new id is still
		// stored.
		UpiRouterItem router = DataManager.getManager().getRouterById( router_id );
		if( router != null )
		{	this.viewer.setInput( router.getTargets() );	}
	}

	@Override	public void targetChanged( final Target target )
	{
		// Notifications may arrive on any thread, so the update is posted to the UI thread; the
		// disposed check is needed because the widget may be gone by the time the runnable
		// executes.
		Display.getDefault().asyncExec( new Runnable()
		{
			@Override			public void run()
			{
				if( WizePanelTableComposite.this.viewer.getTable().isDisposed() == false )
				{	WizePanelTableComposite.this.viewer.update( target, null );	}
			}
		} );
	}

	@Override
	public void routerChanged( UpiRouterItem router )
	{
	}

	@Override
	public void managerChanged()
	{
		Display.getDefault().asyncExec( new Runnable()
		{
			@Override
			public void run()
			{
				// Reloads the stored router's target list, which also picks up targets that were
				// added or removed.
				if( WizePanelTableComposite.this.viewer.getTable().isDisposed() == false )
				{	WizePanelTableComposite.this.setInput( router_id );}
			}
		} );
	}

}
