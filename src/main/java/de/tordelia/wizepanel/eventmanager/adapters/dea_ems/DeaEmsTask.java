/*
 * Polls a DEA EMS SOAP service for the bookings of the configured rooms and turns them into
 * calendar events for the event scheduler. The constructor picks the longest history window among
 * the groups that use this adapter. Each singleRun builds the room ID map on its first call, then
 * queries every room over SOAP 1.2 or plain SOAP as configured. It keeps each room's latest list
 * in last_room_bookings, so a failed read can reuse it. A sum of booking ID and change-key hashes
 * decides whether anything changed, and only then are the bookings converted by create_event and
 * handed to setAdapterEvents.
 */
package de.tordelia.wizepanel.eventmanager.adapters.dea_ems;

import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.DEAEMSAdapter;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.ics.XWizePanel;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;
import de.tordelia.wizepanel.eventmanager.adapters.dea_ems.types.Booking;
import de.tordelia.wizepanel.eventmanager.adapters.dea_ems.types.GetAllRoomBookingsResponse;
import de.tordelia.wizepanel.eventmanager.adapters.dea_ems.types.GetAllRoomsResult;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.logging.log4j.Logger;

public class DeaEmsTask extends AdapterJob {
	

	private final DEAEMSAdapter m_cfg;
	/**
	 * Maps the ID extracted from each configured target to the full target string; the full string
	 * becomes the event's target station path.
	 */
	private Map<String, String>	room_ids		= null;
	/**
	 * Event type texts whose bookings are made private; when null, no booking is private.
	 */
	private final List<String>	qualifiers;
	
	/**
	 * Milliseconds subtracted from the current time to get the start of the query window, kept as
	 * a decimal string.
	 */
	private String historyDuration;
	
	/**
	 * Hash sum of the last run that published events; starts at 0.
	 */
	private int 				last_run_hashcode = 0;
	
	/**
	 * Latest booking list per room ID; an entry is null for a room that has never loaded.
	 */
	private final Map<String, List<Booking>> last_room_bookings = new HashMap<>();

	public DeaEmsTask(Logger logger, AbstractAdapterConfiguration cfg, EventScheduler event_scheduler) {
		super(logger, cfg, event_scheduler);
		m_cfg = (DEAEMSAdapter)cfg;
		qualifiers = m_cfg.privateEventQualifiers();
		
		// Without targets there is nothing to poll, so the job stops before the history duration
		// is set up.
		if (cfg.targets() == null || cfg.targets().size() == 0) {
			stop();
			return;
		}
		
		// Use the longest history duration of all groups using this adapter
		this.historyDuration = "0";
		for(GroupData gd : GroupManager.getManager().getGroups()) {
			if(gd.adapters.contains(cfg.getName())) {
				// Compared as numbers, not strings: with "900000" and "3600000" the string order
				// would pick 900000, but this picks 3600000. A non-numeric duration makes
				// Long.valueOf throw.
				if (Long.valueOf(gd.historyDuration) > Long.valueOf(this.historyDuration)) {
					this.historyDuration = gd.historyDuration;
				}
			}
		}
		// Still "0" means no group using this adapter set a positive duration, so the system-wide
		// event history duration applies.
		if (this.historyDuration.equals("0")) {
			this.historyDuration = WpSystemLocator.getLocator().getEventHistoryDuration();
		}
		
		logger.info("Installing new DEA EMS adapter: " + m_cfg.server() + " for rooms: " + cfg.targets());
	}



	/**
	 * Synchronized so that two calls on the same task cannot interleave their updates to room_ids,
	 * last_room_bookings and last_run_hashcode.
	 */
	@Override
	public synchronized void singleRun() {
		if (room_ids == null) {
			room_ids = new HashMap<>();
			for (String room_data : m_cfg.<String> targets()) {
				// If two targets yield the same ID, the later target replaces the earlier one.
				room_ids.put(DEAEMSAdapter.extractID(room_data), room_data);
			}
			// A failed room list read logs the error and calls stop().
			GetAllRoomsResult rooms = new GetAllRoomsResult();
			if(m_cfg.soap1_2()) {
				DeaEmsSOAP12Request request = new DeaEmsSOAP12Request(m_cfg.server(), m_cfg.user(), m_cfg.password());
				if (!request.exec(rooms)) {
					logger.error("Failed to read rooms: " + rooms.error());
					stop();
				}
			} else {
				DeaEmsSOAPRequest request = new DeaEmsSOAPRequest(m_cfg.server(), m_cfg.user(), m_cfg.password());
				if (!request.exec(rooms)) {
					logger.error("Failed to read rooms: " + rooms.error());
					stop();
				}
			}
		}
		
		final Calendar now = Calendar.getInstance();
		// Moves the window start back by historyDuration milliseconds; with "3600000", a run at
		// 10:00 asks for bookings from 09:00 up to the configured range date.
		now.setTimeInMillis(now.getTimeInMillis()-Long.valueOf(this.historyDuration));
		
		// Read bookings of each room
		final Date from = now.getTime();
		final Date until = m_cfg.range().getRangeDate();
		logger.info("GetEvents: " + from.toString() + " - " + until.toString());
		
		Map<String, List<Booking>> room_bookings = new HashMap<>();
		int hashcode = 0;
		for (String room_id : room_ids.keySet()) {
			final GetAllRoomBookingsResponse req_get_bookings = new GetAllRoomBookingsResponse(room_id, from, until);
			boolean loaded = true;
			if(m_cfg.soap1_2()) {
				DeaEmsSOAP12Request request = new DeaEmsSOAP12Request(m_cfg.server(), m_cfg.user(), m_cfg.password());
				if (!request.exec(req_get_bookings)) {
					logger.error("Failed to read room: " + room_id + ". Error: " + req_get_bookings.error());
					// A room that fails to load keeps the bookings of its last successful read in
					// this run.
					loaded = false;
				}
			} else {
				DeaEmsSOAPRequest request = new DeaEmsSOAPRequest(m_cfg.server(), m_cfg.user(), m_cfg.password());
				if (!request.exec(req_get_bookings)) {
					logger.error("Failed to read room: " + room_id + ". Error: " + req_get_bookings.error());
					loaded = false;
				}
			}
			// For a room that has never loaded, the fallback is null and the room is skipped
			// below; the fallback is stored again, so it survives repeated failures.
			List<Booking> bookings = loaded ? req_get_bookings.bookings() : last_room_bookings.get(room_id);
			last_room_bookings.put(room_id, bookings);
			if (bookings == null || bookings.size() == 0) {
				continue;
			}
			for(Booking booking : bookings) {
				// The run's fingerprint is the int sum of every booking's ID and change-key hashes
				// over all rooms. With no bookings at all it stays 0, equal to the initial
				// last_run_hashcode, so nothing is published.
				hashcode += booking.id().hashCode()+booking.getChangeKey().hashCode();
			}
			room_bookings.put(room_id, bookings);
		}
		// Events are rebuilt only when the fingerprint differs from the last published one;
		// otherwise setAdapterEvents is not called.
		if(last_run_hashcode != hashcode) {
			List<CalendarEvent> sysevents = new LinkedList<>();
			// Create VEvents objects
			for (String room_id : room_bookings.keySet()) {
				List<Booking> room_events = room_bookings.get(room_id);
				logger.info("Room[{}]: received bookings: #{}", room_id, room_events.size());
				for (Booking booking : room_events) {
					// Bookings whose event fails to build come back null and are left out.
					CalendarEvent event = create_event(booking, room_ids.get(room_id));
					if (event != null) {
						sysevents.add(event);
					}
				}
			}
			setAdapterEvents(sysevents);
			last_run_hashcode = hashcode;
		}
	}

	/**
	 * Converts one booking into a CalendarEvent for the given target path, or returns null if the
	 * CalendarEvent constructor throws.
	 */
	private CalendarEvent create_event(Booking booking, String path_to_target) {
		final DateTime start = new DateTime(booking.getStart());
		start.setUtc(true);
		
		final DateTime end = new DateTime(booking.getEnd());
		end.setUtc(true);
		
		logger.info("Creating new event at: "+WpTimeUtils.date2str(booking.getStart()));
		// A booking is private when its event type text is in the qualifier list; that adds the
		// private summary to the WizePanel data and CLASS:PRIVATE to the event.
		final boolean qualified = this.qualifiers != null ? this.qualifiers.contains(booking.eventType()) : false; 
		
		final XWizePanel wp = new XWizePanel();
		wp.add(XWizePanel.WPDataItem.TargetStationPath, path_to_target);
		wp.add(XWizePanel.WPDataItem.AdapterCfg, m_cfg.getName());
		wp.add(XWizePanel.WPDataItem.Placeholders, booking.customPlaceholders());
		if(qualified) {
			wp.add(XWizePanel.WPDataItem.PrivateEventSummary, m_cfg.privateEventSummary());
		}
		
		VAlarm alarm = null;
		
		if(!m_cfg.ignoreAlarm() && booking.getReminderMinutesBeforeStart() > 0) {
			alarm = new VAlarm();
			alarm.getProperties().add(Action.DISPLAY);
			// The trigger is an ICS duration before the start; 15 minutes gives "-PT15M".
			alarm.getProperties().add(new Trigger(new Dur("-PT"+booking.getReminderMinutesBeforeStart()+"M")));
			alarm.getProperties().add(new Description("Alarma!"));
		}
		
		Organizer organizer = null;
		// Booking defaults contact to an empty string, so an empty AddedBy gives no organizer.
		if(!booking.contact().isEmpty()) {
			organizer = new Organizer();
			organizer.getParameters().add(new Cn(booking.contact()));
		}
			
		final VEvent event = new VEvent(start,end,booking.subject());
		// The booking's composite ID doubles as the event UID, for example "dea-ems-12-7".
		event.getProperties().add(new Uid(booking.id()));
		event.getProperties().add(new Location(booking.location()));
		// All WizePanel-specific data travels in this one extension property, built from the
		// XWizePanel values added above.
		event.getProperties().add(new XProperty(wp.getICSName(), wp.getICSValue()));
		
		if(alarm != null) {
			event.getAlarms().add(alarm);	
		}
		
		if(organizer != null) {
			event.getProperties().add(organizer);
		}
		
		if(qualified) {
			event.getProperties().add(Clazz.PRIVATE);	
		}
		
		try {
			return new CalendarEvent(event, true);
		} catch (Exception e) {
			logger.error(e);
			return null;
		}
	}

}
