/*
 * Holds one named adapter's settings as a string-to-string map whose keys are fixed at
 * construction, with typed accessors on top of it. Lists are stored as comma-joined strings and
 * split back on read. The polling interval is kept twice: as a string with a unit suffix in the
 * map and as a parsed number of seconds in a field. importRawData overwrites every known key from
 * a raw map, parses the interval, then calls the rebuild hook so subclasses can drop state built
 * from the old data; validate then checks the key count, the type and the interval.
 */
package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AdapterConfiguration {

	private static final String CFG_ENABLED = "enabled";
	public static final String CFG_SERVER = "server";
	private static final String CFG_TYPE = "type";
	public static final String CFG_USER = "user";
	public static final String CFG_PASSWORD = "password";
	public static final String CFG_CALENDARS = "calendars";
	private static final String CFG_INTERVAL = "interval";
	public static final String CFG_SESSION = "session";

	public static final String TYPE_EMAIL = "ms-email";
	public static final String TYPE_EWS = "ms-ews";
	public static final String TYPE_CSV = "csv";
	public static final String TYPE_TREE_FILTER = "tree-filter";
	public static final String TYPE_COPY_FILTER = "copy-filter";
	public static final String TYPE_MANY_FACES = "many-faces";

	public static final String SESSION_EXTERNAL = "EXTERN";
	public static final String SESSION_IDE = "IDE";

	private static final String INTERVAL_HOURS = "h";
	private static final String INTERVAL_MINUTES = "m";
	private static final String INTERVAL_SECONDS = "s";

	public static final String LIST_SEP = ",";

	/**
	 * Every key the map must hold; the constructor seeds each with an empty string, so the map
	 * starts with exactly these eight entries.
	 */
	private final String required_fields[];
	private String name;

	/**
	 * Interval in seconds, kept in step with the CFG_INTERVAL entry by setIntervalSecs; it stays 0
	 * until an interval is parsed or set.
	 */
	private int m_interval = 0;

	// hash-map with a key-value pairs
	private Map<String, String> data = new HashMap<>();

	public AdapterConfiguration(String name) {
		this.name = name;
		required_fields = new String[] { CFG_ENABLED, CFG_SERVER, CFG_TYPE, CFG_USER, CFG_PASSWORD, CFG_CALENDARS,
				CFG_INTERVAL, CFG_SESSION };

		// Pre-filling each required key matters because importRawData copies only keys already
		// present in the map, and validate compares the map size with the required count.
		for (String r : required_fields)
			if (!data.containsKey(r))
				data.put(r, "");
	}

	public AdapterConfiguration(String name, final String type) {
		this(name);
		data.put(CFG_TYPE, type);
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	protected void setType(final String type) {
		data.put(CFG_TYPE, type);

	}

	public boolean isEnabled() {
		return WpUtils.str2bool(data.get(CFG_ENABLED));
	}

	public void setEnabled(final boolean enabled) {
		data.put(CFG_ENABLED, WpUtils.bool2str(enabled));
	}

	/**
	 * Returns the live map itself, so changes made by callers go straight into this configuration.
	 */
	public Map<String, String> getData() {
		return this.data;
	}

	public String getDataAsString(final String key) {
		return data.get(key);
	}

	public void setData(final String key, final List<String> value) {
		data.put(key, WpUtils.implode(LIST_SEP, value));
	}

	public void setData(final String key, final String[] value) {
		data.put(key, WpUtils.implode(LIST_SEP, value));
	}

	public void setData(final String key, final String value) {
		data.put(key, value);
	}

	/**
	 * Splits on commas and drops empty pieces, so "a,,b" gives [a, b]; a missing or empty value
	 * returns null rather than an empty list, and so does a value of only commas such as ",".
	 */
	public List<String> getDataAsList(final String key) {
		final String val = data.get(key);

		if (val == null || val.isEmpty())
			return null;

		String[] values = val.split(LIST_SEP);

		if (values == null || values.length == 0)
			return null;

		List<String> list = new LinkedList<>();

		for (String v : values) {
			if (!v.isEmpty())
				list.add(v);
		}

		return list;
	}

	public String getType() {
		return data.get(CFG_TYPE);
	}

	public int getIntervalSecs() {
		return m_interval;
	}

	/**
	 * Always stores the seconds form, so two minutes set here is written to the map as "120s".
	 */
	public void setIntervalSecs(final int interval_secs) {
		m_interval = interval_secs;
		data.put(CFG_INTERVAL, Integer.toString(m_interval) + INTERVAL_SECONDS);
	}

	/**
	 * Fails when setData has added keys outside the required set, so that the map size differs
	 * from the required count; it also fails when the type is not a registered adapter type or the
	 * interval cannot be parsed. A successful call parses the interval into the seconds field
	 * again.
	 */
	public boolean validate() {
		if (data.size() != required_fields.length)
			return false;

		for (String key : required_fields)
			if (!data.containsKey(key)) {
			}

		if (!Adapters.isValidAdapterType(data.get(CFG_TYPE)))
			return false;

		if (!Adapters.isValidSessionType(data.get(CFG_SESSION))) {
		}

		if (!import_interval())
			return false;

		return true;
	}

	/**
	 * Only keys already in the map are taken from rawdata. Extra raw keys are ignored, and a
	 * required key absent from rawdata becomes null, which import_interval treats as unparsable.
	 */
	public void importRawData(final Map<String, String> rawdata) {
		for (String key : data.keySet())
			data.put(key, rawdata.get(key));

		import_interval();

		rebuild();
	}

	/**
	 * Accepts a number with an optional unit suffix h, m or s; a bare number counts as minutes
	 * because ts starts at 60. For example, "2h" gives 2 * 3600 = 7200 seconds and "30s" gives 30.
	 * Non-numeric text returns false and leaves the seconds field unchanged.
	 */
	private boolean import_interval() {
		String val = data.get(CFG_INTERVAL);
		if (val == null)
			return false;
		int ts = 60;

		if (val.endsWith(INTERVAL_MINUTES))
			val = val.substring(0, val.length() - 1);
		else if (val.endsWith(INTERVAL_SECONDS)) {
			val = val.substring(0, val.length() - 1);
			ts = 1;
		} else if (val.endsWith(INTERVAL_HOURS)) {
			val = val.substring(0, val.length() - 1);
			ts = 3600;
		}

		int interval;
		try {
			interval = Integer.parseInt(val);
		} catch (NumberFormatException e) {
			return false;
		}

		interval *= ts;

		// Except for CSV adapters, intervals below one minute are raised to 60 seconds, so "30s"
		// on an email adapter becomes 60 while a CSV adapter keeps 30.
		if (!CsvAdapter.TYPE.equals(getType()) && interval < 60)
			interval = 60;

		// Rewrites the map entry in seconds form, so "5" becomes "300s" after import.
		setIntervalSecs(interval);

		return true;
	}

	/**
	 * Hook called at the end of importRawData; it is empty here and is overridden to discard state
	 * derived from the previous data.
	 */
	protected void rebuild() {
	}
}
