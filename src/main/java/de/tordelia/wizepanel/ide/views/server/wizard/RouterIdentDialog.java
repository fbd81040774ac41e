/*
 * Sends an audio-visual identify command to a router. The list shows every identify mode by name
 * in enum order. Each press of Send passes the router id and the selected list index to the
 * server, so the index matches the mode's ordinal. The dialog stays open across sends and offers
 * only OK to close it.
 */
package de.tordelia.wizepanel.ide.views.server.wizard;

import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.prot.comm.CommCmDispSetAudioVisualIdentify;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class RouterIdentDialog extends TitleAreaDialog {

	private final UpiRouterItem router;

	private List mode;
	
	public RouterIdentDialog(Shell parentShell, UpiRouterItem router) { 
		super(parentShell);
		this.router = router;
		setTitle("Adress...");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1,false));
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		mode = new List(area, SWT.BORDER);
		// Names are added in values() order, so list index i stands for values()[i].
		for(CommCmDispSetAudioVisualIdentify.Mode m : CommCmDispSetAudioVisualIdentify.Mode.values()) {
			mode.add(m.name());
		}

		Button send = new Button(area, SWT.PUSH);
		send.setText("Send");
		send.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With nothing selected, getSelectionIndex returns -1, and that value is what gets
				// sent.
				WPServer.dispatcher_ident( router.getId(), mode.getSelectionIndex() );
			}			
		});
		
		// Replaces the title set in the constructor with the router's formatted id.
		setTitle(router.getFormattedId());
		
		return area;
	}
	
	/**
	 * Suppresses the cancel button.
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		if(id == IDialogConstants.CANCEL_ID)
			return null;
		return super.createButton(parent, id, label, defaultButton);
	}
}
