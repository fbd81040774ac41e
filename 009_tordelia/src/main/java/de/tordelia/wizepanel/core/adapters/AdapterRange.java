package de.tordelia.wizepanel.core.adapters;

import java.util.Calendar;
import java.util.Date;

/**
 * How far ahead an adapter reads events, stored as text like "30d". Zero days (or no text) means
 * no limit.
 */
public class AdapterRange {

	private int days = 0;

	/**
	 * Reads "30d" or "30"; anything else turns the range off.
	 */
	public void set(String text) {
		days = 0;
		if (text == null)
			return;
		String s = text.trim();
		if (s.endsWith("d"))
			s = s.substring(0, s.length() - 1);
		try {
			days = Math.max(0, Integer.parseInt(s));
		} catch (NumberFormatException e) {}
	}

	public int getDays() {
		return days;
	}

	/**
	 * @return now plus the range days, or null when there is no range
	 */
	public Date getRangeDate() {
		if (days == 0)
			return null;
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	@Override
	public String toString() {
		return days == 0 ? "" : days + "d";
	}
}
