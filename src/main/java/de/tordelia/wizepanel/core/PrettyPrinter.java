/*
 * Formats maps as text, either one padded "key: value" line per entry or all entries joined on a
 * single line, and pulls plain text out of HTML by parsing it and keeping only text callbacks;
 * methods are static and share no state.
 */
package de.tordelia.wizepanel.core;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class PrettyPrinter {

	public static String block(Map<?, ?> map) {
		return block(map, '.');
	}

	public static String block(Map<?, ?> map, char sep) {
		int length = 0;
		for (Object a : map.keySet()) {
			if (String.valueOf(a).length() > length) {
				length = String.valueOf(a).length();
			}
		}
		// Pad width is the longest key plus two, so even the longest key gets two separators; keys
		// "id" and "name" give 6, making "id....: v".
		length = length + 2;

		StringBuilder sb = new StringBuilder();
		for (Object a : map.keySet()) {
			sb.append(a);
			for (int s = 0; s < length - String.valueOf(a).length(); s++) {
				sb.append(sep);
			}
			sb.append(": ");
			sb.append(map.get(a));
			sb.append("\n");
		}

		return sb.toString();
	}

	public static String condensed(Map<?, ?> map) {
		List<String> entries = new LinkedList<>();
		for (Object a : map.keySet()) {
			entries.add(a + ": " + map.get(a));
		}
		return WpUtils.implode(", ", entries);
	}

	public static String stripHTML(String html) {
		final StringBuffer output = new StringBuffer();

		ParserDelegator delegator = new ParserDelegator();
		HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {

			@Override
			public void handleText(char[] data, int pos) {
				// Text runs are appended back to back with no added spaces, since every tag
				// callback below does nothing.
				output.append(new String(data));
			}

			@Override
			public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			}

			@Override
			public void handleEndTag(HTML.Tag t, int pos) {
			}

			@Override
			public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			}

			@Override
			public void handleComment(char[] data, int pos) {
			}

			@Override
			public void handleError(String errMsg, int pos) {
			}
		};

		try {
			// Passing true ignores any charset declared inside the HTML; if parsing throws,
			// whatever text was collected is returned.
			delegator.parse(new StringReader(html), callback, true);
		} catch (IOException e) {
		}
		return output.toString();
	}

}
