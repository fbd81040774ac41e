/*
 * Runs as a background thread that repeatedly reads event recurrences up to future_days ahead from
 * an EventCache. It groups them by "adapter#target" and passes them, together with per-target
 * content, to an EventProcessor. Other threads feed it through setAdapterEvents, addEvent,
 * removeByUID, setAdapterContent and removeAdapterStuff, and each of these calls wakeup so the
 * next pass starts without waiting out the sleep. Access to the event cache is synchronized on the
 * scheduler, while content lives in a ConcurrentHashMap. kill clears the running flag and then
 * interrupts, so the loop ends after its current pass.
 */
package de.tordelia.wizepanel.eventmanager;

import de.tordelia.wizepanel.core.Schadchen;
import de.tordelia.wizepanel.eventmanager.cache.CacheResult;
import de.tordelia.wizepanel.eventmanager.cache.EventCache;
import de.tordelia.wizepanel.eventmanager.content.CalendarContent;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;
import de.tordelia.wizepanel.jms.session.WpSession;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.sessions.ResourceBuilder;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fortuna.ical4j.model.DateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventScheduler extends Thread {
	private static final Logger m_logger = LogManager.getLogger(EventScheduler.class);
	private final EventCache _events = new EventCache ();
	/**
	 * Keys use the same "adapter#target" form that getNextEventsMapAsSources builds, so both maps
	 * passed to execute share keys.
	 */
	private final Map<String, CalendarContent> _content = new ConcurrentHashMap<String, CalendarContent>();					// adapter_name#target_name => CalendarContent
	private final EventProcessor many_faces;
	/**
	 * Read once at construction and used on every pass as the look-ahead window in days.
	 */
	private int future_days = WpUpiServerStaticFactory.getServerLocator().getInt(WpUpiServerLocator.WpUpiServerLocatorPropType.WP_SERVER_EM_FUTURE_DAYS);
	/**
	 * Volatile so that the write in kill, made from another thread, is seen by the loop.
	 */
	private volatile boolean running = true;
	
	public EventScheduler () {
		many_faces = new EventProcessor ();
		m_logger.info("future_days: {}", future_days);
	}

	@Override
	public void run() {
		while (running) {
			try {
				m_logger.debug("Running");
				Map<String, List<CacheResult>> nexts = getNextEventsMapAsSources(future_days);
				many_faces.execute(this, _content, nexts);

				try {
					// Sleeps getSystemLatency() seconds. An interrupt from wakeup ends the sleep
					// early, and the loop runs again. If wakeup arrives while a pass is running,
					// the interrupt flag stays set, so the next sleep returns at once and the
					// wakeup is not lost.
					Thread.sleep(Cfg.getSystemLatency()*1000);
				} catch (InterruptedException e) {}
			}
			catch (Throwable ex) {
				// Catching Throwable keeps the thread alive. A pass that throws skips the sleep,
				// so the next pass begins immediately.
				m_logger.fatal("RAGNAROK", ex);
			}
		}
	}
	
	public void send_session (WpSession wp_session) {
		m_logger.info("New session: {}", wp_session == null || wp_session.getEvent() == null ? null : wp_session.getEvent().getTargetStationName());		
		if (wp_session != null)
			ResourceBuilder.instance.add(wp_session);
	}
	
	public synchronized void setAdapterEvents (String adapter_name, List<CalendarEvent> calendarEvents) {
		m_logger.info("New adapter events: {} #{} events", adapter_name, calendarEvents == null ? "DEL" : calendarEvents.size ());
		// All events of this adapter are replaced; a null list only deletes them.
		_events.removeByAdapter (adapter_name);
		if (calendarEvents != null)
			for (CalendarEvent calendarEvent : calendarEvents) {
				_events.add(calendarEvent);
			}
		
		wakeup ();
	}
	
	public void setAdapterContent (String adapter_name, CalendarContent calendarContent) {
		// calendarContent must be non-null because target_name is read. Content with null data is
		// logged as "DEL" but is still stored under its key.
		m_logger.info("New target content: {} #{} placeholders", calendarContent.target_name, calendarContent.data == null ? "DEL" : calendarContent.data.size ());
		_content.put (adapter_name + "#" + calendarContent.target_name, calendarContent);
		
		wakeup ();
	}
	
	/**
	 * Iterator removal is supported on a ConcurrentHashMap key set.
	 */
	public synchronized void removeAdapterStuff (String adapter_name) {
		_events.removeByAdapter (adapter_name);
		Iterator<String> it = _content.keySet().iterator();
		while (it.hasNext ()) {
			String key = it.next();
			// Matches on the content's own adapter_name field, not on the key prefix.
			if (_content.get (key).adapter_name.equals (adapter_name))
				it.remove ();
		}
		
		wakeup ();
	}
	
	public synchronized void addEvent (CalendarEvent event) {
		_events.add (event);
		
		wakeup ();
	}
	
	private Map<String, List<CacheResult>> getNextEventsMapAsSources (int days) {
		Map<String, List<CacheResult>> sources = new HashMap<String, List<CacheResult>>();
		for (CacheResult next_event : getNextEvents(days)) {
			String source_name = next_event.getEvent().getAdapterName() + "#" + next_event.getEvent().getTargetName();
			// Each group is a LinkedList, which keeps the order returned by getRecurrences.
			if (sources.get (source_name) == null)
				sources.put (source_name, new LinkedList<CacheResult>());
			sources.get(source_name).add(next_event);
		}
		
		return sources;
	}
	
	public synchronized List<CacheResult> getNextEvents (int days) {
		// Builds midnight at the start of the day that lies days ahead. Example: called at 15:20
		// with days = 3, the limit becomes 00:00:00 three days later. Milliseconds are left at
		// their current value.
		Calendar next_date = Calendar.getInstance ();
		next_date.add(Calendar.DATE, days);
		next_date.set(Calendar.HOUR_OF_DAY, 0);
		next_date.set(Calendar.MINUTE, 0);
		next_date.set(Calendar.SECOND, 0);

		return _events.getRecurrences (new DateTime (next_date.getTime ()));
	}
	
	public synchronized void removeByUID(String uid) {
		m_logger.debug("Removing file from cache: {}", uid);
		_events.removeByUID(uid);
		wakeup();
	}
	
	public void clearHistory (UpiTargetItem target) {
		many_faces.clearHistory (target);
		wakeup ();
	}
	
	public Schadchen getSchadchen () {
		return many_faces.getSchadchen ();
	}
	
	public void wakeup () {
		try {
			// Interrupts this scheduler thread. Any exception is swallowed, so callers never fail
			// here.
			interrupt ();
		} catch (Exception ex) { /* Nur Epsilon-Fluktuation */ }
	}
	
	public void kill () {
		running = false;
		wakeup ();
	}
}
