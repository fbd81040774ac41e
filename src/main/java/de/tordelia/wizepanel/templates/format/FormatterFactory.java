/*
 * Passes the expression through the date formatter and then the content formatter; when the result
 * hashes like the input, it counts as unchanged and the raw data is returned.
 */
package de.tordelia.wizepanel.templates.format;

import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class FormatterFactory {

	private static final List<PlaceholderFormatter> m_formatter_list = new LinkedList<PlaceholderFormatter>();
	
	static{
		m_formatter_list.add( new DateTimeFormatter());
		m_formatter_list.add( new ContentFormatter());
	}
	
	public static String format(String expr, String data, TimeZone tz) {
		int h1 = expr.hashCode();
		for(PlaceholderFormatter pf : m_formatter_list){
			expr = pf.apply(expr, data, tz);
		}
		if(h1 == expr.hashCode())
			return data;
		return expr;
	}
}
