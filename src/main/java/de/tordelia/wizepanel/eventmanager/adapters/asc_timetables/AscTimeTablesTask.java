/*
 * Reads the aSc TimeTables timetable on each run and keeps only the lessons held in the configured
 * target rooms. It turns each of those lessons into a UTC calendar event for its room and passes
 * the list on with setAdapterEvents. A sum of per-lesson hashes is kept between runs, so the
 * events are set again only when the filtered lessons change. Server errors and failed events go
 * to addAdapterError.
 */
package de.tordelia.wizepanel.eventmanager.adapters.asc_timetables;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.AscTimeTablesAdapter;
import de.tordelia.wizepanel.core.ics.XWizePanel;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.logging.log4j.Logger;

/**
 * Reads the timetable of the configured aSc TimeTables server from today over the range and passes
 * the lessons of the selected rooms on as adapter events. Events are rebuilt only when the lessons
 * change.
 */
public class AscTimeTablesTask extends AdapterJob {

	private final AscTimeTablesAdapter m_cfg;
	/**
	 * Sum of the lesson hashes from the last run that set events; 0 means no such run yet.
	 */
	private int last_run_hashcode = 0;

	public AscTimeTablesTask(Logger logger, AbstractAdapterConfiguration cfg, EventScheduler scheduler) {
		super(logger, cfg, scheduler);
		m_cfg = (AscTimeTablesAdapter) cfg;
		// With no target rooms there is nothing to filter for, so the job stops at once and logs
		// no install message.
		if (cfg.targets() == null || cfg.targets().size() == 0) {
			stop();
			return;
		}
		logger.info("Installing new aSc TimeTables adapter: " + m_cfg.server() + " for rooms: " + cfg.targets());
	}

	@Override
	public synchronized void singleRun() {
		AscServerReply reply = new AscServerReply();
		try {
			// Fetches from now over the configured number of days. On failure the previous events
			// and last_run_hashcode stay as they were.
			reply.get(m_cfg.server(), new Date(), m_cfg.range().getDays());
		} catch (Exception e) {
			addAdapterError(MessageFormat.format("Server[{0}]: {1}", m_cfg.server(), e.getMessage()));
			return;
		}

		List<AscServerReply.Lesson> lessons = new LinkedList<>();
		int hashcode = 0;
		for (AscServerReply.Lesson lesson : reply.lessons()) {
			if (m_cfg.targets().contains(lesson.room)) {
				lessons.add(lesson);
				// Adding the hashes ignores the order of the lessons, so the same lessons in a new
				// order count as unchanged.
				hashcode += (lesson.id + lesson.room + lesson.subject + lesson.start + lesson.end + lesson.teachers + lesson.classes).hashCode();
			}
		}
		// With no matching lessons the sum is 0, and a 0 sum never matches, so events are set
		// again on every such run.
		if (last_run_hashcode != 0 && last_run_hashcode == hashcode) {
			return;
		}
		logger.info("Received lessons: #" + lessons.size());

		List<CalendarEvent> events = new LinkedList<>();
		for (AscServerReply.Lesson lesson : lessons) {
			DateTime start = new DateTime(lesson.start);
			// Marking both ends as UTC makes the event write its times as UTC.
			start.setUtc(true);
			DateTime end = new DateTime(lesson.end);
			end.setUtc(true);

			Map<String, String> placeholders = new HashMap<>();
			placeholders.put(AscTimeTablesAdapter.PLACEHOLDER_CLASSES, WpUtils.implode(", ", lesson.classes));
			XWizePanel wp = new XWizePanel();
			wp.add(XWizePanel.WPDataItem.TargetStationPath, lesson.room);
			wp.add(XWizePanel.WPDataItem.AdapterCfg, m_cfg.getName());
			wp.add(XWizePanel.WPDataItem.Placeholders, placeholders);

			VEvent event = new VEvent(start, end, lesson.subject);
			// The id and the room together give the same UID for the same lesson on every run.
			event.getProperties().add(new Uid("asc-" + lesson.id + "-" + lesson.room));
			// Uses the room's name from the reply when it has one; otherwise the raw room key.
			event.getProperties().add(new Location(reply.rooms().getOrDefault(lesson.room, lesson.room)));
			event.getProperties().add(new Description(WpUtils.implode(", ", lesson.teachers)));
			event.getProperties().add(new XProperty(wp.getICSName(), wp.getICSValue()));
			try {
				// A lesson whose event cannot be built is reported and left out; the other lessons
				// are still passed on.
				events.add(new CalendarEvent(event, true));
			} catch (Exception e) {
				addAdapterError(e.getMessage());
			}
		}
		setAdapterEvents(events);
		// Stored only after the events are set, so a failed fetch never updates it.
		last_run_hashcode = hashcode;
	}
}
