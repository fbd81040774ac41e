/*
 * Stand-in for Nebula's CalendarCombo (Nebula is not served by Maven Central): a date field
 * handed on to SWT DateTime (drop-down calendar).
 */
package org.eclipse.nebula.widgets.calendarcombo;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;

public class CalendarCombo extends Composite {
	private final DateTime date;

	public CalendarCombo(Composite parent, int style) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		date = new DateTime(this, style | SWT.DATE | SWT.DROP_DOWN);
	}

	public void setDate(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		setDate(c);
	}

	public void setDate(Calendar c) {
		date.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	/** The chosen day at 00:00 local time. */
	public Calendar getDate() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(date.getYear(), date.getMonth(), date.getDay());
		return c;
	}
}
