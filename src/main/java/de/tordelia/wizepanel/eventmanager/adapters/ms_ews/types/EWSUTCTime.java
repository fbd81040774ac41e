package de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time as EWS writes it: xs:dateTime in UTC, e.g. "2024-05-02T08:30:00Z".
 */
public class EWSUTCTime {
	private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private final long millis;

	public EWSUTCTime(Calendar cal) {
		this.millis = cal.getTimeInMillis();
	}

	/**
	 * Reads the text of a t:Start/t:End element; fractions of a second are dropped. Text that is no
	 * UTC time throws IllegalArgumentException.
	 */
	public EWSUTCTime(String xml_time) {
		try {
			this.millis = format().parse(xml_time.trim().replaceFirst("\\.\\d+Z$", "Z")).getTime();
		}
		catch (ParseException e) {
			throw new IllegalArgumentException("No EWS UTC time: " + xml_time, e);
		}
	}

	private EWSUTCTime(long millis) {
		this.millis = millis;
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf;
	}

	public EWSUTCTime addMillis(long ms) {
		return new EWSUTCTime(this.millis + ms);
	}

	public Date toJavaTime() {
		return new Date(this.millis);
	}

	@Override
	public String toString() {
		return format().format(new Date(this.millis));
	}
}
