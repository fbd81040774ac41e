// Stand-in for Restlet's Base64 helper, written for this project (Restlet is not served by Maven
// Central). Hands on to java.util.Base64.
package org.restlet.engine.util;

public final class Base64 {
	private Base64() {
	}

	/** With newlines, lines are broken after 76 characters by "\n". */
	public static String encode(final byte[] bytes, final boolean newlines) {
		return (newlines ? java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }) : java.util.Base64.getEncoder())
				.encodeToString(bytes);
	}

	/** Line breaks in the text are skipped. */
	public static byte[] decode(final String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
