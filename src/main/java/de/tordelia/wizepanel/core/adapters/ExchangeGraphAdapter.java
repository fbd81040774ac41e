/*
 * Configures an adapter for the Graph service. Its client ID and tenant ID reuse the generic
 * "server" and "user" data keys, next to a calendar list, an ignore-alarm flag and a private-event
 * summary. One licence is needed per calendar under "calendars". Its placeholder list is built
 * from scratch with six fixed names instead of extending the inherited one.
 */
package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ExchangeGraphAdapter extends AbstractAdapterConfiguration
{
	public static final String TYPE = "ms-exchange-graph";

	public static final String OPTION_IGNORE_ALARM = "ignore-alarm";
	public static final String OPTION_PRIVATE_EVENT_SUMMARY = "private-event-summary";

	public ExchangeGraphAdapter(String adapterName)
	{
		super(adapterName, TYPE);

		setIgnoreAlarm(false);
		setPrivateEventSummary("");
	}

	/**
	 * The client ID is stored under the generic "server" key, so anything reading "server" from
	 * this adapter's data gets the client ID.
	 */
	public String clientId()
	{
		return getDataAsString("server");
	}

	public void setClientId(String clientId)
	{
		setData("server", clientId);
	}

	/**
	 * In the same way, the tenant ID is held under the "user" key.
	 */
	public String tenantId()
	{
		return getDataAsString("user");
	}

	public void setTenantId(String tenantId)
	{
		setData("user", tenantId);
	}

	@Override
	public List<String> targets()
	{
		return getDataAsList("calendars");
	}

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
		return LicenseManager.LicensePackages.WZP_SOFT_EXGRAPH;
	}

	@Override
	public int requiredLicenseCount()
	{
		List<String> calendars = targets();

		// A null calendar list gives 0 licences; otherwise the count is the number of calendars.
		return calendars != null ? calendars.size() : 0;
	}

	@Override
	public Map<String, Object> details()
	{
		Map<String, Object> result = new TreeMap<>();

		result.put("Client-Id", clientId());
		result.put("Tenant-Id", tenantId());
		result.put("Calendars", WpUtils.implode(", ", targets()));

		return result;
	}

	@Override
	public String getDescription()
	{
		return "MS Exchange (Graph) / Outlook";
	}

	@Override
	public List<String> placeholders()
	{
		// The inherited list is not used: the result is exactly these six names, in this order.
		List<String> result = new LinkedList<>();
		
		result.add("DTSTART");
		result.add("DTEND");
		result.add("SUMMARY");
		result.add("DESCRIPTION");
		result.add("LOCATION");
		result.add("CREATOR");

		return result;
	}
}
