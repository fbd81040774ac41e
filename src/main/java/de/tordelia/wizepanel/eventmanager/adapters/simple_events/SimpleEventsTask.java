/*
 * Feeds calendar events from the simple events server into the event scheduler for one adapter.
 * The constructor fixes a history window, taking the largest one among groups that list this
 * adapter, and calls stop() when the adapter has no targets. Each singleRun() asks the server for
 * its events and returns early when the returned hash is unchanged. Otherwise it parses the event
 * strings and gives each a UID prefixed with the adapter name. Events older than the window are
 * deleted from the server, and the rest, with copies for the "_Overview" target and for subrooms,
 * are passed to setAdapterEvents.
 */
package de.tordelia.wizepanel.eventmanager.adapters.simple_events;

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

public class SimpleEventsTask extends AdapterJob {

  private final TordeliaSimpleEventsAdapter adapter;
  private       String                   historyDuration;
  /**
   * Hash returned by the last server call; 0 before the first run.
   */
  private long last_hashcode = 0;

  public SimpleEventsTask(Logger logger, AbstractAdapterConfiguration cfg, EventScheduler scheduler) {
    super(logger, cfg, scheduler);
    this.adapter = (TordeliaSimpleEventsAdapter) cfg;

    historyDuration = "0";
    for (GroupData g : GroupManager.getManager().getGroups()) {
      // Compared as numbers, so groups with "3600000" and "600" give "3600000"; a non-numeric
      // value throws NumberFormatException here.
      if (g.adapters.contains(cfg.getName()) && Long.valueOf(g.historyDuration) > Long.valueOf(historyDuration)) {
        historyDuration = g.historyDuration;
      }
    }
    // "0" means no group gave a positive duration, so the system-wide default is used.
    if (historyDuration.equals("0"))
      historyDuration = WpSystemLocator.getLocator().getEventHistoryDuration();

    if(adapter.targets()==null||adapter.targets().size()==0)
      stop();
  }

  @Override
  public void singleRun() {
    List<String> new_events = new LinkedList<>();
    long hash = SimpleEventsServer.getServer().getEvents(last_hashcode, new_events);
    // nothing changed since the last run
    if (hash == last_hashcode)
      return;
    last_hashcode = hash;

    Calendar now = Calendar.getInstance();
    // The cutoff is the current time minus the window in milliseconds, so a window of 3600000
    // gives a cutoff one hour back.
    now.setTimeInMillis(now.getTimeInMillis() - Long.valueOf(historyDuration));

    List<CalendarEvent> events = new LinkedList<>();
    for (String evt_str : new_events) {
      CalendarEvent evt = CalendarUtils.create_event(evt_str, this);
      if (evt == null)
        continue;

      // With adapter "A" and source UID "x" the UID becomes "Ax", and copies below append to it,
      // such as "AxR1" for subroom "R1".
      String new_uid = adapter.getName() + evt.getUID();
      evt.setUID(new_uid);

      if (evt.isExpired(now.getTime())) {
        // The deletion uses the prefixed UID, not the UID from the server's string.
        SimpleEventsServer.getServer().delEvent(new_uid);
        continue;
      }

      evt.setAdapterName(adapter.getName());

      if (adapter.targets().contains(evt.getTargetName())) {
        events.add(evt);

        // An "_Overview" copy is added only when the event's own target is one of the adapter's
        // targets.
        if (adapter.targets().contains("_Overview")) {
          CalendarEvent evt2 = new CalendarEvent(evt);
          evt2.setTargetName("_Overview");
          evt2.setUID(new_uid + "_Overview");
          evt2.setIsSimpleEventsNonMain();
          events.add(evt2);
        }
      }

      // Subroom copies are added even when the main target itself is not a target of this adapter.
      if (!adapter.onlyMainTargets()) {
        for (String name : SimpleEventsServer.getServer().getAllSubrooms(evt.getTargetName())) {
          if (adapter.targets().contains(name)) {
            CalendarEvent evt2 = new CalendarEvent(evt);
            evt2.setTargetName(name);
            evt2.setUID(new_uid + name);
            evt2.setIsSimpleEventsNonMain();
            events.add(evt2);
          }
        }
      }
    }
    setAdapterEvents(events);
  }


}
