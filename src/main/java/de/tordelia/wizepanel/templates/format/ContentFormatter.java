/*
 * Fills content placeholders with the stored data string, either unchanged, upper- or lower-cased,
 * or cut down to one line picked by a 1-based number.
 */
package de.tordelia.wizepanel.templates.format;

import java.util.TimeZone;

public class ContentFormatter extends PlaceholderFormatter {

	private String content = "";
	
	public ContentFormatter() {
		super("content");
	}

	@Override
	protected String format(String arguments, TimeZone timezone, int index) {
		if(arguments.equals("upper")){
			return content.toUpperCase();
		}
		if(arguments.equals("lower")){
			return content.toLowerCase();
		}
		if(arguments.startsWith("line")){
			try{
				// For "line2" on "a\nb\nc" this parses 2 and returns "b". Zero, a number past the
				// last line or a non-numeric suffix falls through to the whole content.
				int line = Integer.parseInt(arguments.substring(4, arguments.length()));
				if(line > 0){
					String[] lines = content.split("\\n");
					if(line <= lines.length)
						return lines[line-1];
				}
			}catch (NumberFormatException e){
				// jump through
			}
		}
		return content;
	}

	@Override
	protected String legacy_format(String expression, TimeZone timezone) {
		return null;
	}

	@Override
	protected boolean set_data(String content) {
		this.content = content;
		return true;
	}
}
