/*
 * Wraps a CalendarEvent for the event cache. It expands the event's occurrences within a window.
 * Each occurrence is then widened backwards by a shift, the sum of wake-up time, reminder time and
 * system latency in seconds, so that display begins earlier while the end stays fixed.
 */
package de.tordelia.wizepanel.eventmanager.cache;

import de.tordelia.wizepanel.eventmanager.Cfg;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;

import java.util.Calendar;
import java.util.List;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Period;

public final class CacheEvent {
	private final CalendarEvent _event; 
	
	public CacheEvent(CalendarEvent ev) {
		this._event = ev;
	}

	public List<Period> getRecurrences(DateTime start, DateTime end) {
		return this._event.get(start, end);
	}
	
	public CalendarEvent getCalendarEvent() {
		return this._event;
	}
	
	/**
	 * Example: with a 300 s shift, a 10:00 occurrence lasting 1 h becomes 09:55 lasting 1 h 5 min,
	 * still ending at 11:00.
	 */
	public Period getDisplayPeriod(Period t) {
		return new Period(this.minusSeconds(t.getStart(), this.getEventShift()), t.getDuration().add(new Dur(0, 0, 0, this.getEventShift())));
	}
	
	private DateTime minusSeconds(DateTime t, int s) {
		Calendar c = Calendar.getInstance();
		c.setTime(t);
		c.add(Calendar.SECOND, -s);
		return new DateTime(c.getTime());
	}
	
	private int getEventShift() {
		return (this._event.getWakeUpTime() + this._event.getReminderTime() + Cfg.getSystemLatency());
	}
}
