/*
 * Polls the simple-events server and turns its event strings into calendar events for this
 * adapter's targets. The constructor picks the history window: the largest historyDuration among
 * groups that list this adapter, or the system-wide value when none is above "0". It stops the job
 * at once if the adapter has no targets. Each singleRun reads the events only when the server's
 * hash differs from the last one seen. It drops events that ended before now minus that window and
 * deletes them from the server, then hands the resulting list, including subroom and overview
 * copies, to setAdapterEvents.
 */
package de.tordelia.wizepanel.eventmanager.adapters.convergence;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.TordeliaSimpleEventsAdapter;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;
import de.tordelia.wizepanel.eventmanager.ical.CalendarUtils;
import de.tordelia.wizepanel.simple_events.SimpleEventsServer;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class ConvergenceTask extends AdapterJob {

    private final TordeliaSimpleEventsAdapter adapter;
    /**
     * Holds milliseconds as a string and is compared and subtracted through Long.valueOf, so a
     * non-numeric group value throws NumberFormatException in the constructor.
     */
    private String historyDuration = "0";
    EventScheduler scheduler;
    /**
     * Hash of the event set last processed; it is passed back to the server so an unchanged set
     * can be recognised, and it starts at 0.
     */
    private long last_hashcode = 0;

    public ConvergenceTask(Logger logger, AbstractAdapterConfiguration cfg, EventScheduler scheduler) {
        super(logger, cfg, scheduler);
        this.scheduler = scheduler;
        this.adapter = (TordeliaSimpleEventsAdapter) cfg;

        for(GroupData group : GroupManager.getManager().getGroups()) {
            if(group.adapters.contains(cfg.getName()) && Long.valueOf(group.historyDuration) > Long.valueOf(historyDuration)) {
                historyDuration = group.historyDuration;
            }
        }

        if(historyDuration.equals("0")) {
            historyDuration = WpSystemLocator.getLocator().getEventHistoryDuration();
        }

        if (adapter.targets() == null || adapter.targets().size() == 0) {
            stop();
        }

    }

    @Override
    public void singleRun() {

        List<String> events = new LinkedList<>();
        long new_hashcode = SimpleEventsServer.getServer().getEvents(last_hashcode, events);
        if (new_hashcode == last_hashcode) {
            return;
        }
        // The hash is stored before the events are parsed, so the next run skips this same set
        // even if parsing yields no events.
        last_hashcode = new_hashcode;

        Calendar historyCal = Calendar.getInstance();
        historyCal.setTimeInMillis(historyCal.getTimeInMillis() - Long.valueOf(historyDuration));

        List<CalendarEvent> adapterEvents = new LinkedList<>();

        for (String event_str : events) {
            CalendarEvent e = CalendarUtils.create_event(event_str, this);
            if (e != null) {
                // Prefixing the adapter name keeps UIDs distinct across adapters. For example,
                // adapter "A" and event UID "42" give "A42", and a copy for subroom "R1a" becomes
                // "A42R1a".
                String uid = this.adapter.getName() + e.getUID();
                e.setUID(uid);

                if(e.isExpired(historyCal.getTime()))
                {
                    SimpleEventsServer.getServer().delEvent(uid);
                    continue;
                }

                e.setAdapterName(adapter.getName());

                if (!e.getPlaceholders().containsKey("SE_TARGET")) {
                    e.getPlaceholders().put("SE_TARGET", e.getTargetName());
                }

                // The main event is kept only if its own target is one of this adapter's targets.
                // The copies below are checked on their own, so a subroom or overview copy can be
                // added even when the main target is not.
                if (adapter.targets().contains(e.getTargetName())) {
                    adapterEvents.add(e);
                }

                if (!adapter.onlyMainTargets()) {
                    for (String sub : SimpleEventsServer.getServer().getAllSubrooms(e.getTargetName())) {
                        if (adapter.targets().contains(sub)) {
                            CalendarEvent e2 = new CalendarEvent(e);
                            e2.setTargetName(sub);
                            e2.setUID(uid + sub);
                            e2.setIsSimpleEventsNonMain();
                            adapterEvents.add(e2);
                        }
                    }

                }

                if (adapter.targets().contains("_Overview")) {
                    CalendarEvent e2 = new CalendarEvent(e);
                    e2.setTargetName("_Overview");
                    e2.setUID(uid + "_Overview");
                    e2.setIsSimpleEventsNonMain();
                    adapterEvents.add(e2);
                }

            }
        }

        setAdapterEvents(adapterEvents);

    }
}
