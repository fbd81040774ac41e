/*
 * Configures a web-services calendar adapter with a server URL, a user, a calendar list, an
 * ignore-alarm flag and a private-event summary text, all held in the inherited data store. The
 * calendar list under "calendars" is both the target list and the basis of the licence count, one
 * licence per calendar. details() shows URL, user and the joined calendars in sorted key order,
 * and placeholders() adds CREATOR to the inherited set.
 */
package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ExchangeEWSAdapter extends AbstractAdapterConfiguration
{
	public static final String TYPE = "ms-ews";

	public static final String OPTION_IGNORE_ALARM = "ignore-alarm";
	public static final String OPTION_PRIVATE_EVENT_SUMMARY = "private-event-summary";

	public ExchangeEWSAdapter(String adapterName)
	{
		super(adapterName, TYPE);

		// Explicit defaults are written so both options exist in the data of a new adapter.
		setIgnoreAlarm(false);
		setPrivateEventSummary("");
	}

	public String server()
	{
		return getDataAsString("server");
	}

	public void setServer(String server)
	{
		setData("server", server);
	}

	public String user()
	{
		return getDataAsString("user");
	}

	public void setUser(String user)
	{
		setData("user", user);
	}

	@Override
	public List<String> targets()
	{
		return getDataAsList("calendars");
	}

	/**
	 * Takes an array, but targets() reads the same "calendars" key back as a list.
	 */
	public void setCalendars(String[] calendars)
	{
		setData("calendars", calendars);
	}

	public void setPrivateEventSummary(String privateEventSummary)
	{
		setData(OPTION_PRIVATE_EVENT_SUMMARY, privateEventSummary);
	}

	public String privateEventSummary()
	{
		return getDataAsString(OPTION_PRIVATE_EVENT_SUMMARY);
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
		return LicenseManager.LicensePackages.WZP_SOFT_OUTL;
	}

	@Override
	public int requiredLicenseCount()
	{
		List<String> calendars = targets();

		// A missing calendar list counts as 0 licences; two calendars need 2.
		return calendars != null ? calendars.size() : 0;
	}

	@Override
	public Map<String, Object> details()
	{
		Map<String, Object> result = new TreeMap<>();

		result.put("URL", server());
		result.put("User", user());
		result.put("Calendars", WpUtils.implode(", ", targets()));

		return result;
	}

	@Override
	public String getDescription()
	{
		return "MS Exchange 2007 SP2+ (EWS)";
	}

	@Override
	public List<String> placeholders()
	{
		List<String> result = super.placeholders();

		// CREATOR is appended after the inherited placeholders, not in place of them.
		result.add("CREATOR");

		return result;
	}
}
