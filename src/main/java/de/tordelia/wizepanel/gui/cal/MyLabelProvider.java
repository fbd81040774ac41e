/*
 * Supplies the subject and details text for the two table columns and colors each row's text by
 * its time window. It returns no images and no background color.
 */
package de.tordelia.wizepanel.gui.cal;

import de.tordelia.wizepanel.core.server.transfer.EventListEntry;

import java.util.Date;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

class MyLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {
	/**
	 * System colors belong to the display, so this class never disposes them.
	 */
	public static final Color HIGHLIGHT_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	public static final Color EXPIRED_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);

	public MyLabelProvider() {
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}


	public String getColumnText(Object element, int columnIndex) {
		final EventListEntry entry = (EventListEntry)element;
		switch (columnIndex) {
		case 0: 
			return entry.subject;
		case 1:
			return entry.details;
		// Any column beyond the second gets empty text.
		default: return "";
		}
	}

	@Override
	public Color getForeground(Object element, int columnIndex) {
		final EventListEntry entry = (EventListEntry)element;
		// Uses `display_on` rather than `start`, so the color can differ from the sort group. An
		// entry is gray once its end has passed, red while `display_on` has passed but the end has
		// not, and default otherwise. The current time is read again on every call, so colors
		// follow the clock at each repaint.
		if (entry.display_on.before(new Date()) && entry.end.before(new Date())) {
			return EXPIRED_COLOR;
		} else if (entry.display_on.before(new Date()) && entry.end.after(new Date())) {
			return HIGHLIGHT_COLOR;
		}
		return null;
	}

	@Override
	public Color getBackground(Object element, int columnIndex) {
		return null;
	}
}
