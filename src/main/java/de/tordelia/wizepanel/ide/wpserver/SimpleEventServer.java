/*
 * Loads the room graph from WPServer and narrows it to the rooms the current group may see. It
 * stores the result in allowedRooms, and setRooms uses that to merge edits back into the full
 * graph before saving. It also writes single events to the server as iCalendar text and reads them
 * back. Each saved event is also registered with the event manager. rooms() must run before
 * setRooms relies on allowedRooms; setRooms calls it itself only when no graph has been loaded
 * yet.
 */
package de.tordelia.wizepanel.ide.wpserver;

import de.tordelia.wizepanel.core.adapters.types.SimpleEventsRoom;
import de.tordelia.wizepanel.core.adapters.types.SimpleEventsRoomGraph;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleEventServer {
	private static final Logger logger = LogManager.getLogger(SimpleEventServer.class);
	
	/**
	 * Full unfiltered graph from the last successful load; replaced by setRooms when no filtering
	 * applies.
	 */
	private SimpleEventsRoomGraph rooms =  null;
	/**
	 * Filtered view from the last rooms() call, or null when the current group is "superGroup";
	 * setRooms uses this to decide between merging and replacing.
	 */
	SimpleEventsRoomGraph allowedRooms = null;
	
	public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
	  List<T> list = new ArrayList<T>(c);
	  Collections.sort(list);
	  return list;
	}	
	
	/**
	 * If the server reply fails to parse as JSON, the previously loaded graph is kept, or an empty
	 * one is used if none was loaded yet.
	 */
	public synchronized SimpleEventsRoomGraph rooms(){
		try {
			 SimpleEventsRoomGraph loaded = new SimpleEventsRoomGraph();
			 loaded.fromJSON(new JSONObject(WPServer.simpleEvents_get_rooms()));
			 rooms = loaded;
		 } catch (JSONException ex) {
			 if(rooms == null) {
				 rooms = new SimpleEventsRoomGraph();
			 }
		 }

		// make a specific tree graph
		Set<String> all_rooms = rooms.getAllRooms();

		String groups_ = WPServer.getCurrentGroup();
		// The group string is split on ", ", so "a, b" yields the groups "a" and "b".
		if(!groups_.equals("superGroup")) {
			List<String> groups = Arrays.asList(groups_.split(", "));
			
			allowedRooms = new SimpleEventsRoomGraph();
			for(String room : all_rooms) {
				boolean room_set = false;
				boolean add = false;
				
				// A room is hidden only when at least one group lists it and none of those groups
				// is current. For example, a room listed by groups x and y is shown to group y,
				// hidden from group z, and shown to everyone if no group lists it.
				for(GroupData s : GroupManager.getManager().getGroups()) {
					if(s.simpleRooms.contains(room)) {
						room_set = true;
						if(groups.contains(s.name)) {
							add = true;
						}
					}
				}
				
				// all rooms with no reference and our rooms are allowed
				if(room_set == false || add == true) {
					allowedRooms.addRoom(room);
				}
			}
		
			// now only assign allowed rooms to eachother
			Set<String> allowed_rooms = allowedRooms.getAllRooms();
			// Sub-room links are copied only when both ends are visible, so a visible room never
			// points into a hidden one.
			for(String r : allowed_rooms) {
				for(SimpleEventsRoom sr :  rooms.getSubRooms(r)) {
					if(allowed_rooms.contains(sr.toString())) {
						allowedRooms.addSubRoom(r, sr.toString());
					}
				}
			}
						
			return allowedRooms;
		} else {
			allowedRooms = null;
			return rooms;
		}
	}
	
	/**
	 * Reads the full graph cached by the last rooms() or setRooms call, not the filtered view, and
	 * is not synchronized.
	 */
	public List<String> getAllSubrooms(String name){
		List<String> subrooms = new LinkedList<>();
		
		for(SimpleEventsRoom r :  rooms.getSubRooms(name)) {
			subrooms.add(r.toString());
		}
		
		return subrooms;
	}
		
	public synchronized void setRooms(SimpleEventsRoomGraph rooms){
		if(this.rooms == null) {
			rooms();
		}
		
		// Only rooms the caller could see are touched; hidden rooms in this.rooms stay as they
		// are. For example, if the visible rooms were {A,B} and the edited graph has {B,C}, then A
		// is removed and C is added.
		if(allowedRooms != null) {
			// we are only allowed to
			// 1. remove the rooms we could see
			List<String> rooms_to_remove = new ArrayList<>(allowedRooms.getAllRooms());
			rooms_to_remove.removeAll(rooms.getAllRooms());
			
			for(String r : rooms_to_remove) {
				this.rooms.removeRoom(r);
			}
			
			
			// 2. add the rooms we could see
			List<String> rooms_to_add = new ArrayList<>(rooms.getAllRooms());
			rooms_to_add.removeAll(allowedRooms.getAllRooms());
			
			for(String r : rooms_to_add) {
				this.rooms.addRoom(r);
			}
			
			// 3. remove subrooms that aren't in our list anymore AND we could see these rooms
			for(String r : rooms.getAllRooms()) {
				List<SimpleEventsRoom> rooms_sub_to_remove = allowedRooms.getSubRooms(r);
				rooms_sub_to_remove.removeAll(rooms.getSubRooms(r));

				for(SimpleEventsRoom sr : rooms_sub_to_remove) {
					this.rooms.removeSubRoom(r, sr.toString());
				}
			
				List<SimpleEventsRoom> rooms_sub_to_add =  rooms.getSubRooms(r);
				rooms_sub_to_add.removeAll(allowedRooms.getSubRooms(r));
	
				for(SimpleEventsRoom sr :  rooms_sub_to_add) {
					this.rooms.addSubRoom(r, sr.toString());
				}
			}
		} else {
			// clearly we are allowed to replace rooms
			
			this.rooms = rooms;
		}
		
		// A JSON failure here leaves the local graph changed but not saved on the server.
		try {
			WPServer.simpleEvents_put_rooms(this.rooms.toJSON().toString());
		} catch (JSONException ex) {
			
		}
	}

	/**
	 * Wraps the event in a version 2.0 calendar, because the server stores a whole iCalendar
	 * document per event UID.
	 */
	public synchronized void putEvent(VEvent event) {
		Calendar icsCal = new Calendar();
		icsCal.getProperties().add(new ProdId("-//Acme//Exchange to iCal4j 1.0//EN"));
		icsCal.getProperties().add(Version.VERSION_2_0);
		icsCal.getComponents().add(event);

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			CalendarOutputter icsout = new CalendarOutputter();
			icsout.output(icsCal, bos);
			WPServer.simpleEvents_put_event(event.getUid().getValue(), bos.toString("UTF-8"));
			
			// The start date is also passed as the display date. This step runs only if the upload
			// did not throw.
			WPServer.getEventManager().addEvent(event.getUid().getValue(), event.getSummary().getValue(), event.getStartDate().getDate(), event.getEndDate().getDate(), event.getStartDate().getDate());
		} catch (IOException|ValidationException|JSONException ex) {
			logger.debug(ex.getMessage());
		}
	}

	/**
	 * Returns null on any parse or transport error, and also unless the stored "raw" text contains
	 * exactly one VEVENT.
	 */
	public synchronized VEvent getEvent(String id) {		
		try {
			JSONObject event = new JSONObject(WPServer.simpleEvents_get_event(id));
			
			CalendarBuilder reader = new CalendarBuilder();	
			Calendar c;
			try (ByteArrayInputStream inp = new ByteArrayInputStream(event.getString("raw").getBytes("UTF-8"));) {
				c = reader.build(inp);
			}
			
			if(c.getComponents("VEVENT").size() != 1){
				System.err.println("Wrong number of events");
				return null;
			}
	
			return (VEvent)c.getComponents("VEVENT").get(0);
		} catch (JSONException | ParserException | IOException ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
}
