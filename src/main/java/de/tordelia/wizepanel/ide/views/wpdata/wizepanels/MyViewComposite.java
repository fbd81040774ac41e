/*
 * Base SWT composite for views that report the target the user has currently chosen; activation
 * handling is optional for subclasses.
 */
package de.tordelia.wizepanel.ide.views.wpdata.wizepanels;

import de.tordelia.wizepanel.ide.model.Target;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public abstract class MyViewComposite extends Composite
{

	MyViewComposite(Composite parent )
	{
		super( parent, SWT.NONE );
	}

	public abstract Target getCurrentTarget();
	public void setActive(boolean active){}

}
