/*
 * Downloads an iCalendar file from the adapter's server and keeps events that are not cancelled
 * and, when a range is set, start before the range date. Each kept event is published under up to
 * three kinds of target: "EVENTS", a target named like the whole location, and each listed target
 * found by splitting the location on the format's separator. A hash over the UIDs and
 * last-modified times of the produced events is compared with the previous run's hash, and the
 * list is handed to setAdapterEvents only when that hash changed. Download, parse and processing
 * failures become adapter errors.
 */
package de.tordelia.wizepanel.eventmanager.adapters.googlecal;

import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.GoogleCalendarAdapter;
import de.tordelia.wizepanel.core.adapters.types.GoogleCalendarAdapterFormat;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;
import de.tordelia.wizepanel.eventmanager.ical.CalendarFile;

import edu.emory.mathcs.backport.java.util.Collections;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.logging.log4j.Logger;

public class GoogleCalendarTask extends AdapterJob
{
	private final GoogleCalendarAdapter adapter;
	private final GoogleCalendarAdapterFormat m_fmt;
	private final Set<String> rooms;
	/**
	 * Starts at 0; a HashCodeBuilder with nothing appended yields its nonzero initial value, so
	 * even an empty first result differs and is published.
	 */
	private int last_dir_checksum;


	public GoogleCalendarTask(Logger _logger, AbstractAdapterConfiguration cfg_, EventScheduler _parent) {
		super(_logger, cfg_, _parent);

		this.last_dir_checksum = 0;
		this.rooms = new HashSet<String>();
		adapter = (GoogleCalendarAdapter) cfg_;
		rooms.addAll(adapter.targets());
		this.m_fmt = adapter.getFormat();
	}


	@Override
	public void singleRun() throws Throwable
	{
		// The default Authenticator is process-wide and is replaced on every run. It returns proxy
		// credentials only when the requesting host equals the protocol's proxyHost (falling back
		// to http.proxyHost) and the port matches; in every other case it returns null.
		Authenticator.setDefault(new Authenticator() {
		    protected PasswordAuthentication getPasswordAuthentication() {
		        if (getRequestorType() == RequestorType.PROXY) {
		            String prot = getRequestingProtocol().toLowerCase();
		            String host = System.getProperty(prot + ".proxyHost", System.getProperty("http.proxyHost"));
		            String port = System.getProperty(prot + ".proxyPort", System.getProperty("http.proxyPort"));
		            String user = System.getProperty(prot + ".proxyUser");
		            String password = System.getProperty(prot + ".proxyPassword");

		            if (getRequestingHost().equalsIgnoreCase(host)) {
		                if (port != null && user != null && password != null && Integer.parseInt(port) == getRequestingPort()) {
		                    return new PasswordAuthentication(user, password.toCharArray());
		                }
		            }
		        }

		        return null;
		    }
		});


			try {
				String file_ = WpFileUtils.downloadFile(adapter.server(), Charset.forName(adapter.getEncoding()));
				CalendarFile cal = new CalendarFile(file_, false);
			final Date range = adapter.range().getRangeDate();

			final List<CalendarEvent> ical_events = new LinkedList<CalendarEvent>();

			// HashCodeBuilder depends on append order, so sorting the input by UID makes the
			// checksum independent of the order of events in the file.
			Collections.sort(cal.getEvents(), new Comparator<CalendarEvent>() {

					@Override
					public int compare(CalendarEvent t, CalendarEvent t1)
					{
						return t.getUID().compareTo(t1.getUID());
					}
				});

			// This flag selects events for publishing: every non-cancelled event when there is no
			// range, otherwise only those starting before the range date. It is reset at the end of
			// each selected event.
			boolean selected = false;
			final HashCodeBuilder checksumCalc = new HashCodeBuilder();
			for (CalendarEvent event : cal.getEvents()) {

			// skip cancelled events
				if (event.status_cancel())
					continue;
				if (event.req_attendee_cancelled())
					continue;

				// Once set, the flag stays true until reset at the end of this event's block.
				if (range == null)
					selected = true;
				else if (event.startsBefore(range))
					selected = true;

				if (selected) {
					if (rooms.contains("EVENTS"))
					{
						event.setAdapterName(adapter.getName());
						event.setTargetName("EVENTS");
						// Prefixing the adapter name puts the adapter into the UID of every event
						// it publishes.
						event.setUID(adapter.getName()+event.getUID());
						// no event -specific configuration, take the adapter default if present
						if (adapter.defaultAlarm() != 0)
							event.setReminderTime(adapter.defaultAlarm()*60);
						ical_events.add(event);
						checksumCalc.append(event.getUID()).append(event.getLastModified().getTime());
					}

					// maybe we have a target thats named just like the location we just got
					// thus reuse it !
					if (rooms.contains(event.getLocation())) {
						// A copy is used here so the location target gets its own UID and target
						// name.
						CalendarEvent copy = new CalendarEvent(event);
						copy.setUID(adapter.getName()+event.getUID());
						copy.setAdapterName(adapter.getName());
						copy.setTargetName(event.getLocation());
						if (adapter.defaultAlarm() != 0)
							copy.setReminderTime(adapter.defaultAlarm()*60);
						ical_events.add(copy);
						checksumCalc.append(copy.getUID()).append(copy.getLastModified().getTime());
					}

					if (m_fmt.getLocationSeparatorEscaped() != null &&
						!m_fmt.getLocationSeparatorEscaped().isEmpty() &&
						event.getLocation() != null)
					{
						// String.split treats the separator as a regular expression. With
						// separator "," and location "Room A,Room B", each listed name becomes a
						// copy whose UID is adapter name + room + UID, so per-room copies never
						// share a UID.
						String[] locs = event.getLocation().split(m_fmt.getLocationSeparatorEscaped());
						if (locs.length > 0)
						{
							// convert location to target "rooms"
							for (String current_room : locs) {
								// create a copy of the calendar event and modify the location
								if (!current_room.isEmpty() && !"EVENTS".equals(current_room) && rooms.contains(current_room))
								{
									CalendarEvent copy = new CalendarEvent(event);
									copy.setLocation(current_room);
									copy.setUID(adapter.getName()+current_room+copy.getUID());
									copy.setAdapterName(adapter.getName());
									copy.setTargetName(current_room);
									// no event -specific configuration, take the adapter default if present
									if (adapter.defaultAlarm() != 0)
										copy.setReminderTime(adapter.defaultAlarm()*60);
									ical_events.add(copy);
									checksumCalc.append(copy.getUID()).append(copy.getLastModified().getTime());
								}
							}
						}
					}

					selected = false;
				}
			}

			// Sorting the output by UID gives the published list a fixed order.
			Collections.sort(ical_events, new Comparator<CalendarEvent>() {

				@Override
				public int compare(CalendarEvent t, CalendarEvent t1) {
					return t.getUID().compareTo(t1.getUID());
				}
			});

			// An unchanged hash means the same UIDs and modification times as the last run, so
			// publishing is skipped.
			if (checksumCalc.toHashCode() == last_dir_checksum)
				return;

			last_dir_checksum = checksumCalc.toHashCode();

			// save them
			setAdapterEvents(ical_events);
			} catch (Exception ex) {
				// Only the exception message is recorded; the task itself does not rethrow.
				this.addAdapterError(ex.getMessage());
			}

	}
}
