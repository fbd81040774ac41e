package de.tordelia.wizepanel.eventmanager.cache;

import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.license.LicenseManager;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.eventmanager.FileAdapterManager;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps events by UID plus a list of their display occurrences computed up to an end date; the
 * list is rebuilt once a requested time passes that date or after an event is added.
 */
public class EventCache {

	private final static Logger m_logger = LogManager.getLogger(EventCache.class);
	private final Map<String, CacheEvent> events = new ConcurrentHashMap<>();
	private final List<CacheResult> m_cache = new LinkedList<>();
	private DateTime m_cache_end_date = null;
	// 31 days
	private static final long m_cache_additional_millis = 2678400000L;
	
	private boolean need_cleanup = false;
	
	public EventCache() {
	}
	
	/**
	 * The result is a subList view backed by the cache list; it should not be used after the cache
	 * is rebuilt or entries are removed.
	 */
	public List<CacheResult> getRecurrences(DateTime time) {

		// check expiration time
		if (this.m_cache_end_date == null || time.after(this.m_cache_end_date)) {
			// recalc
			// from history duration time
			DateTime from = new DateTime();
			// The rebuilt cache covers now minus the history duration up to the requested time
			// plus 31 days.
			from.setTime(from.getTime() - Long.valueOf(WpSystemLocator.getLocator().getEventHistoryDuration()));
			// create new cache
			this.update_cache(from, time);
		} else if (this.need_cleanup) {
			this.cleanup();
			this.need_cleanup = false;
		}
		
		
		// calc history border
		DateTime history_start = new DateTime();
		history_start.setTime(history_start.getTime() - Long.valueOf(WpSystemLocator.getLocator().getEventHistoryDuration()));
		
		// search first element
		int s = this.m_cache.size();
		int e = this.m_cache.size();
		// The list is sorted by display end, so the first entry ending after the history border
		// starts the result; entries before it are old and mark a cleanup for the next call.
		for (int i = 0; i < this.m_cache.size(); i++) {
			if (this.m_cache.get(i).getDisplayTo().after(history_start)) {
				s = i;
				break;
			} else {
				// have old events, trigger cleanup
				this.need_cleanup = true;
			}
		}

		// search range
		for (int i = s; i < this.m_cache.size(); i++) {
			// The result ends at the first entry whose display start is after the requested time.
			if (this.m_cache.get(i).getDisplayOn().after(time)) {
				e = i;
				break;
			}
		}
		
		// return range
		return this.m_cache.subList(s, e);
	}
	
	private void update_cache(DateTime from, DateTime to) {
		
		this.m_cache.clear();
		// set new expiration time
		this.m_cache_end_date = new DateTime(to.getTime() + m_cache_additional_millis);
		EventCache.m_logger.info("Updating cache to " + WpTimeUtils.date2str(this.m_cache_end_date));
		
		// store removable events
		List<String> to_delete = new LinkedList<>();
		
		// iterate uids
		for (String uid : this.events.keySet()) {
			
			// get cache object
			CacheEvent cevent = this.events.get(uid);
			
			// check event expired
			if (cevent.getCalendarEvent().isExpired()) {
				// Expired events are removed only after the loop, because removal also edits the
				// cache list.
				to_delete.add(uid);
				continue;
			}

			// iterate event times
			List<Period> ecal = cevent.getRecurrences(from, this.m_cache_end_date);
			if (ecal != null) {
				for (Period p : ecal) {
					// change period with "show begin" and "close dialog"
					Period p1 = cevent.getDisplayPeriod(p);
					
					// check range
					if (p1.getEnd().before(from)) {
						// Occurrences whose display period ended before the history border are
						// skipped.
						continue;
					}
					
					// get adapter for range check
					AbstractAdapterConfiguration ad = FileAdapterManager.getManager().getAdapterByName(LicenseManager.getManager(), cevent.getCalendarEvent().getAdapterName());
					// Occurrences of events whose adapter is no longer known are dropped.
					if (ad == null) {
						continue;
					}
					
					// check adapter range
					boolean for_range = false;
					// An adapter without a range date accepts every occurrence; otherwise the
					// display start must lie before that date.
					if (ad.range().getRangeDate() == null) {
						// no range defined
						for_range = true;
					} else if (p1.getStart().before(ad.range().getRangeDate())) {
						// in range
						for_range = true;
					}
					
					// if included in range, add
					if (for_range) {
						this.m_cache.add(new CacheResult(cevent.getCalendarEvent(), p1, p));
					}
				}
			}
		}

		// cleanup expired
		for (String uid : to_delete) {
			this.removeByUID(uid);
		}

		// sorting of time
		Collections.sort(this.m_cache, new Comparator<CacheResult>() {
			@Override
			public int compare(CacheResult ob1, CacheResult ob2) {
				if (ob1.getDisplayTo().after(ob2.getDisplayTo())) {
					return 1;
				} else if (ob1.getDisplayTo().before(ob2.getDisplayTo())) {
					return -1;
				} else {
					return 0;
				}
			}
		});
		
		// print cache
		EventCache.m_logger.debug("CACHE.begin");
		for (CacheResult r : this.m_cache) {
			EventCache.m_logger.debug("CACHE: " + r.toString());
		}
		EventCache.m_logger.debug("CACHE.end");
	}
	
	public void add(CalendarEvent vevent) {
		// add event
		CacheEvent cev = new CacheEvent(vevent);
		// A repeated UID replaces the earlier event; clearing the end date forces a rebuild on the
		// next query.
		this.events.put(vevent.getUID(), cev);
		// reset cache
		this.m_cache_end_date = null;
	}
	
	public void removeByUID(String uid) {
		// delete masterevent
		this.events.remove(uid);
		
		// update cache
		Iterator<CacheResult> iter = this.m_cache.iterator();
		while (iter.hasNext()) {
			if (iter.next().getEvent().getUID().equals(uid)) {
				iter.remove();
			}
		}
	}
	
	public void removeByAdapter(String adapter_name) {
		
		// update cache
		Iterator<CacheResult> iter = this.m_cache.iterator();
		while (iter.hasNext()) {
			// get event
			CacheResult tmp = iter.next();
			// check adapter name
			if (tmp.getEvent().getAdapterName().equals(adapter_name)) {
				// delete it from cache
				iter.remove();
				// delete event from cache
				this.events.remove(tmp.getEvent().getUID());
			}
		}
		
		// delete remaining events of the adapter
		this.events.values().removeIf(ev -> adapter_name.equals(ev.getCalendarEvent().getAdapterName()));
		
	}
	
	public CacheEvent getEventByUID(String uid, String floor) {
		return this.events.get(uid);
	}
	
	/**
	 * Removes events that are expired and whose cache entries ended before the history border; old
	 * entries of events that are not expired stay in the list.
	 */
	private void cleanup() {
		// store removable events
		List<String> to_delete = new LinkedList<>();
		
		// history date calc
		Date history_end = new Date();
		history_end.setTime(history_end.getTime() - Long.valueOf(WpSystemLocator.getLocator().getEventHistoryDuration()));
		
		// search first element
		for (int i = 0; i < this.m_cache.size(); i++) {
			// The scan stops at the first entry ending after the border, relying on the sort by
			// display end.
			if (this.m_cache.get(i).getDisplayTo().before(history_end)) {
				// remove expired
				if (this.m_cache.get(i).getEvent().isExpired()) {
					to_delete.add(this.m_cache.get(i).getEvent().getUID());
				}
			} else {
				// no further events are old
				break;
			}
		}	

		// cleanup expired
		for (String uid : to_delete) {
			this.removeByUID(uid);
		}
	}
}
