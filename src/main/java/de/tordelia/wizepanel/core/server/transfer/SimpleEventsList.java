/*
 * Holds a list of events tied to a room and an organizer, and converts it to and from a JSON array
 * with fixed keys. Entries come from addEvent or from parsing JSON. They are reordered in place
 * either by display_on or by a view order relative to the current time, and are serialized with
 * the same keys the parsing constructor requires.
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

public class SimpleEventsList {

	private final static String KEY_ID = "id";
	private final static String KEY_ROOM = "room";
	private final static String KEY_SUBJECT = "subject";
	private final static String KEY_ORGANIZER = "organizer";
	private final static String KEY_DETAILS = "details";
	private final static String KEY_DISPLAY_ON = "display_on";
	private final static String KEY_START = "start";
	private final static String KEY_END = "end";
	private final static String KEY_IS_SIMPLE_EVENTS_NON_MAIN = "isSimpleEventsNonMain";
	
	/**
	 * Insertion order is kept until sort or sortForView rearranges the list in place.
	 */
	private final List<SimpleEventsListEntry> entries = new LinkedList<SimpleEventsListEntry>();
	
	public SimpleEventsList() {
		
	}
	
	enum EventState { Expired, Current, Future }
	
	/**
	 * A missing key or a value of the wrong type makes getString or getBoolean throw
	 * JSONException, so no partial list is returned.
	 */
	public SimpleEventsList(String json) throws JSONException {
		JSONArray array = new JSONArray(json); 
		for (int i = 0; i < array.length(); i++) {
			JSONObject one_entry = array.getJSONObject(i);
			addEvent(
				one_entry.getString(KEY_ID),
				one_entry.getString(KEY_ROOM),
				one_entry.getString(KEY_SUBJECT),
				one_entry.getString(KEY_ORGANIZER),
				WpTimeUtils.str2date(one_entry.getString(KEY_START)),
				WpTimeUtils.str2date(one_entry.getString(KEY_END)),
				one_entry.getString(KEY_DETAILS),
				WpTimeUtils.str2date(one_entry.getString(KEY_DISPLAY_ON)),
				one_entry.getBoolean(KEY_IS_SIMPLE_EVENTS_NON_MAIN)
			);
		}
	}
	
	public void addEvent(SimpleEventsListEntry entry) {
		entries.add(entry);
	}
	
	public void addEvent(String id,
			String room,
			String subject,
			String organizer,
			Date start,
			Date end,
			String details,
			Date display_on,
			boolean isSimpleEventsNonMain) {
		
		entries.add(new SimpleEventsListEntry(
				id,
				room,
				subject,
				organizer,
				start,
				end,
				details,
				display_on,
				isSimpleEventsNonMain));
	}
	
	/**
	 * Returns the list itself, not a copy, so callers can modify it directly.
	 */
	public List<SimpleEventsListEntry> entries() {
		return entries;
	}

	public void sort() {
		// Sorts earliest display_on first. The sort is stable, so ties keep insertion order.
		Collections.sort(entries, new Comparator<SimpleEventsListEntry>() {
			@Override
			public int compare(SimpleEventsListEntry o1, SimpleEventsListEntry o2) {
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
		
		Collections.sort(entries, new Comparator<SimpleEventsListEntry>() {
			// Taken once per sort, so an entry cannot change state between comparisons.
			Date now = new Date();
			EventState o1State = EventState.Future;
			EventState o2State = EventState.Future;

			@Override
			public int compare(SimpleEventsListEntry o1, SimpleEventsListEntry o2) {
				// For example, with now at 10:00, an event from 09:00 to 11:00 is Current and one
				// from 08:00 to 09:00 is Expired. One ending exactly at 10:00 counts as Future,
				// because neither strict test matches.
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
				
				// Different states rank Expired below Current below Future, so finished events
				// lead the view and upcoming ones come last.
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
	 * Emits one object per entry, in the current list order, with dates formatted by
	 * WpTimeUtils.date2str.
	 */
	public String toJSONString () throws JSONException {
		JSONArray array = new JSONArray();
		for (SimpleEventsListEntry entry: entries) {
			JSONObject one_entry = new JSONObject();
			one_entry.put(KEY_ID, entry.id);
			one_entry.put(KEY_ROOM, entry.room);
			one_entry.put(KEY_SUBJECT, entry.subject);
			one_entry.put(KEY_ORGANIZER, entry.organizer);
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
