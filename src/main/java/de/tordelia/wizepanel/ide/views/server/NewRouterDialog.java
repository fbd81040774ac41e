/*
 * Dialog that collects the IP and port of a new router and lets the user confirm only when no
 * existing router has the same pair and the dispatcher at that address has reported a valid
 * version. Each edit to either field clears the shown version and reruns do_check, which sets the
 * error message and the Connect and OK buttons. Connect runs get_version, which disables the
 * inputs, pings the dispatcher in a background Job and posts the reply and the re-enabling back to
 * the UI thread. do_check copies accepted values into sel_ip and sel_port, which getIP and getPort
 * return once the dialog has closed.
 */
package de.tordelia.wizepanel.ide.views.server;

import de.tordelia.wizepanel.core.server.ServerReply;
import de.tordelia.wizepanel.gui.IPText;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.prot.basic.Version;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

class NewRouterDialog extends TitleAreaDialog {
	private Label version;
	private IPText ip;
	private Spinner port;
	private Button connect_btn;

	/**
	 * These are the defaults shown in the fields, and do_check overwrites them only after both
	 * checks pass, so callers read the last accepted pair.
	 */
	private String sel_ip="192.168.1.209";
	private int sel_port=8000;

	/**
	 * These are the routers that already exist, and do_check searches them on every run for an IP
	 * and port pair that matches.
	 */
	private final List<UpiRouterItem> routers;

	public NewRouterDialog(Shell parentShell,final List<UpiRouterItem> routers) {
		super(parentShell);
		this.routers=routers;
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2,false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		new Label(composite,SWT.NONE).setText("Version");
		version = new Label (composite, SWT.NONE);
		version.setText("");
		version.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		
		new Label(composite,SWT.NONE).setText("IP");
		ip = new IPText(composite);
		ip.setText(sel_ip);
		ip.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		ip.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clearing the version means any edit needs a new Connect before OK can be enabled
				// again.
				version.setText("");
				do_check();
			}
		});
		
		new Label(composite,SWT.NONE).setText("Port");
		port = new Spinner (composite, SWT.BORDER);
		port.setValues(sel_port, 0, 65535, 0, 1, 1);
		port.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		port.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				version.setText("");
				do_check();
			}
		});
		
		new Label(composite,SWT.NONE);
		connect_btn = new Button(composite, SWT.PUSH);
		connect_btn.setText("Connect");
		connect_btn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				get_version();
				super.widgetSelected(e);
			}
		});
		
		// This runs before the button bar exists, so do_check returns early here because getButton
		// still yields null for OK.
		do_check();
		
		return composite;
	}
	
	@Override
	protected Button createButton(Composite parent, int id, String label,boolean defaultButton) {
		 Button button = super.createButton(parent, id, label, defaultButton);
		 // OK starts disabled, and only do_check enables it after a valid version has been read.
		 if (id==IDialogConstants.OK_ID) {
			  button.setEnabled(false);
		 }
		 return button;
	}
	
	private void get_version() {
		// Grauen und erst mal inaktiv eintragen
		this.connect_btn.setEnabled(false);
		this.ip.setEnabled(false);
		this.port.setEnabled(false);
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		
		this.version.setText("");
		this.setMessage("Connecting...");
		
		// Werte vorab lesen, der Job läuft nicht im UI-Thread
		final String current_ip = this.ip.getText();
		final int current_port = this.port.getSelection();
		
		Job job = new Job("get_version") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					final ServerReply reply = WPServer.dispatcher_ping(current_ip, current_port);
					// Widget updates must run on the display thread, and the disposed check covers
					// a dialog that closed while the ping was pending.
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (version.isDisposed()) {
								return;
							}
							// On an error reply the version label stays empty, so the later
							// do_check keeps OK disabled.
							if (reply.isError()) {
								setMessage(reply.getContent(),IMessageProvider.ERROR);
							} else {
								version.setText(reply.getContent());
								setMessage(MessageFormat.format("Sucessfully connected: {0}",reply.getContent()),IMessageProvider.INFORMATION);
							}
						}
					});
				} finally {
					// Because this runs in finally, the inputs come back even when dispatcher_ping
					// throws, and do_check then evaluates OK against whatever version was just
					// shown.
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (version.isDisposed()) {
								return;
							}
							do_check();
							connect_btn.setEnabled(true);
							NewRouterDialog.this.ip.setEnabled(true);
							NewRouterDialog.this.port.setEnabled(true);
						}
					});
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
	
	public String getIP() {
		return this.sel_ip;
	}
	
	public int getPort() {
		return this.sel_port;
	}

	/**
	 * Prüfe und setze OK Button Status entsprechend
	 */
	private void do_check() {
		if(getButton(IDialogConstants.OK_ID)==null) {
			return;
		}
		
		// The message is reset first so that getErrorMessage below reports only problems found in
		// this pass.
		this.setErrorMessage(null);
		
		// 1. Gibt eine entsprechende Verbindung schon?
		if (getErrorMessage()==null) {
			for (UpiRouterItem item : routers) {
				// A router counts as a duplicate only when the IP text and the spinner port both
				// match exactly.
				if (item.getParams().getIp().equals(ip.getText()) && 
						item.getParams().getPort() == port.getSelection()) {
					setErrorMessage("Router with these settings already exists.");
					this.connect_btn.setEnabled(false);
					break;
				}
			}
			
			if(getErrorMessage()==null) {
				this.connect_btn.setEnabled(true);
			}
		}
		
		// 2. Prüfe Version des Dispatchers
		boolean b=false;
		// The version is checked only after a ping has filled the label, and an empty label leaves
		// b false so OK stays off.
		if(getErrorMessage()==null && this.version.getText()!=null && !this.version.getText().isEmpty()) {
			Version v = new Version(version.getText());
			b = v.isValid();
			if(!b) {
				this.setErrorMessage("Invalid version: " + v.rawString());
			}
		}
		getButton(IDialogConstants.OK_ID).setEnabled(b);
		
		if(b) { // Alles ist ok! Übernimm Daten
			this.sel_ip = this.ip.getText();
			// This is reached only while OK is enabled, so after OK sel_ip and sel_port hold the
			// pair that passed both checks; for example, spinner text "8000" gives port 8000.
			this.sel_port = Integer.parseInt(this.port.getText());
		}
	}
}
