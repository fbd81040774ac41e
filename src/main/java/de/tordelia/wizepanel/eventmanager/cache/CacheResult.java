/*
 * Bundles a CalendarEvent with the period of one occurrence and the period during which it is
 * shown, and exposes the display bounds plus a one-line text form that EventCache writes to its
 * debug log.
 */
package de.tordelia.wizepanel.eventmanager.cache;

import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;

/**
 * Pairs one occurrence with its widened display period.
 */
public class CacheResult implements Comparable<CacheResult> {
	private final Period display_time;
	private final Period event_time;
	private final CalendarEvent event;
	
	/**
	 * The display period comes before the event period here; swapping the arguments would silently
	 * exchange what getDisplayOn and getEventTime report.
	 */
	public CacheResult(CalendarEvent e, Period display_period, Period event_period) {
		this.event = e;
		this.event_time = event_period;
		this.display_time = display_period;
	}

	public Period getEventTime() {
		return this.event_time;
	}
	
	public CalendarEvent getEvent() {
		return this.event;
	}
	
	/**
	 * Display bounds are read straight from the stored period; getDisplayTo returns its end.
	 */
	public DateTime getDisplayOn() {
		return this.display_time.getStart();
	}
	
	public DateTime getDisplayTo() {
		return this.display_time.getEnd();
	}

	/**
	 * Orders by display start only; equal starts compare as 0. EventCache sorts its list by
	 * display end instead.
	 */
	@Override
	public int compareTo(CacheResult other) {
		if (this.display_time.getStart().after(other.display_time.getStart())) {
			return 1;
		}
		if (this.display_time.getStart().before(other.display_time.getStart())) {
			return -1;
		}
		return 0;
	}
	
	@Override
	public String toString() {
		// Produces display start - end | event start - end | summary [adapter#target].
		return WpTimeUtils.date2str(this.display_time.getStart()) + " - " + WpTimeUtils.date2str(this.display_time.getEnd()) + " | " + WpTimeUtils.date2str(this.event_time.getStart()) + " - " + WpTimeUtils.date2str(this.event_time.getEnd()) + " | " + this.event.getSummary() + " [" + this.event.getAdapterName() + "#" + this.event.getTargetName() + "]";
	}
}
