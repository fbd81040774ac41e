/*
 * Lets the user pick a firmware file for a router and allows OK only when the file fits. The OK
 * button starts disabled. Every edit of the file field, whether typed or set by the browse button,
 * stores the path and runs verify. verify compares the dispatcher name found in the router's
 * version with the one found in the path and shows the result in the title area. After OK, the
 * caller reads the chosen path through firmwareFile.
 */
package de.tordelia.wizepanel.ide.views.server.wizard;

import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import java.io.File;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RouterFirmwareDialog extends TitleAreaDialog {

	private final UpiRouterItem router;

	/**
	 * This stays null until the file field is first edited, and then holds the path as typed, even
	 * if verify rejected it.
	 */
	private String firmware_file = null;
		
	public RouterFirmwareDialog(Shell parentShell, UpiRouterItem router) { 
		super(parentShell);
		this.router = router;
		setTitle("Firmware...");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(3,false));
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		new Label(area, SWT.NONE).setText("Version");
		Label tmp = new Label(area, SWT.NONE);
		{
			tmp.setText(router.getParams().getVersion());
			tmp.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		}
		tmp = new Label(area, SWT.NONE);
		
		new Label(area, SWT.NONE).setText("File:");
		
		{
			// The empty text is set before the modify listener is attached, so verify does not run
			// while the button bar, and with it the OK button, does not exist yet.
			final Text file = new Text(area, SWT.BORDER);
			file.setText("");
			file.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
			
			file.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					firmware_file = file.getText();
					verify();
				}
			});
						
			Button button = new Button(area, SWT.PUSH);
			button.setText("...");
			button.addSelectionListener(new SelectionAdapter() {
			  public void widgetSelected(SelectionEvent e) {
			    FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell());
			    fd.setFilterExtensions(new String [] {"*.t2c;*.bin"});
			    fd.setFilterNames(new String [] {"Firmware files (*.t2c;*bin)"});
			    fd.setText("FileDialog");
			    String name = fd.open();
			    if(name != null) { 
			    	// Setting the text fires the modify listener, so a chosen file is checked the
			    	// same way as a typed one.
			    	file.setText(name);
			    }
			  }
			});
		}
		
		return area;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control ctrl = super.createButtonBar(parent);
		// The button bar is built after the dialog area, so the OK button exists from here on and
		// stays disabled until verify accepts a file.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		return ctrl;
	}
	
	public String firmwareFile() {
		return firmware_file;
	}
	
	/**
	 * Enables OK only if the selected file exists and names the same dispatcher as the router's version.
	 */
	private void verify() {
		if(firmware_file == null) return;
		boolean result = false;
		
		String dispatcher = extract_dispatcher(router.getParams().getVersion());
		// Fall back to a default dispatcher if the version does not name one
		if(dispatcher == null) dispatcher = "EM03_AMB8420";
		
		File file = new File(firmware_file);
		if(file.isFile() && file.exists()) {
			String newdispatcher = extract_dispatcher(firmware_file);
			// A path with no dispatcher name gives null, which never equals the expected name, so
			// the file is rejected.
			result = dispatcher.equals(newdispatcher);
			if(result) {
				setMessage("OK, ready to go!", IMessageProvider.INFORMATION);
			}
			else {
				setMessage(MessageFormat.format("Dispatcher does not match the selected file: {0} is not {1}", dispatcher, newdispatcher), IMessageProvider.ERROR);
			}
		}
		else {
			setMessage("File does not exist or is not a file", IMessageProvider.ERROR);
		}

		// Any failed check, including a missing file, disables OK again.
		getButton(IDialogConstants.OK_ID).setEnabled(result);
	}
	
	private String extract_dispatcher(String src) {
		// Matches EM, up to two characters, _AMB and up to four more characters. For a path ending
		// in fw_EM03_AMB8420_v2.bin the match is EM03_AMB8420. The whole path is searched, so the
		// first match anywhere in it, directory names included, is the one used.
		final Pattern p = Pattern.compile("(EM.?.?_AMB.?.?.?.?)");
		final Matcher m = p.matcher(src);
		if(m.find()) {
		  return m.group(1);
		}
		return null;
	}
}
