package de.tordelia.wizepanel.core.adapters;

import java.util.Calendar;
import java.util.Date;

/**
 * How far ahead an adapter reads events, stored as "<days>d" (e.g. "7d"). Text without a number of
 * days means no range: every event is taken.
 */
public class AdapterRange {
	private int days = 0;

	public void set(String range) {
		days = 0;
		if (range == null)
			return;
		String s = range.trim();
		if (s.endsWith("d"))
			s = s.substring(0, s.length() - 1);
		try {
			days = Math.max(0, Integer.parseInt(s));
		} catch (NumberFormatException e) {
			days = 0;
		}
	}

	public int getDays() {
		return days;
	}

	/**
	 * Returns now plus the range, or null when there is no range.
	 */
	public Date getRangeDate() {
		if (days <= 0)
			return null;
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	@Override
	public String toString() {
		return days > 0 ? days + "d" : "";
	}
}
