package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * XML Schedule Adapter. Reads schedules from XML files in a watched directory.
 * 
 */
public class XMLAdapter extends AbstractAdapterConfiguration {
	
	public static final String TYPE = "xml";
	
	private static final String OPTION_ROOMS = "rooms";
	private static final String OPTION_DELETE_AFTER_DAYS = "delete_after_days";
	
	/**
	 * 0 days unless set; DELETE_NEVER (-1) is the value for keeping files.
	 */
	private static final int DEFAULT_DELETE_AFTER_DAYS = 0;
	
	/**
	 * Watch files forever. 
	 */
	public static final int DELETE_NEVER = -1;

	/**
	 * Builds a new XML adapter with a given name.
	 * 
	 * @param name Name of Adapter.
	 */
	public XMLAdapter(String name) {
		
		super(name, TYPE);
		
		// Starts with an empty source list and the default delete days, so both options are stored
		// from the start.
		setRooms(new LinkedList<String>());
		setDeleteAfterDays(DEFAULT_DELETE_AFTER_DAYS);
	}

	/**
	 * Get the directory to be watched.
	 * @return Full directory name.
	 */
	public String getWatchDir() {
		// The directory is stored under the "server" key, where URL adapters keep their URL.
		return getDataAsString("server");
	}

	/**
	 * Define the adapters watch directory.
	 * 
	 * @param dir Full directory.
	 */
	public void setWatchDir(String dir) {
		setData("server", dir);
	}

	/**
	 * Get list of rooms or calendars.
	 * @return List of rooms.
	 */
	@Override
	public List<String> targets() {
		// Sources are kept under "rooms", not the "calendars" key used by the HTTP and WebUntis
		// adapters.
		return getDataAsList(OPTION_ROOMS);
	}
	
	/**
	 * @param rooms
	 *            Room names.
	 */
	public void setRooms(List<String> rooms) {
		setData(OPTION_ROOMS, rooms);
	}
	
	/**
	 * @return XML files is deleted after the given amount of days.
	 */
	public int deleteAfterDays() {
		return getDataAsNumber(OPTION_DELETE_AFTER_DAYS, DEFAULT_DELETE_AFTER_DAYS);
	}
	
	/**
	 * @param days Delete files after given amount of days.
	 */
	public void setDeleteAfterDays(int days) {
		setData(OPTION_DELETE_AFTER_DAYS, days);
	}

	@Override
	public boolean allowsSecondsInterval() {
		return true;
	}
	
	@Override
	public LicenseManager.LicensePackages requiredLicense() {
		return LicenseManager.LicensePackages.WZP_SOFT_XML;
	}

	@Override
	public int requiredLicenseCount() {
		List<String> targets = targets();
		// One license per source; a null list counts as zero.
		return targets != null ? targets.size() : 0;
	}

	@Override
	public Map<String, Object> details() {
		// HashMap gives no fixed order of the detail entries.
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("Directory", getWatchDir());
		details.put("Sources", WpUtils.implode(", ", targets()));
		details.put("DeleteAfterDays", deleteAfterDays());
		return details;
	}
	

	@Override
	public String getDescription() {
		return "XML";
	}

	@Override
    public List<String> placeholders() {
        // Builds a new list on each call; XML schedules offer only start and end placeholders.
        List<String> out = new LinkedList<String>();
        out.add("DTSTART");
        out.add("DTEND");
        return out;
    }

}
