/*
 * Stand-in for Nebula's grid text helper (Nebula is not served by Maven Central).
 */
package org.eclipse.nebula.widgets.grid.internal;

import org.eclipse.swt.graphics.GC;

public class TextUtils {
	/** Cuts t and appends "..." until it fits width pixels. */
	public static String getShortString(GC gc, String t, int width) {
		if (t == null || gc.textExtent(t).x <= width) {
			return t;
		}
		for (int n = t.length() - 1; n > 0; n--) {
			String s = t.substring(0, n) + "...";
			if (gc.textExtent(s).x <= width) {
				return s;
			}
		}
		return "";
	}
}
