package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * WebUntis Adapter. Pulls timetable informations from a WebUntis system.
 * 
 */
public class WebUntisAdapter extends AbstractAdapterConfiguration {

	public final static String TYPE = "webuntis";
	
	/**
	 * Adapter-specific placeholder names; placeholders() lists them after DTSTART, DTEND, SUMMARY
	 * and DESCRIPTION.
	 */
	public final static String PH_LSTYPE = "LSTYPE";
	public final static String PH_CODE = "CODE";
	public final static String PH_INFO = "INFO";
	public final static String PH_SUBSTEXT = "SUBSTEXT";
	public final static String PH_LSTEXT = "LSTEXT";
	public final static String PH_ACTIVITY_TYPE = "ACTIVITY_TYPE";
	public final static String PH_SUBJECT_SHORT = "SUBJECT_SHORT";
	public final static String PH_SUBJECT_LONG = "SUBJECT_LONG";
	public final static String PH_TEACHER_SHORT = "TEACHER_SHORT";
	public final static String PH_TEACHER_LONG = "TEACHER_LONG";
	public final static String PH_CLASS_SHORT = "CLASS_SHORT";
	public final static String PH_CLASS_LONG = "CLASS_LONG";
	public final static String PH_ROOM_SHORT = "ROOM_SHORT";
	public final static String PH_ROOM_LONG = "ROOM_LONG";
	
	public static final String OPTION_ALARM = "alarm";
	public static final String OPTION_SCHOOL = "school";
	public static final String OPTION_TIMEZONE = "timezone";

	public WebUntisAdapter(String name) {
		
		super(name, TYPE);
		
		// School starts empty and timezone at "UTC" so both getters have a stored value before
		// configuration.
		setSchool("");
		setTimezone("UTC");

	}

	/**
	 * WebUntis host name and path to WebUntis WebService.
	 * 
	 * @return Full URL of the WebUntis server.
	 */
	public String server() {
		return getDataAsString("server");
	}

	/**
	 * Define the adapters URL.
	 * 
	 * @param server Full URL.
	 */
	public void setServer(String server) {
		setData("server", server);
	}

	/**
	 * User name for WebUntis account.
	 * 
	 * @return The user name for WebUntis.
	 */
	public String user() {
		return getDataAsString("user");
	}

	/**
	 * Set the user.
	 * 
	 * @param user User to use when logging in to the server.
	 */
	public void setUser(String user) {
		setData("user", user);
	}
	
	/**
	 * Name of the WebUntis school. 
	 * @return The school name.
	 */
	public String school() {
		return getDataAsString(OPTION_SCHOOL);
	}

	/**
	 * Set WebUntis school name.
	 * 
	 * @param school Name of the WebUntis school.
	 */
	public void setSchool(String school) {
		setData(OPTION_SCHOOL, school);
	}
	
	/**
	 * WebUntis timezone.
	 * 
	 * @return Timezone name as String.
	 */
	public String timezone() {
		return getDataAsString(OPTION_TIMEZONE);
	}

	/**
	 * Set WebUntis timezone.
	 * 
	 * @param timezone WebUntis timezone.
	 */
	public void setTimezone(String timezone) {
		setData(OPTION_TIMEZONE, timezone);
	}

	/**
	 * Get list of rooms or calendars.
	 * 
	 * @return List of rooms or calendars.
	 */
	@Override
	public List<String> targets() {
		// Rooms are kept under "calendars"; setRooms writes the same key, and each entry counts as
		// one license.
		return getDataAsList("calendars");
	}

	/**
	 * Set list of rooms (targets).
	 * 
	 * @param calendars Set the rooms.
	 */
	public void setRooms(String[] calendars) {
		setData("calendars", calendars);
	}
	
	public void setAlarm(int alarm) {
		setData(OPTION_ALARM, alarm);
	}
	
	public int alarm() {
		// The stored number is cast to int; a missing alarm reads as 0.
		return getDataAsNumber(OPTION_ALARM, 0);
	}


	@Override
	public LicenseManager.LicensePackages requiredLicense() {
		return LicenseManager.LicensePackages.WZP_SOFT_WEBUNTIS;
	}

	@Override
	public int requiredLicenseCount() {
		List<String> targets = targets();
		// A null room list counts as zero licenses.
		return targets != null ? targets.size() : 0;
	}

	@Override
	public Map<String, Object> details() {
		// TreeMap keeps detail keys sorted, giving the order Alarm, Rooms, School, URL.
		Map<String, Object> details = new TreeMap<String, Object>();
		details.put("Rooms", WpUtils.implode(", ", targets()));
		details.put("URL", server());
		details.put("School", school());
		details.put("Alarm", alarm());
		return details;
	}

	@Override
	public String getDescription() {
		return "WebUntis HTTP / JSON";
	}

	@Override
    public List<String> placeholders() {
        // Builds a new list on each call; the four generic names come first, then the PH_
        // constants in declaration order.
        List<String> phs = new LinkedList<String>();
        phs.add("DTSTART");
        phs.add("DTEND");
        phs.add("SUMMARY");
        phs.add("DESCRIPTION");
		phs.add(PH_LSTYPE);
		phs.add(PH_CODE);
		phs.add(PH_INFO);
		phs.add(PH_SUBSTEXT);
		phs.add(PH_LSTEXT);
		phs.add(PH_ACTIVITY_TYPE);
		phs.add(PH_SUBJECT_SHORT);
		phs.add(PH_SUBJECT_LONG);
		phs.add(PH_TEACHER_SHORT);
		phs.add(PH_TEACHER_LONG);
		phs.add(PH_CLASS_SHORT);
		phs.add(PH_CLASS_LONG);
		phs.add(PH_ROOM_SHORT);
		phs.add(PH_ROOM_LONG);
		return phs;
    }

}
