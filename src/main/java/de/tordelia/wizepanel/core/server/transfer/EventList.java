/*
 * Holds a list of event entries and converts it to and from a JSON array of objects with fixed
 * keys. Entries are added one by one or parsed from JSON. They can be reordered in place either by
 * display_on or by a view order relative to the current time. toJSONString writes them back out
 * with the same keys the parsing constructor requires.
 */
package de.tordelia.wizepanel.core.server.transfer;

import de.tordelia.wizepanel.core.WpTimeUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventList {

	private final static String KEY_ID = "id";
	private final static String KEY_IS_SIMPLE_EVENTS = "is_simple_events";
	private final static String KEY_ADAPTER_NAME = "adapter_name";
	private final static String KEY_ADAPTER_SOURCE = "adapter_source";
	private final static String KEY_SUBJECT = "subject";
	private final static String KEY_DETAILS = "details";
	private final static String KEY_DISPLAY_ON = "display_on";
	private final static String KEY_START = "start";
	private final static String KEY_END = "end";
	private final static String KEY_IS_SIMPLE_EVENTS_NON_MAIN = "isSimpleEventsNonMain";
	
	/**
	 * A LinkedList keeps insertion order until one of the sort methods reorders it in place.
	 */
	private final List<EventListEntry> entries = new LinkedList<EventListEntry>();
	
	public EventList() {
		
	}
	
	enum EventState { Expired, Current, Future }
	
	/**
	 * Every key must be present with the right type; otherwise getString or getBoolean throws
	 * JSONException and no list is returned.
	 */
	public EventList(String json) throws JSONException {
		JSONArray array = new JSONArray(json); 
		for (int i = 0; i < array.length(); i++) {
			JSONObject one_entry = array.getJSONObject(i);
			addEvent(
				one_entry.getString(KEY_ID),
				one_entry.getBoolean(KEY_IS_SIMPLE_EVENTS),
				one_entry.getString(KEY_ADAPTER_NAME),
				one_entry.getString(KEY_ADAPTER_SOURCE),
				one_entry.getString(KEY_SUBJECT),
				WpTimeUtils.str2date(one_entry.getString(KEY_START)),
				WpTimeUtils.str2date(one_entry.getString(KEY_END)),
				one_entry.getString(KEY_DETAILS),
				WpTimeUtils.str2date(one_entry.getString(KEY_DISPLAY_ON)),
				one_entry.getBoolean(KEY_IS_SIMPLE_EVENTS_NON_MAIN)
			);
		}
	}
	
	public void addEvent(EventListEntry entry) {
		entries.add(entry);
	}
	
	public void addEvent(String id,
			boolean is_simple_events,
			String adapter_name,
			String adapter_source,
			String subject,
			Date start,
			Date end,
			String details,
			Date display_on,
			boolean isSimpleEventsNonMain) {
		
		entries.add(new EventListEntry(
				id,
				is_simple_events,
				adapter_name,
				adapter_source,
				subject,
				start,
				end,
				details,
				display_on,
				isSimpleEventsNonMain));
	}
	
	/**
	 * Returns the live list, so changes made through it affect later sorting and serialization.
	 */
	public List<EventListEntry> entries() {
		return entries;
	}

	public void sort() {
		// Sorts ascending by display_on. Collections.sort is stable, so entries with equal times
		// keep their relative order.
		Collections.sort(entries, new Comparator<EventListEntry>() {
			@Override
			public int compare(EventListEntry o1, EventListEntry o2) {
				if (o1.display_on.after(o2.display_on)) {
					return 1;
				} else if (o1.display_on.before(o2.display_on)) {
					return -1;
				} else {
					return 0;
				}
			}
		});			
	}
	
	public void sortForView() {
		
		Collections.sort(entries, new Comparator<EventListEntry>() {
			// Captured once when the sort starts, so every comparison classifies against the same
			// instant.
			Date now = new Date();
			EventState o1State = EventState.Future;
			EventState o2State = EventState.Future;

			@Override
			public int compare(EventListEntry o1, EventListEntry o2) {
				// Only strict before/after tests are used, so an event starting exactly at now, or
				// ending exactly at now, falls through to Future.
				if (o1.start.before(now) && o1.end.before(now)) {
					o1State = EventState.Expired;
				} else if (o1.start.before(now) && o1.end.after(now)) {
					o1State = EventState.Current;
				} else {
					o1State = EventState.Future;
				}
				
				if (o2.start.before(now) && o2.end.before(now)) {
					o2State = EventState.Expired;
				} else if (o2.start.before(now) && o2.end.after(now)) {
					o2State = EventState.Current;
				} else {
					o2State = EventState.Future;
				}

				// equal state? determine by start date
				if(o1State == o2State) {
					if (o1.start.before(o2.start)) {
						return -1;
					} else if (o1.start.after(o2.start)) {
						return 1;
					} else {
						return 0;
					}
				}
				
				// Events in different states are ordered Expired, then Current, then Future. For
				// example, an event that ended yesterday sorts before one running now, which sorts
				// before one starting tomorrow.
				if (o1State == EventState.Expired) {
					return -1;
				} else if (o1State == EventState.Current) {
					if (o2State == EventState.Expired) {
						return 1;
					} else {
						return -1;
					}
				} else { // EventState.Future
					return 1;
				}
			}
		});			
	}
	
	/**
	 * Writes the same keys the JSON constructor requires, with dates passed through
	 * WpTimeUtils.date2str.
	 */
	public String toJSONString () throws JSONException {
		JSONArray array = new JSONArray();
		for (EventListEntry entry: entries) {
			JSONObject one_entry = new JSONObject();
			one_entry.put(KEY_ID, entry.id);
			one_entry.put(KEY_IS_SIMPLE_EVENTS, entry.is_simple_events);
			one_entry.put(KEY_ADAPTER_NAME, entry.adapter_name);
			one_entry.put(KEY_ADAPTER_SOURCE, entry.adapter_source);
			one_entry.put(KEY_SUBJECT, entry.subject);
			one_entry.put(KEY_START, WpTimeUtils.date2str(entry.start));
			one_entry.put(KEY_END, WpTimeUtils.date2str(entry.end));
			one_entry.put(KEY_DETAILS, entry.details);
			one_entry.put(KEY_DISPLAY_ON, WpTimeUtils.date2str(entry.display_on));
			one_entry.put(KEY_IS_SIMPLE_EVENTS_NON_MAIN, entry.isSimpleEventsNonMain);

			array.put(one_entry);
		}
		return array.toString();
	}
}
