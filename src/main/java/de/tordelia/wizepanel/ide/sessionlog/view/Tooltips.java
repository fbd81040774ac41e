/*
 * Shows a hover tooltip over the session-log table for rows whose entry has an error. The error is
 * rendered as bold HTML in an embedded Browser, with the details below it when they exist. For
 * each hover, shouldCreateToolTip() runs first: it finds the cell under the mouse, builds and
 * escapes the HTML and stores it with setText(). createToolTipContentArea() then reads that text
 * back through getText(event).
 */
package de.tordelia.wizepanel.ide.sessionlog.view;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Tooltip, shown when LogEntry is in error
 */
class Tooltips extends DefaultToolTip {
	private final TableViewer viewer;
	
	// ----------------------------------------------------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------------------------------------------------
	public Tooltips(TableViewer viewer) {
		super(viewer.getTable());
		this.viewer = viewer;
		// In JFace, a hide delay of 0 means no timer hides the tooltip.
		setHideDelay(0);
		// Moves the tooltip by -1 pixel in x and y from where JFace would otherwise place it next
		// to the mouse.
		setShift(new Point(-1, -1));
	}
	
	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		// With zero margins and spacing, the Browser fills the whole tooltip.
		Composite composite = new Composite(parent, SWT.NONE);        
		GridLayout grid = new GridLayout(1, false);
		grid.horizontalSpacing = 0;
		grid.marginWidth = 0;
		grid.marginHeight = 0;
		grid.verticalSpacing = 0;
		composite.setLayout(grid);
		
		Browser text = new Browser(composite, SWT.BORDER);
		// getText returns the HTML that shouldCreateToolTip stored for this hover.
		text.setText(getText(event));
		text.setLayoutData(new GridData(250, 150)); // Supply initial tooltip size, Constants here are good enough
		text.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		return composite;
	}
	
	@Override
	protected boolean shouldCreateToolTip (Event event) {
	    // The base class checks come first; a tooltip is built only when they pass, there is a
	    // cell under the mouse and its entry has a non-empty error.
	    if (!super.shouldCreateToolTip(event)) {
	    	return false;
	    }
	    ViewerCell cell = viewer.getCell(new Point(event.x, event.y));

	    if (cell == null) { // Not on an item
	        return false;
	    } else {
	        // The cast assumes every table element is a LogEntry.
	        LogEntry entry = (LogEntry)cell.getElement();
	        
	        if ((entry.getError() != null && (!entry.getError().isEmpty()))) {
	        	// The Browser renders HTML, so error text is escaped. For example "a<b" becomes
	        	// "a&lt;b".
	        	String text = "<b>"+escapeHtml(entry.getError())+"</b>";
	        	if ((entry.getErrorDetails() != null && (!entry.getErrorDetails().isEmpty()))) {
	        		text += "<p>"+escapeHtml(entry.getErrorDetails());
	        	}
	        	setText(text);
	        	return true;
	        }
	        else {
	            return false;
	        }
	    }
	}
	
	@Override
	public boolean isHideOnMouseDown() {
		// Returning false keeps the tooltip open when a mouse button is pressed.
		return false;
	}
	
	private static String escapeHtml(String s) {
		// Each of the five HTML-special characters becomes its entity and every other character is
		// copied unchanged. For example, x & "y" becomes x &amp; &quot;y&quot;.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
