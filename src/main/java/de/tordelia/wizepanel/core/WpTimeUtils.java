/*
 * Provides millisecond unit constants, splits a millisecond span into days, hours, minutes and
 * seconds, formats the current time, and parses date and time-of-day strings by trying fixed
 * patterns in order until one succeeds. Every parser except the UTC pattern, along with the
 * current-time and midnight helpers, works in the JVM default time zone. WpDuration keeps its
 * result in static fields, so convertMillisToDuration must run before the fields are read, and all
 * callers share that one set of values.
 */
package de.tordelia.wizepanel.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class WpTimeUtils {
    public static final long MILLIS_PER_SECOND = 1000;
    public static final long SECONDS_PER_MINUTE = 60;
    public static final long MINUTES_PER_HOUR  = 60;
    public static final long HOURS_PER_DAY     = 24;
    public static final long DAYS_PER_WEEK     = 7;

    /**
     * Derived values: a minute is 60,000 ms, an hour 3,600,000, a day 86,400,000 and a week
     * 604,800,000.
     */
    public static final long MILLIS_PER_MINUTE = MILLIS_PER_SECOND * SECONDS_PER_MINUTE;
    public static final long MILLIS_PER_HOUR   = MILLIS_PER_MINUTE * MINUTES_PER_HOUR;
    public static final long MILLIS_PER_DAY    = MILLIS_PER_HOUR * HOURS_PER_DAY;
    public static final long MILLIS_PER_WEEK   = MILLIS_PER_DAY * DAYS_PER_WEEK;

    /**
     * date2str writes this pattern, and it is the first one str2date tries, so date2str output
     * parses back at its first attempt, to the second.
     */
    private static final String SDF_DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    /**
     * Has no instance state; the four static fields hold whatever the most recent
     * convertMillisToDuration call left in them.
     */
    public static class WpDuration {
        public static int Secs;
        public static int Mins;
        public static int Hours;
        public static int Days;

        /**
         * Drops sub-second millis, then peels off each unit by remainder and division. Example:
         * 90,061,000 ms is 90,061 s, giving Secs 1; that is 1,501 min, giving Mins 1; that is 25
         * h, giving Hours 1 and Days 1. Negative input yields negative parts, because Java's
         * remainder keeps the sign.
         */
        public static void convertMillisToDuration(long millis) {
            long x = millis / MILLIS_PER_SECOND;
            Secs = (int)(x % SECONDS_PER_MINUTE);
            x /= SECONDS_PER_MINUTE;
            Mins = (int)(x % MINUTES_PER_HOUR);
            x /= MINUTES_PER_HOUR;
            Hours = (int)(x % HOURS_PER_DAY);
            x /= HOURS_PER_DAY;
            Days = (int)(x);
        }
    }

    /**
     * Builds a new formatter on each call; a malformed pattern makes the SimpleDateFormat
     * constructor throw IllegalArgumentException.
     */
    public static String now(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return now(sdf);
    }

    /**
     * Takes the current instant from Calendar and renders it in the formatter's own time zone and
     * locale.
     */
    public static String now(SimpleDateFormat sdf) {
        Calendar cal = Calendar.getInstance();
        Date d = cal.getTime();
        return sdf.format(d);
    }

    public static String date2str(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(SDF_DEFAULT_FORMAT);
        return sdf.format(date);
    }

    /**
     * SimpleDateFormat.parse accepts a string once a prefix matches, so the patterns run from most
     * to least specific. If "yyyy-MM-dd" came first, a string that also carries a time would parse
     * as that day at midnight and lose its time. The first pattern that succeeds wins, and null
     * comes back when none does.
     */
    public static Date str2date(String date_str) {
        if (date_str == null || date_str.isEmpty()) {
            return null;
        }

        // 1st try: YYYY-mm-dd HH:MM:ss Z
        SimpleDateFormat sdf1 = new SimpleDateFormat(SDF_DEFAULT_FORMAT);
        try {
            return sdf1.parse(date_str);
        } catch (ParseException e) {
            // nothing to do
        }
        // 2nd try: dd.mm.YYYY HH:MM
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        try {
            return sdf2.parse(date_str);
        } catch (ParseException e) {
            // nothing to do
        }
        // 3rd try: dd.mm.YYYY
        SimpleDateFormat sdf3 = new SimpleDateFormat("dd.MM.yyyy");
        try {
            return sdf3.parse(date_str);
        } catch (ParseException e) {
            // nothing to do
        }
        // 4th try: YYYY-mm-ddThh:mm:ss
        SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            return sdf4.parse(date_str);
        } catch (ParseException e) {
            // nothing to do
        }
        // 5th try: YYYY-mm-dd HH:MM:ss
        SimpleDateFormat sdf5 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return sdf5.parse(date_str);
        } catch (ParseException e) {
            // nothing to do
        }
      	// 6th try: YYYY-mm-dd HH:MM
        SimpleDateFormat sdf5a = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            return sdf5a.parse(date_str);
        } catch (ParseException e) {
            // nothing to do
        }
      	// 7th try: YYYY-mm-dd
        SimpleDateFormat sdf5b = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return sdf5b.parse(date_str);
        } catch (ParseException e) {
            // nothing to do
        }
        // 8th try: YYYYmmddThhmmssZ (UTC)
        SimpleDateFormat sdf6 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        // The literal Z marks UTC, so this pattern alone parses in GMT+0. It has to come before
        // the next pattern, which would otherwise accept a Z-suffixed string as a prefix and read
        // it as local time.
        sdf6.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        try {
            return sdf6.parse(date_str);
        } catch (ParseException e) {
            // nothing to do
        }
        // 9th try: YYYYmmddThhmmss (basic)
        SimpleDateFormat sdf7 = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        try {
            return sdf7.parse(date_str);
        } catch (ParseException e) {
            // nothing to do
        }

        return null;
    }

    /**
     * Parses a time of day and moves it onto substitute_day, or onto today when substitute_day is
     * null; returns null for empty input or when no pattern fits.
     */
    public static Date str2date(String time_str, Date substitute_day) {
        if (time_str == null || time_str.isEmpty()) {
            return null;
        }

        // 1st try: h:mm AM/PM
        SimpleDateFormat sdf1 = new SimpleDateFormat("h:mma");
        try {
            // Uppercases the text and strips everything except digits, colons, A, P and M, so
            // "9:30 pm" becomes "9:30PM". Input such as "14:30" lacks the AM/PM marker, so it
            // fails here and falls through to the 24-hour patterns.
            return str2date_set_date(sdf1.parse(time_str.toUpperCase().replaceAll("[^0-9:APM]","")), substitute_day);
        } catch (ParseException e) {
            // nothing to do
        }
        // 2nd try: HH:MM:SS
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
        // Runs before "HH:mm" because that pattern would accept "14:30:15" as a prefix and drop
        // the seconds.
        try {
            return str2date_set_date(sdf2.parse(time_str), substitute_day);
        } catch (ParseException e) {
            // nothing to do
        }
        // 3rd try: HH:MM
        SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm");
        try {
            return str2date_set_date(sdf3.parse(time_str), substitute_day);
        } catch (ParseException e) {
            // nothing to do
        }

        return null;
    }

    /**
     * Copies only the hour, minute and second from date onto day, or onto the current moment when
     * day is null; milliseconds keep their value from that target.
     */
    private static Date str2date_set_date(Date date, Date day) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        Calendar cal_target = Calendar.getInstance();
        if (day != null) {
            cal_target.setTime(day);
        }
        cal_target.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        cal_target.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        cal_target.set(Calendar.SECOND, cal.get(Calendar.SECOND));
        return new Date(cal_target.getTimeInMillis());
    }

    /**
     * Shows only the largest whole unit, truncated: 59 gives "59s", 3599 gives "59m", 3600 gives
     * "1h", and 90000 gives "1d". Negative input gives "-".
     */
    public static String secondsPrettyPrinter(int seconds) {
    	if (seconds < 0) {
    		return "-";
    	} else if (seconds < 60) {
    		return seconds + "s";
    	} else if (seconds < 60 * 60) {
    		return seconds / 60 + "m";
    	} else if (seconds < 60 * 60 * 24) {
    		return seconds / 60 / 60 + "h";
    	} else {
    		return seconds / 60 / 60 / 24 + "d";
    	}
	}

	/**
	 * Moves today by add_days in the default time zone and then zeroes hour, minute and second, so
	 * 0 gives the start of today and 1 the start of tomorrow.
	 */
	public static Date midnight_in_days(int add_days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, add_days);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        return cal.getTime();
    }
}
