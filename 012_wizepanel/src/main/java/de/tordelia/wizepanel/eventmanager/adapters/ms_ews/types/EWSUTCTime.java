package de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * A point in time as EWS writes it: UTC, "yyyy-MM-ddTHH:mm:ssZ".
 */
public class EWSUTCTime {
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

	private final Instant time;

	public EWSUTCTime(Calendar cal) {
		this.time = cal.toInstant().truncatedTo(ChronoUnit.SECONDS);
	}

	/**
	 * Reads the text of an EWS time element, e.g. "2024-05-01T08:00:00Z".
	 */
	public EWSUTCTime(String text) {
		this.time = Instant.parse(text.trim());
	}

	private EWSUTCTime(Instant time) {
		this.time = time;
	}

	public EWSUTCTime addMillis(long millis) {
		return new EWSUTCTime(time.plusMillis(millis));
	}

	public Date toJavaTime() {
		return Date.from(time);
	}

	@Override
	public String toString() {
		return FORMAT.format(time);
	}
}
