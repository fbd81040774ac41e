/*
 * Holds the settings of an iCal / ICS adapter in the key-value store inherited from
 * AbstractAdapterConfiguration, reading and writing each option through setData and the getDataAs*
 * helpers under the OPTION_* keys. The constructor writes a default for every option, and several
 * getters add their own fallback when the stored value is missing or cannot be parsed. The watch
 * directory shares the "server" key that other adapters use for a URL. The required license count
 * follows the size of the target list.
 */
package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.adapters.types.ICalendarAdapterFormat;
import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ICalendarAdapter extends AbstractAdapterConfiguration {
	
	public static final String TYPE = "icalendar";
	
	private static final String OPTION_ROOMS = "rooms";
	private static final String OPTION_DELETE_AFTER_DAYS = "delete_after_days";
	private static final String OPTION_DEFAULT_ALARM = "default_alarm";
	private static final String OPTION_FORMAT = "format";
	private static final String OPTION_ENCODING = "encoding";
	
	/**
	 * Used twice: the constructor writes it, and deleteAfterDays passes it as the fallback to
	 * getDataAsNumber.
	 */
	private static final int DEFAULT_DELETE_AFTER_DAYS = 0;
	
	/**
	 * Watch files forever. 
	 */
	public static final int DELETE_NEVER = -1;

	public ICalendarAdapter(String name) {
		
		super(name, TYPE);
		
		// Each setter writes its own key, so these defaults can run in any order.
		setRooms(new LinkedList<String>());
		setDeleteAfterDays(DEFAULT_DELETE_AFTER_DAYS);
		setFormat(new ICalendarAdapterFormat());
		setDefaultAlarm(0);
		setEncoding("UTF-8");
	}

	public void setEncoding(String encoding) {
		setData(OPTION_ENCODING, encoding);
	}

	public String getEncoding() {
		String encoding = getDataAsString(OPTION_ENCODING);
		// Fall back to UTF-8 for broken data
		if(encoding == null || encoding.isEmpty()) {
			encoding = "UTF-8";
		}
		return encoding;
	}

	public void setFormat(ICalendarAdapterFormat format) {
		try {
			// The format is stored as JSON text. If serialising throws, setData is skipped and the
			// previously stored format stays unchanged.
			setData(OPTION_FORMAT, format.toJSON().toString());
		} catch (JSONException e) {
			// NOOP
		}
	}
	
	public ICalendarAdapterFormat getFormat() {
		try {
			// Any failure, for example unparsable or missing text, returns a default format, so
			// this never returns null.
			return new ICalendarAdapterFormat(new JSONObject(getDataAsString(OPTION_FORMAT)));
		} catch (Exception e) {
			return new ICalendarAdapterFormat();
		}
	}

	public String getWatchDir() {
		return getDataAsString("server");
	}

	public void setWatchDir(String dir) {
		setData("server", dir);
	}

	@Override
	public List<String> targets() {
		return getDataAsList(OPTION_ROOMS);
	}

	public void setRooms(List<String> rooms) {
		setData(OPTION_ROOMS, rooms);
	}

	public int deleteAfterDays() {
		return getDataAsNumber(OPTION_DELETE_AFTER_DAYS, DEFAULT_DELETE_AFTER_DAYS);
	}

	public void setDeleteAfterDays(int days) {
		setData(OPTION_DELETE_AFTER_DAYS, days);
	}

	public void setDefaultAlarm(int minutes) {
		setData(OPTION_DEFAULT_ALARM, minutes);
	}

	public int defaultAlarm() {
		return getDataAsNumber(OPTION_DEFAULT_ALARM, 0);
	}

	@Override
	public boolean allowsSecondsInterval() {
		return true;
	}

	@Override
	public LicenseManager.LicensePackages requiredLicense() {
		return LicenseManager.LicensePackages.WZP_SOFT_ICALENDAR;
	}

	@Override
	public int requiredLicenseCount() {
		// One license per target, so three rooms need 3, and a null list counts as 0.
		List<String> targets = targets();
		return targets != null ? targets.size() : 0;
	}

	@Override
	public Map<String, Object> details() {
		// A HashMap gives no fixed key order for display.
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("Directory", getWatchDir());
		details.put("Sources", WpUtils.implode(", ", targets()));
		details.put("DeleteAfterDays", deleteAfterDays());
		details.put("DefaultAlarmTime", defaultAlarm());
		details.put("Encoding", getEncoding());
		return details;
	}

	@Override
	public String getDescription() {
		return "iCal / ICS";
	}

}
