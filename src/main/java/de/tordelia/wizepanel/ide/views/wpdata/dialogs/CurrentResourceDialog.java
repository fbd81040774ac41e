/*
 * Shows the target's current resource as a centred image in a title-area dialog with a single
 * Close button. createDialogArea places the image, and createContents then sets the title from the
 * target's parameter name. Any button press only closes the dialog, and the initial size is fixed
 * at 640 x 480.
 */
package de.tordelia.wizepanel.ide.views.wpdata.dialogs;

import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.model.Target;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CurrentResourceDialog extends TitleAreaDialog {
	
	private final Target m_target;

	
	public CurrentResourceDialog(Shell parentShell, Target target) {
		super(parentShell);
		
			m_target = target;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The base class returns the composite below the title area; its layout is replaced with a
		// one-column grid so the image label can fill it.
		Composite scrolled  = (Composite)super.createDialogArea(parent);

		scrolled.setLayout(new GridLayout(1, false));
		
		Label img = new Label(scrolled, SWT.CENTER);
		// The image comes from Utils.getCurrentResource for this dialog's target.
		img.setImage(Utils.getCurrentResource(m_target, false));
		img.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		parent.pack();
		return scrolled;
	}
	

	@Override
	protected Control createContents(Composite parent) {
		Control c = super.createContents(parent);
		
		// The title can be set only once super.createContents has built the title area, so this
		// call must come after it.
		setTitle(m_target.getParams().getName());
		
		return c;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent,
				IDialogConstants.CLOSE_ID,
				IDialogConstants.CLOSE_LABEL,
				true);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// Whatever the button id, the dialog just closes.
		close();
	}

	@Override
	protected Point getInitialSize() {		
		return new Point(640, 480);
	}

}
