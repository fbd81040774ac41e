/*
 * Parses iCalendar data from a file or a string with ical4j in relaxed mode and wraps every VEVENT
 * in a CalendarEvent, in calendar order. Read and parse failures become WizePanelExceptions with
 * specific error codes, and a calendar without any VEVENT is rejected. Any event that throws (such
 * as a DELETE command) aborts construction of the whole file. The file's modification time is kept
 * only when the data came from a real file.
 */
package de.tordelia.wizepanel.eventmanager.ical;

import de.tordelia.wizepanel.core.UnicodeInputStream;
import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.eventmanager.cache.DeleteEventException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.util.CompatibilityHints;

public class CalendarFile {
	private final Calendar _cal;
	private final List<CalendarEvent> _events = new LinkedList<CalendarEvent>();
	/**
	 * Set only by the file constructor, and only after all events parsed; getLastModified relies
	 * on it.
	 */
	private boolean isRealFile = false;
	private long lastModified = 0;
	
	public CalendarFile(File f, Charset charset, boolean assign_if_not_existing) throws WizePanelExceptions, DeleteEventException, CalendarEventException {
		CalendarBuilder builder = new CalendarBuilder();
		
		try(FileInputStream ics = new FileInputStream(f);) {
			InputStream is;
			InputStreamReader isr;
			// Unicode charsets go through UnicodeInputStream, and the reader then uses the
			// encoding that stream reports. Any other charset is decoded directly.
			switch(charset.toString()) {
			case "UTF-8":
			case "UTF-16LE":
			case "UTF-16BE":
			case "UTF-32LE":
			case "UTF-32BE":
				is = new UnicodeInputStream(ics, charset.toString());
				String enc = ((UnicodeInputStream) is).getEncoding();
				isr = new InputStreamReader(is, enc);
				break;
				
			default:
				isr = new InputStreamReader(ics, charset);
			}
			// The relaxed-parsing hint is a static ical4j setting, so enabling it here affects
			// every builder in the JVM.
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING, true);
			_cal = builder.build(isr);
		} catch (FileNotFoundException ex) {
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_EM_FILENOTFOUND);
		} catch (SecurityException ex) {
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_EM_SECURITYEXCEPTION);
		} catch (IOException | ParserException ex) {
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_EM_INVALID_ICS, ex.getMessage());
		}
		// parse the vcalendar and create the events
		parse_cal(assign_if_not_existing);
		isRealFile = true;
		// Read after parsing, so a file whose events fail never records a timestamp.
		lastModified = f.lastModified();
	}
	
	public CalendarFile(String ics, boolean assign_if_not_existing) throws WizePanelExceptions, CalendarEventException, DeleteEventException {
		CalendarBuilder builder = new CalendarBuilder();
		
		try(StringReader isr = new StringReader(ics);) {
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING, true);
			_cal = builder.build(isr);
		} catch (Exception ex) {
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_EM_INVALID_ICS, ex.getMessage());
		}
		// parse the vcalendar and create the events
		parse_cal(assign_if_not_existing);
	}
	
	@SuppressWarnings("unchecked")
	private void parse_cal(boolean assign_if_not_existing) throws WizePanelExceptions, CalendarEventException, DeleteEventException {
		if(_cal.getComponents("VEVENT").size() == 0) {
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_EM_NO_VEVENT);
		}
		
		Iterator<VEvent> it = _cal.getComponents("VEVENT").iterator();
		while(it.hasNext()) {
			_events.add(new CalendarEvent(it.next(), assign_if_not_existing));
		}
		
	}
	
	/**
	 * Returns the internal list itself, so changes by callers affect this file.
	 */
	public List<CalendarEvent> getEvents() {
		return _events;
	}
	
	public int getEventCount() {
		return _events.size();
	}
	
	/**
	 * An out-of-range index yields null instead of an exception.
	 */
	public CalendarEvent getEvent(int i) {
		try {
			return _events.get(i);
		} catch(IndexOutOfBoundsException ex) {
			return null;
		}
	}
	
	public void print_debug() {
		if(_cal == null) {
			System.out.println("No calendar created.");
			return;
		}
		
		System.out.println("Calendar components:");
		
		for(Object c : _cal.getComponents()) {
			Component comp = (Component) c;
			System.out.println("  + " + comp.getName());
			
			if(comp.getName().equals("VTIMEZONE")) {
				continue;
			}
			
			if(comp.getName().equals("VEVENT")) {
				DtStart dtstart = (DtStart) comp.getProperty("DTSTART");
				if(dtstart == null) {
					System.out.println("    + DTSTART: none");
					continue;
				}
				System.out.println("    + DTSTART: " + dtstart.getDate() + ", "
						+ (dtstart.getTimeZone() == null ? "no time zone" : dtstart.getTimeZone().getDisplayName()));
			}
		}
	}
	
	public String getRawICSData() {
		return _cal.toString();
	}
	
	/**
	 * String-built calendars always report 0.
	 */
	public long getLastModified() {
		return isRealFile ? lastModified : 0;
	}
	
	/**
	 * Copying first keeps this correct when evs is this file's own list. Otherwise clear would
	 * empty it before addAll ran.
	 */
	public void set_events(List<CalendarEvent> evs) {
		List<CalendarEvent> copy = new LinkedList<CalendarEvent>(evs);
		_events.clear();
		_events.addAll(copy);
	}
}
