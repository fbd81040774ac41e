/*
 * Holds the settings of a timetable adapter as entries in the inherited data store: a server
 * address, a list of room identifiers kept under the key "calendars", and an ignore-alarm flag.
 * That room list is the adapter's target list, so each configured room costs one licence of the
 * adapter's package, and details() and placeholders() expose the same values for display and
 * templates.
 */
package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AscTimeTablesAdapter extends AbstractAdapterConfiguration
{
	public static final String TYPE = "asc-timetables";

	public static final String OPTION_IGNORE_ALARM = "ignore-alarm";

	public static final String PLACEHOLDER_CLASSES = "CLASSES";

	public AscTimeTablesAdapter(String adapterName)
	{
		super(adapterName, TYPE);
		// An explicit false is written so the flag exists in the data from the start.
		setIgnoreAlarm(false);
	}
	
	public String server()
	{
		return getDataAsString("server");
	}
	
	public void setServer(String server)
	{
		setData("server", server);
	}

	@Override
	public List<String> targets()
	{
		return getDataAsList("calendars");
	}
	
	public void setRooms(List<String> rooms)
	{
		setData("calendars", rooms);
	}
	
	public void setIgnoreAlarm(boolean ignoreAlarm)
	{
		setData(OPTION_IGNORE_ALARM, ignoreAlarm);
	}
	
	public boolean ignoreAlarm()
	{
		return getDataAsBoolean(OPTION_IGNORE_ALARM, false);
	}

	@Override
	public LicenseManager.LicensePackages requiredLicense()
	{
		return LicenseManager.LicensePackages.WZP_SOFT_ASC_TIMETABLES;
	}

	@Override
	public int requiredLicenseCount()
	{
		List<String> calendars = targets();
		
		// A missing room list counts as zero licences instead of failing; three rooms give a count
		// of 3.
		return calendars != null ? calendars.size() : 0;
	}

	@Override
	public Map<String, Object> details()
	{
		Map<String, Object> result = new TreeMap<>();
		
		result.put("URL", server());
		result.put("Rooms", WpUtils.implode(", ", targets()));
		
		return result;
	}

	@Override
	public String getDescription()
	{
		return "aSc TimeTables";
	}
	
	@Override
	public List<String> placeholders()
	{
		// CLASSES is appended to the inherited placeholder list, so the base placeholders stay
		// available.
		List<String> result = super.placeholders();
		
		result.add(PLACEHOLDER_CLASSES);
		
		return result;
	}
}
