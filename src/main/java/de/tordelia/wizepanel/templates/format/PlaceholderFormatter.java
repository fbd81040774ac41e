package de.tordelia.wizepanel.templates.format;

import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class PlaceholderFormatter {
	
	protected final String type;
	
	public PlaceholderFormatter(String type){
		this.type = type;
	}
	
	protected abstract boolean set_data(String data);
	protected abstract String format(String expression, TimeZone timezone, int index);
	protected abstract String legacy_format(String expression, TimeZone timezone);
	
	public final String apply(String expression, String data, TimeZone timezone){
		// Data is loaded first; if it is rejected, the expression comes back untouched.
		if(!set_data(data))
			// this is not valid data
			return expression;
		
		String lformat = legacy_format(expression, timezone);
		if(lformat != null)
			return lformat;
		
		// Matches "{type:args}" where args contain no '}'. Group 1 is the whole placeholder.
		Pattern p = Pattern.compile( "(\\{"+type+":([^}])+\\})");
		Matcher m = p.matcher( expression);
		// this is not a legacy format, so lets search for all occurences
		List<String> args = new LinkedList<String>();
		
		if(m.matches()){
			args.add( m.group( 1));
		}else{
			if(m.find(0))
				args.add(m.group());
			while(m.find())
				// This call is tricky! we need the reference to the pattern execution
				args.add(m.group());
		}
		
		for(int i = 0; i < args.size(); i++){
			String arg = args.get(i);
			// Strips "{", type, ":" and "}": "{date:HH:mm}" gives "HH:mm".
			String param = arg.substring( type.length()+2, arg.length()-1);
			// replaceFirst consumes occurrences left to right, so index i lines up with the i-th
			// placeholder. quoteReplacement keeps '$' and '\' in the formatted text literal.
			expression = expression.replaceFirst( Pattern.quote(arg), Matcher.quoteReplacement(format( param, timezone, i)));
		}
			
		return expression;
	}
	
}
