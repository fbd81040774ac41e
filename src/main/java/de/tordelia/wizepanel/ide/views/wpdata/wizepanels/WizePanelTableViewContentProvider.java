/*
 * Supplies the table's rows as the targets in the list passed as viewer input, and can refresh
 * that viewer when the manager changes.
 */
package de.tordelia.wizepanel.ide.views.wpdata.wizepanels;

import de.tordelia.wizepanel.ide.model.ManagerListener;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

public class WizePanelTableViewContentProvider implements IStructuredContentProvider, ManagerListener
{
	private TableViewer viewer;
	private List<Target> targets;

	@Override
	public void inputChanged( Viewer v, Object oldInput, Object newInput )
	{
		viewer = (TableViewer) v;
		// Expects the input to be a List of Target; getElements reads from it, so setInput must
		// come before the first request for rows.
		targets = (List<Target>) newInput;
	}

	@Override
	public void dispose()
	{	}

	@Override
	public Object[] getElements( Object parent )
	{
		return targets.toArray();
	}

	private void updateViewer()
	{
		viewer.refresh();
	}



	@Override
	public void managerChanged()
	{
		// Posted to the UI thread because refresh touches widgets.
		Display.getDefault().asyncExec( new Runnable()	{
			@Override
			public void run()
			{	updateViewer();	}
		});
	}

	@Override
	public void targetChanged( Target target )
	{	}

	@Override
	public void routerChanged( UpiRouterItem router )
	{	}

}
