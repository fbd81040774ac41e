/*
 * Orders targets for the table by the column last passed to setColumn, reversing the order each
 * time the same column is repeated.
 */
package de.tordelia.wizepanel.ide.views.wpdata.wizepanels;

import de.tordelia.wizepanel.ide.model.Target;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

class WizePanelTableViewSorter extends ViewerSorter
{
	private int m_col;
	private static final int DESCENDING = 1;
	/**
	 * Natural order while this is 1 and reversed order while it is 0; setColumn moves between the
	 * two values.
	 */
	private int direction = DESCENDING;

	public WizePanelTableViewSorter()
	{
		super();
		this.direction = DESCENDING;
	}

	public void setColumn( int m_col )
	{
		// Example: starting at 1, choosing serial keeps 1, choosing it again gives 1-1=0 and
		// reversed order, and a third time gives 1 again. Because m_col starts at 0, a first click
		// on the name column already reverses the order.
		if( m_col == this.m_col )
		{
			// Same column as last sort; toggle the direction
			direction = 1 - direction;
		} else
		{
			// New column; do an ascending sort
			direction = DESCENDING;
		}
		this.m_col = m_col;
	}
	@Override	public int compare( Viewer viewer, Object e1, Object e2 )
	{
		int rc = 0;
		Target p1 = (Target) e1;
		Target p2 = (Target) e2;
		switch( m_col )
		{
			case WizePanelTableComposite.COL_SERIALNO :
				try
				{
					// Numeric ids compare by value, so 9 sorts before 10 rather than after it, as
					// it would as text.
					Integer s1 = Integer.parseInt( p1.getId() );
					Integer s2 = Integer.parseInt( p2.getId() );
					rc = s1 - s2;
				}
				catch( NumberFormatException ex )
				{
					// Numeric ids sort before non-numeric ones; non-numeric ids compare as text
					Integer s1 = parseId( p1.getId() );
					Integer s2 = parseId( p2.getId() );
					if( s1 == null && s2 == null )
						rc = String.valueOf( p1.getId() ).compareTo( String.valueOf( p2.getId() ) );
					else
						rc = ( s1 == null ) ? 1 : -1;
				}
				break;
			case WizePanelTableComposite.COL_BATTERY:
				rc = p1.getParams().getBatteryLevel() - p2.getParams().getBatteryLevel();
				break;
			case WizePanelTableComposite.COL_LAST_SEEN:
				rc = p1.getLastSeen() - p2.getLastSeen();
				break;
			// The name column and any other column use the default ViewerSorter comparison.
			default: rc = super.compare( viewer, e1, e2 );
				break;
		}
		// A toggled direction reverses the order
		if( direction != DESCENDING )
		{	rc = -rc;	}
		return rc;
	}

	private static Integer parseId( String id )
	{
		try
		{
			return Integer.valueOf( id );
		}
		catch( NumberFormatException ex )
		{
			return null;
		}
	}

}
