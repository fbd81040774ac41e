/*
 * Sorts entries by where they stand against a moment fixed at construction: expired first, then
 * current, then future, and by start time within each group.
 */
package de.tordelia.wizepanel.gui.cal;

import de.tordelia.wizepanel.core.server.transfer.EventListEntry;

import java.util.Comparator;
import java.util.Date;

public class EventListEntryComparator implements Comparator<EventListEntry> {
	Date now = null;
	enum EventState { Expired, Current, Future};
	
	/**
	 * These fields are shared between calls. Each `compare` reassigns both before reading them.
	 */
	EventState firstState = EventState.Future;
	EventState secondState = EventState.Future;
	
	EventListEntryComparator() {
		super();
		this.now = new Date();
	}

	
	public int compare(EventListEntry first, EventListEntry second) {
		// Only strict comparisons are used, so an entry starting or ending exactly at `now` falls
		// through to Future. Example: a start before `now` and an end equal to `now` make it
		// Future.
		if (first.start.before(this.now) && first.end.before(this.now)) {
			firstState = EventState.Expired;
		} else if (first.start.before(this.now) && first.end.after(this.now)) {
			firstState = EventState.Current;
		} else {
			firstState = EventState.Future;
		}
		
		if (second.start.before(this.now) && second.end.before(this.now)) {
			secondState = EventState.Expired;
		} else if (second.start.before(this.now) && second.end.after(this.now)) {
			secondState = EventState.Current;
		} else {
			secondState = EventState.Future;
		}

		// Within one group, entries are ordered by start, and equal starts compare as 0.
		if (firstState == secondState) {
			if (first.start.before(second.start)) {
				return -1;
			} else if (first.start.after(second.start)) {
				return 1;
			} else {
				return 0;
			}
		}
		
		// expired entries first, then current ones, then future ones
		if (firstState == EventState.Expired) return -1;
		else if (firstState == EventState.Current) {
			if (secondState == EventState.Expired) return 1;
			else return -1;
		} else return 1;

	}

}
