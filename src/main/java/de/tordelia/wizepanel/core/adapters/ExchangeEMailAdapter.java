/*
 * Configures a mail-based adapter identified by a server URL and a single user, plus a summary
 * text for private events. Instead of a calendar list, its only target is the user itself, so
 * targets() wraps user() in a one-element list and the licence count is fixed at 1 whatever is
 * configured.
 */
package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ExchangeEMailAdapter extends AbstractAdapterConfiguration
{
	public static final String TYPE = "ms-email";
	
	public static final String OPTION_PRIVATE_EVENT_SUMMARY = "private-event-summary";

	public ExchangeEMailAdapter(String adapterName)
	{
		super(adapterName, TYPE);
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
	public LicenseManager.LicensePackages requiredLicense()
	{
		return LicenseManager.LicensePackages.WZP_SOFT_OUTL;
	}

	@Override
	public int requiredLicenseCount()
	{
		return 1;
	}

	@Override
	public Map<String, Object> details()
	{
		Map<String, Object> result = new TreeMap<>();

		result.put("URL", server());
		result.put("User", user());

		return result;
	}

	@Override
	public String getDescription()
	{
		return "MS Exchange 2003 (AutoAcceptAgent)";
	}
	
	public void setPrivateEventSummary(String privateEventSummary)
	{
		setData(OPTION_PRIVATE_EVENT_SUMMARY, privateEventSummary);
	}
	
	public String privateEventSummary()
	{
		return getDataAsString(OPTION_PRIVATE_EVENT_SUMMARY);
	}

	@Override
	public List<String> targets()
	{
		List<String> result = new LinkedList<>();

		// The list holds the current user value even when it is null, so callers get exactly one
		// entry.
		result.add(user());

		return result;
	}
}
