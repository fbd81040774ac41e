/*
 * Formats date placeholders with SimpleDateFormat patterns over one or two dates parsed from the
 * data string. set_data must run first to fill the dates. A placeholder at index 1 uses the second
 * date when one was given; every other placeholder uses the first. An expression that is wholly a
 * bare "date:pattern" is handled by legacy_format instead.
 */
package de.tordelia.wizepanel.templates.format;

import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class DateTimeFormatter extends PlaceholderFormatter {

	private Date date1 = null;
	private Date date2 = null;
	
	public DateTimeFormatter() {
		super("date");
	}

	@Override
	protected String format(String arguments, TimeZone timezone, int index) {
		// The configured locale name is used when it is non-empty; otherwise, or if building the
		// Locale throws, the platform default applies.
		String dt_lang = WpSystemLocator.getLocator().getDateTimeLocale();
		Locale locale = null;
		if(dt_lang != null && !dt_lang.isEmpty()){
			try{
				locale = new Locale(dt_lang);
			}catch(Exception e){
				locale = Locale.getDefault();
			}
		}else{
			locale = Locale.getDefault();
		}
		
		//TODO: here we have a concurrency issue
		SimpleDateFormat sdf;
		try{
			sdf = new SimpleDateFormat(arguments,locale);
		}catch(IllegalArgumentException e){
			// an invalid pattern leaves its placeholder as it is, as the legacy form does
			return "{"+type+":"+arguments+"}";
		}
		if(timezone != null)
			sdf.setTimeZone( timezone);
		
		if(index == 1 && date2 != null)
			return sdf.format( date2);
		return sdf.format( date1);
	}

	@Override
	protected String legacy_format(String expression, TimeZone timezone) {
		if(!expression.startsWith(type+":")){
			return null;
		}
		
		try{
			SimpleDateFormat sdf = new SimpleDateFormat(expression.substring( type.length() + 1));
			if(timezone != null)
				sdf.setTimeZone( timezone);
			return sdf.format( date1 );
		}catch(IllegalArgumentException e){
			return null;
		}
	}
	
	@Override
	protected boolean set_data(String data) {
		// Data holds one or two space-separated timestamps. With three or more parts, only the
		// first is read.
		String[] dates = data.split(" ");
		
		date1 = WpTimeUtils.str2date( dates[0] );
		date2 = null;
		if(dates.length == 2)
			// we have two dates
			date2 = WpTimeUtils.str2date( dates[1] );
		
		// if we cannot parse date1 this data is not valid
		return date1 != null;
	}

}
