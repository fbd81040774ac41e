/*
 * Periodically reads events from the configured Exchange folders and publishes them as adapter
 * events. The constructor finds the history window from the groups using this adapter, creates the
 * ExchangeService, and stops the job when no folders are configured. Each singleRun fetches events
 * between now minus the history window and the configured range date. It then compares a sum of id
 * and change-key hashes with the previous run, and converts events through create_event only when
 * that sum changed or is zero. The last successful list of each folder is kept, so a failing
 * folder still contributes its earlier events.
 */
package de.tordelia.wizepanel.eventmanager.adapters.ms_ews;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.ExchangeEWSAdapter;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.ics.XWizePanel;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types.EWSCalendarEvent;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types.EWSUTCTime;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;

import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.logging.log4j.Logger;

/**
 * 
 * This task runs regularly, reads the events of the configured M$ Exchange
 * calendars and passes them on as adapter events.
 * 
 */
public class MSEWSTask extends AdapterJob {

    private final ExchangeService m_ews;
    private final List<String>    m_folders;

    private final ExchangeEWSAdapter m_cfg;

    /**
     * Milliseconds as a decimal string, subtracted from the current time in singleRun;
     * Long.valueOf throws if it is not numeric.
     */
    private String historyDuration;
    
    private EWSUTCTime from;
    private EWSUTCTime to;

    /**
     * Sum of id and change-key hashes from the last published run. A zero value forces the next
     * run to republish.
     */
    private int last_run_hashcode = 0;

    /**
     * Last successfully fetched list for each folder name, used as the fallback when a fetch
     * throws.
     */
    private final Map<String, List<EWSCalendarEvent>> last_folder_events = new HashMap<String, List<EWSCalendarEvent>>();

    public MSEWSTask(Logger l, AbstractAdapterConfiguration ad, EventScheduler sched) {
        super(l, ad, sched);

        m_cfg = (ExchangeEWSAdapter) ad;
        
        // Takes the largest history duration among the groups that list this adapter. For example,
        // groups with "3600000" and "86400000" give "86400000". If none apply or all are "0", the
        // system-wide default is used.
        historyDuration = "0";
        for (GroupData g : GroupManager.getManager().getGroups()) {
            if (g.adapters.contains(ad.getName())) {
                if (Long.valueOf(g.historyDuration) > Long.valueOf(historyDuration)) {
                    historyDuration = g.historyDuration;
                }
            }
        }
        if (historyDuration.equals("0")) {
            historyDuration = WpSystemLocator.getLocator().getEventHistoryDuration();    
        }
        
        m_folders = ad.targets();
        // The service is only created when at least one folder is configured; otherwise m_ews
        // stays null and stop() is called, so singleRun is not expected to use it.
        if (m_folders != null && m_folders.size() != 0) {
            this.m_ews = new ExchangeService(m_cfg.server(), m_cfg.user(), m_cfg.password());
            l.info("Installing new Exchange Web Services interface: " + this.m_ews.getDomain() + " for folders: " + m_folders + " [private: " + ((ExchangeEWSAdapter)ad).privateEventSummary() + "]");
        }
        else {
            this.m_ews = null;
        }

        if (m_ews == null) {
            stop();
        }
    }

    /**
     * Synchronized so overlapping runs cannot interleave their updates to from, to,
     * last_folder_events and last_run_hashcode.
     */
    @Override
    synchronized public void singleRun() {
        Calendar start_cal = Calendar.getInstance();
        // Example: with a history of 86400000 ms, the window starts exactly one day before now.
        start_cal.setTimeInMillis(start_cal.getTimeInMillis() - Long.valueOf(historyDuration));
        this.from = new EWSUTCTime(start_cal);
        
        Calendar end_cal = Calendar.getInstance();
        end_cal.setTime(m_cfg.range().getRangeDate());
        this.to = new EWSUTCTime(end_cal);
        
        logger.info("GetEvents: " + from.toString() + " - " + to.toString());

        Map<String, List<EWSCalendarEvent>> new_events = new HashMap<String, List<EWSCalendarEvent>>();
        int new_hashcode = 0;
        for (String f : m_folders) {
            List<EWSCalendarEvent> events = null;
            try {
                events = m_ews.get_events(f, from, to);
                logger.info("Folder[" + f + "]: received events: #" + events.size());
            }
            catch (Exception e) {
                this.addAdapterError(MessageFormat.format("Mailbox[{0}]: {1}", f, e.getMessage()));
                // A folder that fails to load keeps the events of its last successful read.
                events = last_folder_events.get(f);
                if (events == null) {
                    continue;
                }
            }
            // Storing the list even when it came from the fallback keeps it available for later
            // failures.
            last_folder_events.put(f, events);

            if (events.size() == 0) {
                continue;
            }
            
            // The hash is a sum, so it ignores order and does not change when events only move
            // between folders. Empty folders are skipped and add nothing.
            for (EWSCalendarEvent ev : events) {
                new_hashcode += ev.getId().hashCode() + ev.getChangeKey().hashCode();
            }
            
            new_events.put(f, events);
        }
        
        // Republishing happens on the first run, whenever the hash differs, and whenever the sum
        // is zero. For example, when every folder is empty the run publishes an empty list each
        // time.
        if (last_run_hashcode == 0 || last_run_hashcode != new_hashcode) {
            // UPDATE!
            List<CalendarEvent> ievents = new LinkedList<CalendarEvent>();
            for (String f : new_events.keySet()) {
                for (EWSCalendarEvent ev : new_events.get(f)) {
                    CalendarEvent e = create_event(ev, f);
                    // Setting new_hashcode to zero after a failed conversion makes the next run
                    // convert and publish again, even if nothing changed on the server.
                    if (e == null) {
                        new_hashcode = 0;
                        continue;
                    }
                    else {
                        ievents.add(e);
                    }
                }
            }
            
            this.setAdapterEvents(ievents);
            last_run_hashcode = new_hashcode;
        }
    }

    /**
     * Turns one EWS event into a VEvent with UTC start and end times, a Uid taken from the EWS id,
     * an HTML-stripped description, and an X property naming the target folder and adapter. It
     * adds an alarm, organizer and PRIVATE class when they apply. A failure to construct the
     * CalendarEvent is recorded as an adapter error and yields null.
     */
    private CalendarEvent create_event(EWSCalendarEvent ev, String folder) {
        net.fortuna.ical4j.model.DateTime dt_start = new net.fortuna.ical4j.model.DateTime(ev.getStart());
        dt_start.setUtc(true);
        net.fortuna.ical4j.model.DateTime dt_end = new net.fortuna.ical4j.model.DateTime(ev.getEnd());
        dt_end.setUtc(true);
        // Private handling requires both a non-empty configured private summary and a private
        // event; with an empty summary, private events are published like normal ones.
        boolean privateEvent = m_cfg.privateEventSummary() != null && !m_cfg.privateEventSummary().isEmpty() && ev.isPrivate();

        logger.info("Creating new event at: " + WpTimeUtils.date2str(ev.getStart()) + " | private: " + privateEvent + "|" + ev.isPrivate());
        
        // Config item for getting create summary text for
        XWizePanel wpi = new XWizePanel();
        wpi.add(XWizePanel.WPDataItem.TargetStationPath, folder);
        wpi.add(XWizePanel.WPDataItem.AdapterCfg, m_cfg.getName());
        if (privateEvent) {
            wpi.add(XWizePanel.WPDataItem.PrivateEventSummary, m_cfg.privateEventSummary());
        }
        
        VAlarm valarm = null;
        
        // A reminder of 15 minutes becomes a display alarm with trigger "-PT15M", meaning 15
        // minutes before the start. Zero or negative reminders add no alarm.
        if (!m_cfg.ignoreAlarm() && ev.getReminderMinutesBeforeStart() > 0) {
            valarm = new VAlarm();
            valarm.getProperties().add(Action.DISPLAY);
            valarm.getProperties().add(new Trigger(new Dur("-PT" + ev.getReminderMinutesBeforeStart() + "M")));
            valarm.getProperties().add(new Description("Alarma!"));
        }

        Organizer organizer = null;
        if (ev.getOrganizerMail() != null) {
            try {
                // An organizer address that does not form a valid MAILTO URI drops the organizer,
                // but the event itself is still created.
                organizer = new Organizer("MAILTO:" + ev.getOrganizerMail());

                if (ev.getOrganizerName() != null) {
                    organizer.getParameters().add(new Cn(ev.getOrganizerName()));
                }
            }
            catch (URISyntaxException e) {
                organizer = null;
            }

        }

        VEvent event = new VEvent(dt_start, dt_end, ev.getSubject());

        event.getProperties().add(new Uid(ev.getId()));
        event.getProperties().add(new Location(ev.getLocation()));
        event.getProperties().add(new Description(PrettyPrinter.stripHTML(ev.getBody())));

        event.getProperties().add(new XProperty(wpi.getICSName(), wpi.getICSValue()));

        if (valarm != null) {
            event.getAlarms().add(valarm);
        }
        if (organizer != null) {
            event.getProperties().add(organizer);
        }
        if (privateEvent) {
            event.getProperties().add(Clazz.PRIVATE);
        }
        
        try {
            return new CalendarEvent(event, true);
        }
        catch (Exception e) {
            this.addAdapterError(e.getMessage());
            return null;
        }
    }
}
