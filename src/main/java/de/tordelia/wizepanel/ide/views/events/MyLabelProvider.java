/*
 * Supplies the text of three columns and a foreground colour for each event row: grey, red or
 * default, depending on where the current time falls between display_on and end.
 */
package de.tordelia.wizepanel.ide.views.events;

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
	 * EventView.not_changed compares row colours with these constants, so they must match what
	 * getForeground returns.
	 */
	public static final Color HIGHLIGHT_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	public static final Color EXPIRED_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);

	public MyLabelProvider() {}

	@Override
	public Image getColumnImage(Object event_ignored, int column_ignored) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		EventListEntry e = (EventListEntry) element;
		switch (columnIndex) {
		case 0:
			/* Adapter, adapter source */
			return e.adapter_name.isEmpty() ? "???" : e.adapter_name + "#" + e.adapter_source;
		case 1:
			/* Subject */
			return e.subject;
		case 2:
			/* Details */
			return e.details;
		}

		return "";
	}

	@Override
	public Color getForeground(Object element, int columnIndex) {
		EventListEntry e = (EventListEntry) element;
		// Example with display_on 10:00 and end 11:00: at 9:00 null keeps the default colour, at
		// 10:30 the row is red, and at 11:30 it is grey.
		if (e.display_on.before(new Date()) && e.end.before(new Date())) {
			/* grey font color if this is in the past */
			return EXPIRED_COLOR;
		}
		else if (e.display_on.before(new Date()) && e.end.after(new Date())) {
			/* red font color if this is current */
			return HIGHLIGHT_COLOR;
		}
		else {
			return null;
		}
	}

	@Override
	public Color getBackground(Object element, int columnIndex) {
		return null;
	}
}
