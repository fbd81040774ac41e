/*
 * Hosts the falling-block game in a modal, resizable 640-by-480 dialog. Building the dialog area
 * lays out a two-column grid, puts the board in the first column across three rows and starts its
 * timer at once, then adds a points caption and value. Arrow keys and space become board moves,
 * and each way of closing the dialog stops the board's timer first.
 */
package de.tordelia.wizepanel.ide.sirtet;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class Go extends TitleAreaDialog {
	private Playground playground;

	public Go(final Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.APPLICATION_MODAL | SWT.RESIZE);
	}

	protected Point getInitialSize() {
		return new Point(640, 480);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);
		final GridLayout layout = new GridLayout(2, true);
		area.setLayout(layout);
		
		playground = new Playground(area);
		playground.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
		// The game starts while the dialog contents are still being built.
		playground.start();
		
		final Label bestTopLabel = new Label(area, SWT.NONE);
		// The value label stays empty until the first key press, because only the key listener
		// sets its text.
		final Label bestTopValue = new Label(area, SWT.NONE);
		
		bestTopLabel.setText("Points:");
		bestTopValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Keys reach the game only through this listener on the board, which takes the focus. The
		// score label is refreshed after every key, whether or not the key was handled.
		playground.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				switch(e.keyCode) {
				case SWT.ARROW_UP:
					playground.rotate();
					break;
				case SWT.ARROW_LEFT:
					playground.moveLeft();
					break;
				case SWT.ARROW_RIGHT:
					playground.moveRight();
					break;
				case SWT.SPACE:
					playground.dropDown();
					break;
				}
				bestTopValue.setText(playground.points() + "");
				super.keyPressed(e);
			}
		});

		setMessage("Under construction...");
		return area;
	}

	@Override
	protected void okPressed() {
		// Cancels the game timer, which would otherwise keep firing after the dialog closes.
		playground.stop();
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		playground.stop();
		super.cancelPressed();
	}

	@Override
	protected void handleShellCloseEvent() {
		// Closing the window goes through cancelPressed, so the timer is stopped just as with the
		// Cancel button.
		cancelPressed();
	}

}
