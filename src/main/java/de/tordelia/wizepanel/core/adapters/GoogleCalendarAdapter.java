/*
 * Configures a calendar-feed adapter with a feed address, a room list, a format serialised as
 * JSON, a default alarm in minutes and a text encoding. The address passes through
 * WpPasswords.encrypt in setServer and WpPasswords.decrypt in server(), so the data store holds
 * whatever encrypt returns, while details() shows the decrypted form. Targets come from
 * getRooms(), which substitutes the single name EVENTS when no rooms are stored, and the licence
 * count is fixed at 1.
 */
package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpPasswords;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.adapters.types.GoogleCalendarAdapterFormat;
import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleCalendarAdapter extends AbstractAdapterConfiguration
{
	public static final String TYPE = "google-calendar";

	private static final String OPTION_DEFAULT_ALARM = "default_alarm";
	private static final String OPTION_FORMAT = "format";
	private static final String OPTION_ENCODING = "encoding";
	private static final String OPTION_ROOMS = "rooms";

	public GoogleCalendarAdapter(String adapterName)
	{
		super(adapterName, TYPE);
		this.setRooms(new LinkedList<String>());
		this.setFormat(new GoogleCalendarAdapterFormat());
		setDefaultAlarm(0);
		setEncoding("UTF-8");
	}

	public String server()
	{
		// The stored value is decrypted on every read, so it must have been written through
		// setServer.
		return WpPasswords.decrypt(getDataAsString("server"));
	}

	public void setEncoding(String encoding)
	{
		this.setData(OPTION_ENCODING, encoding);
	}

	public String getEncoding()
	{
		String s = this.getDataAsString(OPTION_ENCODING);

		// A null or empty stored encoding reads as UTF-8, the same value the constructor writes.
		if (s == null || s.isEmpty()) return "UTF-8";

		return s;
	}

	public List<String> getRooms()
	{
		List<String> l = this.getDataAsList(OPTION_ROOMS);

		// With no stored rooms, the result is the single name EVENTS.
		if (l.size() == 0) l.add("EVENTS");

		return l;
	}

	public void setRooms(List<String> rooms)
	{
		this.setData(OPTION_ROOMS, rooms);
	}

	public void setFormat(GoogleCalendarAdapterFormat format)
	{
		try
		{
			this.setData(OPTION_FORMAT, format.toJSON().toString());
		}
		catch (JSONException e)
		{
		}
	}

	public GoogleCalendarAdapterFormat getFormat()
	{
		try
		{
			// Any Exception is caught, not only JSONException, so any failure while parsing the
			// stored text leads to a new default format.
			return new GoogleCalendarAdapterFormat(new JSONObject(this.getDataAsString(OPTION_FORMAT)));
		}
		catch (Exception e)
		{
		}

		return new GoogleCalendarAdapterFormat();
	}

	public void setServer(String server)
	{
		// The address is encrypted before storage, and server() reverses this on read.
		setData("server", WpPasswords.encrypt(server));
	}

	@Override
	public LicenseManager.LicensePackages requiredLicense()
	{
		return LicenseManager.LicensePackages.WZP_SOFT_GOOGLECALENDAR;
	}

	@Override
	public int requiredLicenseCount()
	{
		return 1;
	}

	@Override
	public Map<String, Object> details()
	{
		// A HashMap gives these four entries no fixed order.
		Map<String, Object> result = new HashMap<>();

		result.put("URL", server());
		result.put("DefaultAlarmTime", defaultAlarm());
		result.put("Rooms", requiredLicenseCount() == 0 ? "0" : WpUtils.implode(", ", targets()));
		result.put("Encoding", getEncoding());

		return result;
	}

	@Override
	public String getDescription()
	{
		return "iCal / Google Calendar";
	}

	@Override
	public List<String> targets()
	{
		return getRooms();
	}

	public void setDefaultAlarm(int minutes)
	{
		setData(OPTION_DEFAULT_ALARM, minutes);
	}

	public int defaultAlarm()
	{
		// An absent value reads as 0 minutes, matching the constructor default.
		return getDataAsNumber(OPTION_DEFAULT_ALARM, 0);
	}
}
