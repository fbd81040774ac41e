package de.tordelia.wizepanel.prot.basic;

/**
 * Compares firmware versions such as "1.08" or "V2.15_EMJ0" number by number; text between the
 * numbers is ignored and a missing number counts as 0, so "V1.08" equals "1.8".
 */
public class WpVersionUtils {

	/**
	 * @return less than 0, 0 or more than 0 as v1 is older than, the same as or newer than v2.
	 */
	public static int compare(final String v1, final String v2) {
		final String[] a = v1.replaceAll("^\\D+", "").split("\\D+");
		final String[] b = v2.replaceAll("^\\D+", "").split("\\D+");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			final int c = Long.compare(part(a, i), part(b, i));
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static long part(final String[] parts, final int i) {
		return i < parts.length && !parts[i].isEmpty() ? Long.parseLong(parts[i]) : 0;
	}
}
