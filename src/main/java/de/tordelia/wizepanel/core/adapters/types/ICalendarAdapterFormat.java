/*
 * Holds the iCalendar adapter settings: a location separator and a map of placeholder names to
 * integers that round-trip through JSON. The separator is stored Java-escaped, with escaping done
 * by the setter and undone by getLocationSeparator. JSON input and output carry this escaped text
 * as it is, and missing keys keep the empty defaults.
 */
package de.tordelia.wizepanel.core.adapters.types;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class defines all settings for the given iCalendar adapter
 */
public class ICalendarAdapterFormat {
	private static final String KEY_LocationSeparator = "LocationSeparator";
	private static final String KEY_Placeholders = "Placeholders";
	
	/**
	 * Escaped form; for example a tab passed to the setter is stored as backslash followed by t.
	 */
	private String LocationSeparator;
	private final Map<String,Integer> Placeholders;
	
	public ICalendarAdapterFormat() {
		LocationSeparator = "";
		this.Placeholders = new HashMap<String,Integer>();
	}
	
	public ICalendarAdapterFormat(JSONObject readFormat) throws JSONException {
		this();
		if( readFormat.has(KEY_LocationSeparator) ) { LocationSeparator = readFormat.getString(KEY_LocationSeparator); }
		if( readFormat.has(KEY_Placeholders) ) {
			JSONObject inner = readFormat.getJSONObject(KEY_Placeholders);
			// The check is needed because JSONObject.getNames yields null when the object has no
			// keys.
			if( inner.length() > 0 ) {
				String names[] = JSONObject.getNames(inner);
				for( String name : names ) {
					Placeholders.put(name, inner.getInt(name));
				}
			}
		}	
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject ret = new JSONObject();
		ret.put(KEY_LocationSeparator, LocationSeparator);
		JSONObject placeholders = new JSONObject(); // Placeholders as Inner Json
		for( String key : Placeholders.keySet() ) {
			placeholders.put(key, Placeholders.get(key));
		}
		ret.put(KEY_Placeholders, placeholders);
		return ret;
	}
	public String getLocationSeparator() {
		return StringEscapeUtils.unescapeJava(LocationSeparator);
	}
	public String getLocationSeparatorEscaped() {
		return LocationSeparator;
	}
	public void setLocationSeparator(String locationSeparator) {
		// Escapes on every call, so giving it already escaped text doubles the backslashes.
		LocationSeparator = StringEscapeUtils.escapeJava(locationSeparator);
	}

	/**
	 * Hands out the internal map itself, so caller changes reach toJSON.
	 */
	public Map<String, Integer> getPlaceholders() {
		return Placeholders;
	}
	public void setPlaceholders(Map<String, Integer> placeholders) {
		// Replaces the contents with a copy of the given entries; null just empties the map.
		Placeholders.clear();
		if( placeholders != null ) {
			Placeholders.putAll(placeholders);
		}
	}

	@Override
	public String toString() { 
		try {
			return this.toJSON().toString();
		} catch (JSONException e) {
			return null;
		}
	}
}
