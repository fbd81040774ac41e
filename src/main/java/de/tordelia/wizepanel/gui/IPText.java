/*
 * Edits a dotted four-part address as four spinners, each limited to 0–255, with "." labels
 * between them. setText splits the input on dots and fills the spinners, getText joins the
 * spinners' texts with ".", and addSelectionListener puts one listener on all four spinners.
 */
package de.tordelia.wizepanel.gui;

import de.tordelia.wizepanel.core.WpUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class IPText extends Composite {

	public final Spinner[] ip_addr = new Spinner[4];
	
	public IPText(final Composite parent) {
		super(parent, SWT.NONE);
		// Seven columns fit the four spinners and three dot labels into one row.
		setLayout(new GridLayout(7, false));
		ip_addr[0] = new Spinner(this, SWT.BORDER);
		new Label(this, SWT.NONE).setText(".");
		ip_addr[1] = new Spinner(this, SWT.BORDER);
		new Label(this, SWT.NONE).setText(".");
		ip_addr[2] = new Spinner(this, SWT.BORDER);
		new Label(this, SWT.NONE).setText(".");
		ip_addr[3] = new Spinner(this, SWT.BORDER);
		for (int i = 0; i < ip_addr.length; i++) {
			// Arguments are selection 0, minimum 0, maximum 255, no decimal digits, increment 1
			// and page increment 1.
			ip_addr[i].setValues(0, 0, 255, 0, 1, 1);
			GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
			ip_addr[i].setLayoutData(gd);
		}
	}
	
	public void setText(final String text) {
		String list[] = text.split("\\.");
		// Input without exactly four parts, such as "10.0.1", is ignored and all spinners stay
		// unchanged.
		if (list.length != ip_addr.length)
			return;
		for (int i = 0; i < ip_addr.length; i++) {
			// A part that is not a number leaves only that spinner unchanged.
			try {
				ip_addr[i].setSelection(Integer.parseInt(list[i]));
			} catch (NumberFormatException ignore) {}
		}
	}
	
	public String getText() {
		String result[] = new String[ip_addr.length];
		for (int i = 0; i < ip_addr.length; i++)
			result[i] = ip_addr[i].getText();
		return WpUtils.implode(".", result);
	}
	
	public void addSelectionListener(SelectionListener listener) {
		for (int i = 0; i < ip_addr.length; i++)
			ip_addr[i].addSelectionListener(listener);
	}
	
}
