/*
 * Configures an event-management adapter with a server URL, a user, a room list under "calendars",
 * and options for ignoring alarms, choosing the SOAP version and recognising and summarising
 * private events. Room entries can be built by createSaveableIDRoomTag, which joins a group ID and
 * a room ID with a colon, and extractID recovers the group part from such an entry. The number of
 * rooms sets the licence count. details() shows every setting in sorted key order, and
 * placeholders() adds five room and group fields to the inherited ones.
 */
package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DEAEMSAdapter extends AbstractAdapterConfiguration
{
	public static final String TYPE = "dea-ems";

	public static final String OPTION_IGNORE_ALARM = "ignore-alarm";
	public static final String OPTION_PRIVATE_EVENT_QUALIFIERS = "private-event-qualifiers";
	public static final String OPTION_PRIVATE_EVENT_SUMMARY = "private-event-summary";
	public static final String OPTION_SOAP1_2 = "soap-1-2";
	
	public static final String ID_ROOM_SEP = ":";
	
	public static final String PLACEHOLDER_ROOM_DESCRIPTION = "RoomDescription";
	public static final String PLACEHOLDER_GROUP_NAME = "GroupName";
	public static final String PLACEHOLDER_GROUP_TYPE_DESCRIPTION = "GroupTypeDescription";
	public static final String PLACEHOLDER_ROOM = "Room";
	public static final String PLACEHOLDER_BUILDING = "Building";
	
	public DEAEMSAdapter(String adapterName)
	{
		super(adapterName, TYPE);
		
		// A new adapter starts with alarms honoured, no private-event qualifiers and an empty
		// private summary; the SOAP option is not written here, so soap1_2() relies on its false
		// default.
		setIgnoreAlarm(false);
		setPrivateEventQualifiers(new LinkedList<String>());
		setPrivateEventSummary("");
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
	
	public void setIgnoreAlarm(boolean ignoreAlarm)
	{
		setData(OPTION_IGNORE_ALARM, ignoreAlarm);
	}
	
	public void setSoap1_2(boolean soap1_2)
	{
		setData(OPTION_SOAP1_2, soap1_2);
	}
	
	public boolean ignoreAlarm()
	{
		return getDataAsBoolean(OPTION_IGNORE_ALARM, false);
	}
	
	public boolean soap1_2()
	{
		return getDataAsBoolean(OPTION_SOAP1_2, false);
	}
	
	public void setPrivateEventQualifiers(List<String> qualifiers)
	{
		setData(OPTION_PRIVATE_EVENT_QUALIFIERS, qualifiers);
	}
	
	public List<String> privateEventQualifiers()
	{
		return getDataAsList(OPTION_PRIVATE_EVENT_QUALIFIERS);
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
	public LicenseManager.LicensePackages requiredLicense()
	{
		return LicenseManager.LicensePackages.WZP_SOFT_DEA_EMS;
	}

	@Override
	public int requiredLicenseCount()
	{
		List<String> calendars = targets();
		
		return calendars != null ? calendars.size() : 0;
	}

	@Override
	public Map<String, Object> details()
	{
		Map<String, Object> result = new TreeMap<>();
		
		result.put("URL", server());
		result.put("User", user());
		result.put("Ignore Alarm", ignoreAlarm());
		result.put("Private Event Summary", privateEventSummary());
		// The stored flag is shown as a version string: true gives "1.2", and false or an absent
		// entry gives "1.1".
		result.put("SOAP Version", soap1_2() ? "1.2" : "1.1");
		
		List<String> roomNames = new LinkedList<>();
		for (String room : targets())
		{
			roomNames.add(room);
		}
		result.put("Rooms", WpUtils.implode(", ", roomNames));
		
		return result;
	}

	@Override
	public String getDescription()
	{
		return "DEA Event Management System (EMS)";
	}
	
	public static String createSaveableIDRoomTag(String groupID, String roomID)
	{
		// Colons inside the room ID are removed so that only one separator follows the group ID:
		// group "12" and room "a:b" give "12:ab". A colon inside groupID is kept, and extractID
		// would then return only the text before that first colon.
		return groupID+ID_ROOM_SEP+roomID.replace(ID_ROOM_SEP, "");
	}
	
	public static String extractID(String id)
	{
		// The split uses a limit of 2 and keeps the part before the first colon: "12:ab" gives
		// "12", and a value without a colon is returned whole.
		return id.split(ID_ROOM_SEP, 2)[0];
	}

	@Override
	public List<String> placeholders()
	{
		// The five room and group placeholders are appended after the inherited ones.
		List<String> result = super.placeholders();
		
		result.add(PLACEHOLDER_ROOM_DESCRIPTION);
		result.add(PLACEHOLDER_GROUP_NAME);
		result.add(PLACEHOLDER_GROUP_TYPE_DESCRIPTION);
		result.add(PLACEHOLDER_ROOM);
		result.add(PLACEHOLDER_BUILDING);
		
		return result;
	}
}
