/*
 * Keeps a cached event list from WPServer up to date by polling it through a JobManager job and
 * pushing every change to registered listeners. Each listener asks for a number of days, and the
 * request always uses the largest of those values. A hash of the last reply is sent with every
 * poll so the server can answer "unchanged". Local adds and removals edit the cached list directly
 * and notify listeners. The listeners map is also the lock for the cached list.
 */
package de.tordelia.wizepanel.ide.wpserver;

import de.tordelia.wizepanel.core.server.ServerReply;
import de.tordelia.wizepanel.core.server.transfer.SimpleEventsList;
import de.tordelia.wizepanel.core.server.transfer.SimpleEventsListEntry;
import de.tordelia.wizepanel.ide.jobs.JobManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONException;

public class SimpleEventsManager {

	public static interface SimpleEventsManagerListener {
		void changed(SimpleEventsList events);
		void not_changed();
	}
	
	private final static String UPDATE_JOB = "S-SimpleEvents";
	private final Map<SimpleEventsManagerListener, Integer> listeners = new HashMap<>();
	
	/**
	 * Static, so it is shared by all instances; it holds the largest day count requested by any
	 * listener.
	 */
	private static int number_days = 7;
	/**
	 * Hash of the last received content. A null reply is treated as unchanged. It starts at -1
	 * (no list yet), since the server's hash of an empty event store is 0.
	 */
	private long events_last_hash = -1;
	private SimpleEventsList last_events = null;
	
	/**
	 * The first poll runs synchronously, so events() may already hold a list when construction
	 * returns.
	 */
	public SimpleEventsManager(){
		// make a first run
		single_run();
		
		JobManager.getManager().add(UPDATE_JOB, 10, new TimerTask() {
			@Override
			public void run() {
				single_run();
			}
		});
	}
	
	public void addListener(SimpleEventsManagerListener f, int number_days){
		synchronized(listeners){
			listeners.put(f, number_days);
			// The listener is told about the current list right away, which may be null if no
			// reply has arrived yet. The day count here can only grow; it shrinks only in
			// update_number_days.
			f.changed(last_events);	
			
			if(number_days > SimpleEventsManager.number_days)
				SimpleEventsManager.number_days = number_days;
		}
	}
	
	public void removeListener(SimpleEventsManagerListener f){
		synchronized(listeners){
			listeners.remove(f);
			update_number_days();
		}
	}
	
	public void updateListener(SimpleEventsManagerListener f, int number_days){
		synchronized(listeners){
			listeners.put(f, number_days);
			update_number_days();	
		}
	}
	
	public void reload(){
		
	}
	
	/**
	 * Recomputes the largest day count. For example, with listeners at 3 and 14 it gives 14; after
	 * the 14 is removed it gives 3, and with no listeners it gives 0.
	 */
	private void update_number_days(){
		int number = 0;
		for(Integer i:listeners.values())
			if(i > number)
				number = i;
		
		SimpleEventsManager.number_days = number;
	}
	
	public SimpleEventsList events(){
		return last_events;
	}
	
	public void removeEvent(String id){
		synchronized(listeners){
			if(last_events == null)
				return;
			
			int old = last_events.entries().size();
			for(Iterator<SimpleEventsListEntry> iter = last_events.entries().iterator();iter.hasNext();){
				if(iter.next().id.equals(id)){
					iter.remove();
				}
			}
			
			// The server delete and the notification happen only if the id was actually found in
			// the cached list.
			if(old != last_events.entries().size()){
				// remove it also from server
				WPServer.simpleEvents_del_event(id);
				
				// notify listeners
				for(SimpleEventsManagerListener f:listeners.keySet()){
					f.changed(last_events);
				}
				
			}
		}
	}
	
	public void addEvent(String id, String name, Date s, Date e, Date display_on){
		synchronized(listeners){
			// Ignored until the first poll has produced a list.
			if(last_events == null)
				return;
			
			SimpleEventsListEntry t = null;
			for(SimpleEventsListEntry entry:last_events.entries()){
				if(entry.id.equals(id)){
					t = entry;
					break;
				}
			}
			
			if(t == null){
				SimpleEventsListEntry n = new SimpleEventsListEntry(id, "",  name, "", s, e, "???", display_on, false);
				// New entries go to the front, and fields the caller does not provide are filled
				// with placeholder values.
				last_events.entries().add(0, n);
			}else{
				t.subject = name;
				t.start = s;
				t.end = e;
				t.display_on = display_on;
			}
			
			// notify listeners
			for(SimpleEventsManagerListener f:listeners.keySet()){
				f.changed(last_events);
			}
		}
	}
	
	private void single_run(){
		try {
			ServerReply r;
			// A null reply means the content's hash still matches, so listeners get not_changed
			// instead of a new list.
			if((r = WPServer.simpleEvents(number_days, events_last_hash)) != null) {
				synchronized(listeners){
					// make the update
					last_events = new SimpleEventsList(r.getContent());
					// This hash is sent with the next poll.
					events_last_hash = r.getContent().hashCode();
					
					// notify listeners
					for(SimpleEventsManagerListener f:listeners.keySet()){
						f.changed(last_events);
					}
				}
			} else {
				synchronized(listeners){
					// notify listeners
					for(SimpleEventsManagerListener f:listeners.keySet()){
						f.not_changed();
					}
				}
				
				// update has not changed
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
}
