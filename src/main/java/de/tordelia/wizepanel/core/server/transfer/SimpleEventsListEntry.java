/*
 * Carries one room event's fields as public attributes, of which only id is final. Null subject,
 * organizer or details become empty strings, while room and the dates are stored as given, so
 * toString throws NullPointerException when a date is null.
 */
package de.tordelia.wizepanel.core.server.transfer;

import java.util.Date;

public class SimpleEventsListEntry {
	public final String id;
	public String room;
	public String subject;
	public String organizer;
	public Date start;
	public Date end;
	public String details;
	public Date display_on;
	public boolean isSimpleEventsNonMain;
	
	public SimpleEventsListEntry(String id,
			String room,
			String subject,
			String organizer,
			Date start,
			Date end,
			String details,
			Date display_on,
			boolean isSimpleEventsNonMain) {
		this.id = id;
		this.room = room;
		this.subject = subject == null ? "" : subject;
		this.organizer = organizer == null ? "" : organizer;
		this.start = start;
		this.end = end;
		this.details = details == null ? "" : details;
		this.display_on = display_on;
		this.isSimpleEventsNonMain = isSimpleEventsNonMain;
	}
	
	@Override
	public String toString() {
		return "{"+id+", "+room+", "+subject+", "+organizer+","+start.toString()+", "+end.toString()+", "+details+", "+display_on.toString()+", "+isSimpleEventsNonMain+"}";
	}
}
