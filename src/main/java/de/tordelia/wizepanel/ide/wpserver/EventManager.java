/*
 * Keeps a cached list of server events and pushes it to registered listeners. The constructor
 * fetches once and then schedules single_run as a repeating job. Each run asks WPServer for events
 * over number_days, sending the hash of the previous reply content. It then either replaces
 * last_events and calls changed on every listener, or, when the reply is null, calls not_changed
 * on each. Local edits through addEvent and removeEvent change the cached list in place and notify
 * listeners too. The listeners map doubles as the lock for the listener set and for edits to
 * last_events.
 */
package de.tordelia.wizepanel.ide.wpserver;

import de.tordelia.wizepanel.core.server.ServerReply;
import de.tordelia.wizepanel.core.server.transfer.EventList;
import de.tordelia.wizepanel.core.server.transfer.EventListEntry;
import de.tordelia.wizepanel.ide.jobs.JobManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONException;

public class EventManager
{
	/**
	 * Callbacks run while the listeners lock is held, on whichever thread runs single_run or the
	 * edit method; changed can receive null before the first successful fetch.
	 */
	public static interface EventManagerListener
	{
		void changed(EventList el);
		
		void not_changed();
	}
	
	private static final String	UPDATE_JOB						= "S-Events";
	
	/**
	 * Shared by all instances; it holds the widest day range asked for by a listener and is passed
	 * to every fetch.
	 */
	private static int			number_days						= 7;
	
	/**
	 * The hash of the last reply content, sent with each request.
	 */
	private long				events_last_hash				= 0;
	
	/**
	 * Maps each listener to the number of days it wants; the map also serves as the monitor for
	 * changes to the cached list.
	 */
	private final Map<EventManagerListener, Integer> listeners  = new HashMap<EventManagerListener, Integer>();
	private EventList			last_events						= null;
	
	public EventManager()
	{
		// No listener is registered yet, so this first fetch only fills last_events.
		single_run();
		
		JobManager.getManager().add(UPDATE_JOB, 10, new TimerTask()
			{
				@Override
				public void run()
				{
					single_run();
				}
			});
	}
	
	/**
	 * The new listener is handed the current list at once, which is null if no fetch has returned
	 * a reply yet. The range only widens here: with number_days at 7, adding a listener for 14
	 * raises it to 14, while one for 3 leaves 7.
	 */
	public void addListener(final EventManagerListener listener, final int number_days)
	{
		synchronized (listeners)
		{
			listeners.put(listener, number_days);

			listener.changed(last_events);
			
			if (number_days > EventManager.number_days) {
				EventManager.number_days = number_days;
			}
		}
	}
	
	public void removeListener(final EventManagerListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
			// Recomputing after a removal can shrink the range; with no listeners left it drops to
			// 0.
			update_number_days();
		}
	}
	
	public void updateListener(final EventManagerListener listener, final int number_days)
	{
		synchronized (listeners)
		{
			listeners.put(listener, number_days);
			update_number_days();
		}
	}
	
	public void reload()
	{
	}
	
	// The fetched range covers the largest number of days any listener asked for
	private void update_number_days()
	{
		// E.g. listeners wanting 3 and 14 give 14.
		int nd = 0;
		
		for (final int val : listeners.values())
		{
			if (val > nd) {
				nd = val;
			}
		}
		
		EventManager.number_days = nd;
	}

	public EventList events()
	{
		return last_events;
	}
	
	/**
	 * Removes every cached entry with this id; only when at least one was removed is the server
	 * told and are listeners notified. Does nothing before the first fetch.
	 */
	public void removeEvent(String id)
	{
		synchronized (listeners)
		{
			if (last_events == null) {
				return;
			}
			
			int initial_size = last_events.entries().size();
			{
				final Iterator<EventListEntry> entries = last_events.entries().iterator();
		
				while (entries.hasNext())
				{
					final EventListEntry entry = entries.next();
					
					if (entry.id.equals(id)) {
						entries.remove();
					}
				}
			}
			
			if (initial_size != last_events.entries().size())
			{
				WPServer.simpleEvents_del_event(id);
			}
			else {
				return;
			}
			
			for (final EventManagerListener listener : listeners.keySet()) {
				listener.changed(last_events);
			}
		}
	}
	
	/**
	 * Updates the first cached entry with this id, or inserts a new one at the front with
	 * placeholder fields. The change is made only to the cached list and is replaced when a later
	 * fetch returns a reply. Does nothing before the first fetch.
	 */
	public void addEvent(String id, String subject, Date start, Date end,
			Date display_on)
	{
		synchronized (listeners)
		{
			if (last_events == null) {
				return;
			}
			
			EventListEntry entry = null;
			
			{
				final Iterator<EventListEntry> entries = last_events.entries().iterator();
				
				while (entries.hasNext())
				{
					final EventListEntry e = entries.next();
					
					if (e.id.equals(id))
					{
						entry = e;
						break;
					}
				}
			}
			
			if (entry == null)
			{
				entry = new EventListEntry(id, true, "", "", subject, start, end, "???", display_on, false);
				last_events.entries().add(0, entry);
			}
			else
			{
				entry.subject = subject;
				entry.start = start;
				entry.end = end;
				entry.display_on = display_on;
			}
			
			for (final EventManagerListener listener : listeners.keySet()) {
				listener.changed(last_events);
			}
		}
	}
	
	private void single_run()
	{
		try
		{
			final ServerReply reply = WPServer.events(number_days, events_last_hash);
			
			if (reply == null)
			{
				synchronized (listeners)
				{
					for (final EventManagerListener listener : listeners.keySet()) {
						listener.not_changed();
					}
				}
				
				return;
			}
			
			synchronized (listeners)
			{
				last_events = new EventList(reply.getContent());
				events_last_hash = reply.getContent().hashCode();
				
				for (final EventManagerListener listener : listeners.keySet()) {
					listener.changed(last_events);
				}
			}
		}
		catch (final JSONException e)
		{
			// A parse error leaves last_events, the hash and the listeners untouched.
			e.printStackTrace();
		}
	}
}
