/*
 * Carries one event's fields as public attributes. The id, the simple-events flag and the adapter
 * fields are fixed at construction, while the rest can be changed. Null subject or details become
 * empty strings, but other fields are kept as given, so toString throws NullPointerException if
 * any date is null.
 */
package de.tordelia.wizepanel.core.server.transfer;

import java.util.Date;

public class EventListEntry {
	public final String id;
	public final boolean is_simple_events;
	public final String adapter_name;
	public final String adapter_source;
	public String subject;
	public Date start;
	public Date end;
	public String details;
	public Date display_on;
	public boolean isSimpleEventsNonMain;
	
	public EventListEntry(String id,
			boolean is_simple_events,
			String adapter_name,
			String adapter_source,
			String subject,
			Date start,
			Date end,
			String details,
			Date display_on,
			boolean isSimpleEventsNonMain
	) {
		this.id = id;
		this.is_simple_events = is_simple_events;
		this.adapter_name = adapter_name;
		this.adapter_source = adapter_source;
		this.subject = subject == null ? "" : subject;
		this.start = start;
		this.end = end;
		this.details = details == null ? "" : details;
		this.display_on = display_on;
		this.isSimpleEventsNonMain = isSimpleEventsNonMain;
	}
	
	@Override
	public String toString() {
		return "{"+id+", "+is_simple_events+", "+adapter_name+", "+adapter_source+", "+subject+" ,"+start.toString()+", "+end.toString()+", "+details+", "+display_on.toString()+", "+isSimpleEventsNonMain+"}";
	}
}
