/*
 * Parses decimal or hexadecimal text to long; "0x1F" and "0X1F" give 31, and `hexstr2long` also
 * accepts "1F".
 */
package de.tordelia.wizepanel.prot.basic;

public class WpNumberUtils {

	public static long str2long(String s) {
		return s.startsWith("0x") || s.startsWith("0X") ? hexstr2long(s) : Long.parseLong(s);
	}

	public static long hexstr2long(String s) {
		return s.startsWith("0x") || s.startsWith("0X") ? Long.parseLong(s.substring(2), 16)
				: Long.parseLong(s.substring(0), 16);
	}
}
