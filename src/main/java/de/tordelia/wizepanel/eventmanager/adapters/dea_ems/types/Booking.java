/*
 * Holds one booking parsed from the child elements of a Data element, which are matched by element
 * name. It exposes what DeaEmsTask and the response parsers need: a composite ID, times, room,
 * contact, event type, change key and a fixed set of placeholders.
 */
package de.tordelia.wizepanel.eventmanager.adapters.dea_ems.types;

import de.tordelia.wizepanel.core.WpTimeUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Booking {

	private String								id				= "";

	private String									reservation_id	= "";

	/**
	 * StatusTypeID text; read only by isBooked.
	 */
	private String									status	= "";

	private String								subject			= "";

	/**
	 * Stays null when the data has no TimeEventStart element, and end likewise without
	 * TimeEventEnd.
	 */
	private Date								start;

	private Date								end;

	private String								location		= "";

	private String								contact			= "";

	private String								event_type		= "";
	
	/**
	 * DateChanged text, used by DeaEmsTask as the change key in its hash sum.
	 */
	private String								change_key		= "";
	
	private String								room_id			= "";
	
	private Map<String, String> placeholders		= new HashMap<>();

	public Booking(NodeList data) {
		// Only names already in the map are copied from the data, so these five keys are seeded
		// with empty values and every booking carries all of them.
		placeholders.put("RoomDescription", "");
		placeholders.put("GroupName", "");
		placeholders.put("GroupTypeDescription", "");
		placeholders.put("Room", "");
		placeholders.put("Building", "");
		// Names must match exactly; a repeated element overwrites the earlier value, and unknown
		// names are ignored.
		for (int i = 0; i < data.getLength(); ++i) {
			Node node = data.item(i);
			if (node.getNodeName().equals("BookingID")) {
				id = node.getTextContent();
			} else if (node.getNodeName().equals("ReservationID")) {
				reservation_id = node.getTextContent();
			} else if (node.getNodeName().equals("EventName")) {
				subject = node.getTextContent();
			} else if (node.getNodeName().equals("TimeEventStart")) {
				start = WpTimeUtils.str2date(node.getTextContent());
			} else if (node.getNodeName().equals("TimeEventEnd")) {
				end = WpTimeUtils.str2date(node.getTextContent());
			} else if (node.getNodeName().equals("Room")) {
				location = node.getTextContent();
			} else if (node.getNodeName().equals("RoomID")) {
				room_id = node.getTextContent();
			} else if (node.getNodeName().equals("AddedBy")) {
				contact = node.getTextContent();
			} else if (node.getNodeName().equals("DateChanged")) {
				change_key = node.getTextContent();
			} else if (node.getNodeName().equals("StatusTypeID")) {
				status = node.getTextContent();
			} else if (node.getNodeName().equals("EventTypeDescription")) {
				event_type = node.getTextContent();
			} else if (placeholders.containsKey(node.getNodeName())) {
				placeholders.put(node.getNodeName(), node.getTextContent());
			}
		}
	}

	public String id() {
		// BookingID 12 and ReservationID 7 give "dea-ems-12-7".
		return "dea-ems-"+id+"-"+this.reservation_id;
	}

	public String subject() {
		return subject;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	public String location() {
		return location;
	}

	public String contact() {
		return contact;
	}

	public String eventType() {
		return event_type;
	}

	public int getReminderMinutesBeforeStart() {
		return 0;
	}
	
	public String getChangeKey() {
		return change_key;
	}
	
	public String roomID() {
		return room_id;
	}

	@Override
	public String toString() {
		return "[" + id() + " | " + subject() + " | " + getStart() + "-" + getEnd() + " | " + event_type + "]";
	}

	public Map<String, String> customPlaceholders() {
		// Returns the map itself, so a caller's changes show up in this booking.
		return placeholders;
	}

	public boolean isBooked() {
		// True only when the StatusTypeID text is exactly "-14"; the response parsers keep only
		// such bookings.
		return status.equals("-14");
	}

}
