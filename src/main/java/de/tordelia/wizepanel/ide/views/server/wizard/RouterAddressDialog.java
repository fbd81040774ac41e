/*
 * Edits a router's network parameters in a dialog. createDialogArea fills a grid of label and
 * field rows (version, IP, port, gateway, subnet) from the router's parameter object. okPressed
 * writes the edited values back into that same object before closing, while cancel leaves it
 * unchanged. The version is shown read-only.
 */
package de.tordelia.wizepanel.ide.views.server.wizard;

import de.tordelia.wizepanel.gui.IPText;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.types.RouterParameters;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class RouterAddressDialog extends TitleAreaDialog {

	private final UpiRouterItem router;

	private IPText ip;

	private Spinner port;
	
	private IPText gateway;
	
	private IPText subnet;

	public RouterAddressDialog(Shell parentShell, UpiRouterItem router) { 
		super(parentShell);
		this.router = router;
		setTitle("Adress...");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		// Two columns put each label beside its field, giving one row per parameter.
		area.setLayout(new GridLayout(2,false));
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				
		RouterParameters params = router.getParams();
		 
		int tempPort = params.getPort();
		
		Label label = new Label(area, SWT.NONE);
		label.setText("Version");

		Label versionsview = new Label(area, SWT.NONE);
		versionsview.setText(params.getVersion());
		
		label = new Label(area, SWT.NONE);
		label.setText("IP");

		ip = new IPText(area);
		ip.setText(params.getIp());
		ip.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		
		label = new Label(area, SWT.NONE);
		label.setText("Port");
		
		this.port = new Spinner(area, SWT.BORDER);
		// The arguments are selection, minimum, maximum, digits, increment and page increment:
		// whole numbers from 0 to 65535 stepping by 1, starting at the stored port.
		this.port.setValues(tempPort, 0, 65535, 0, 1, 1);
		this.port.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		
		label = new Label(area, SWT.NONE);
		label.setText("Gateway");
		
		gateway = new IPText(area);
		gateway.setText(params.getGateway());
		gateway.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		
		label = new Label(area, SWT.NONE);
		label.setText("Subnet");
		
		subnet = new IPText(area);
		subnet.setText(params.getSubnet());
		subnet.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		
		return area;
	}
	
	@Override
	protected void okPressed() {
		{
			// The values are read from the widgets here, while they still exist, because
			// super.okPressed closes the dialog and disposes them.
			router.getParams().setIp(ip.getText());
			router.getParams().setPort(port.getSelection());
		}
		{
			router.getParams().setSubnet(subnet.getText());
			router.getParams().setGateway(gateway.getText());
		}
		// Closing only after the writes means a caller that sees OK from open() can read the new
		// values from the router's parameters.
		super.okPressed();
	}
}
