/*
 * Configures an energy-saving schedule with a from value and a to value, a sleep time in seconds,
 * and a room list under "calendars", all kept in the inherited data store. The getters fall back
 * to the same values the constructor writes (18, 6 and 3600), so a missing entry reads the same as
 * on a new adapter.
 */
package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EnergySaverAdapter extends AbstractAdapterConfiguration
{
	public static final String TYPE = "energy-saver";

	public static final String OPTION_TIME_FROM = "time_from";
	public static final String OPTION_TIME_TO = "time_to";
	
	public static final String OPTION_SLEEP_TIME = "sleep-time";

	public EnergySaverAdapter(String adapterName)
	{
		super(adapterName, TYPE);

		this.setTime(18, 6);
		this.setSleepTime(3600);
	}

	/**
	 * This setter is private, so outside code can read sleepTime() but cannot change it through
	 * this class; the default is 3600 seconds, one hour.
	 */
	private void setSleepTime(int seconds)
	{
		setData(OPTION_SLEEP_TIME, seconds);
	}
	
	public int sleepTime()
	{
		return getDataAsNumber(OPTION_SLEEP_TIME, 3600);
	}
	
	/**
	 * Both values are written together without checks; a from value larger than the to value, as
	 * in the default 18 and 6, is accepted.
	 */
	public void setTime(int from, int to)
	{
		setData(OPTION_TIME_FROM, from);
		setData(OPTION_TIME_TO, to);
	}
	
	public int getTimeFrom()
	{
		return getDataAsNumber(OPTION_TIME_FROM, 18);
	}
	
	public int getTimeTo()
	{
		return getDataAsNumber(OPTION_TIME_TO, 6);
	}
	
	public List<String> rooms()
	{
		return getDataAsList("calendars");
	}

	public void setRooms(String[] rooms)
	{
		this.setData("calendars", rooms);
	}

	@Override
	public LicenseManager.LicensePackages requiredLicense()
	{
		return LicenseManager.LicensePackages.WZP_SOFT_BA;
	}

	@Override
	public String getDescription()
	{
		return "Energy Saver"; 
	}
	
	@Override
	public Map<String, Object> details()
	{
		Map<String, Object> result = new TreeMap<>();
		
		result.put("From", getTimeFrom());
		result.put("To", getTimeTo());
		// The rooms come from rooms() because this class does not override targets().
		result.put("Rooms", WpUtils.implode(", ", rooms()));
		
		return result;
	}

	@Override
	public List<String> placeholders()
	{
		return null;
	}
}
