/*
 * Builds one CalendarEvent from ICS text and returns null unless exactly one VEVENT exists. On any
 * failure it returns null and records a warning, as an adapter warning when the source is an
 * adapter configuration and otherwise under source.toString().
 */
package de.tordelia.wizepanel.eventmanager.ical;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.server.Warnings;

import java.io.ByteArrayInputStream;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

public class CalendarUtils {
	
	public static CalendarEvent create_event(String ics, Object source) {
		try {
			CalendarBuilder builder = new CalendarBuilder();
			Calendar c;
			// The text is encoded as UTF-8 bytes before parsing.
			try (ByteArrayInputStream is = new ByteArrayInputStream(ics.getBytes("UTF-8"));) {
				c = builder.build(is);
			}
			if(c.getComponents("VEVENT").size() != 1) {
				return null;
			}
			
			VEvent v_ev = (VEvent)c.getComponents("VEVENT").get(0);
			// Passing true requires an X-WIZEPANEL property; without it the exception is caught
			// below and null is returned.
			return new CalendarEvent(v_ev, true);
			
		} catch(Exception ex) {
			if(source instanceof AbstractAdapterConfiguration)
				Warnings.getInstance().addAdapterWarning((AbstractAdapterConfiguration) source, ex.getMessage());
			else
				Warnings.getInstance().addWarning(source.toString(), ex.getMessage());
		}
		return null;
	}
	
}
