/*
 * Gives each simple event row its four column texts and a foreground colour chosen by where the
 * current time falls between display_on and end.
 */
package de.tordelia.wizepanel.ide.views.events;

import de.tordelia.wizepanel.core.server.transfer.SimpleEventsListEntry;

import java.util.Date;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

class SELabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {

	/**
	 * These are the same red and grey system colours as MyLabelProvider's, which
	 * SimpleEventsView.not_changed compares rows against.
	 */
	public static final Color HIGHLIGHT_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	public static final Color EXPIRED_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);

	public SELabelProvider() {}

	@Override
	public Image getColumnImage(Object event_ignored, int column_ignored) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		SimpleEventsListEntry e = (SimpleEventsListEntry) element;
		switch (columnIndex) {
		case 0:
			/* Room */
			return e.room.isEmpty() ? "???" : e.room;
		case 1:
			/* Subject */
			return e.subject;
		case 2:
			/* Organizer */
			return e.organizer;
		case 3:
			/* Details */
			return e.details;
		}

		return "";
	}
	
	@Override
	public Color getForeground(Object element, int columnIndex) {
		SimpleEventsListEntry e = (SimpleEventsListEntry) element;
		// An event that has started and ended is grey, and one that has started and is still
		// running is red. An event not yet started, or one whose end equals the current instant,
		// keeps the default colour because null is returned.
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
