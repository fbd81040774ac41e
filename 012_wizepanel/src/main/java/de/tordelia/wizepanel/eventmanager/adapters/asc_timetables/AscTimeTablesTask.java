package de.tordelia.wizepanel.eventmanager.adapters.asc_timetables;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.AscTimeTablesAdapter;
import de.tordelia.wizepanel.core.ics.XWizePanel;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.logging.log4j.Logger;

/**
 * One event per lesson in the configured rooms, from today to the end of the adapter's range.
 * The classes of a lesson fill the CLASSES placeholder.
 */
public class AscTimeTablesTask extends AdapterJob {
	private final AscTimeTablesAdapter m_cfg;

	public AscTimeTablesTask(final Logger logger, final AbstractAdapterConfiguration cfg, final EventScheduler scheduler) {
		super(logger, cfg, scheduler);
		m_cfg = (AscTimeTablesAdapter) cfg;
	}

	@Override
	public void singleRun() throws Exception {
		AscServerReply reply = new AscServerReply();
		reply.get(m_cfg.server(), new Date(), m_cfg.range().getDays());
		List<String> rooms = m_cfg.targets();
		List<CalendarEvent> events = new LinkedList<>();
		for (AscServerReply.Lesson lesson : reply.lessons()) {
			if (rooms == null || !rooms.contains(lesson.room))
				continue;
			DateTime start = new DateTime(lesson.start);
			DateTime end = new DateTime(lesson.end);
			XWizePanel wp = new XWizePanel();
			wp.add(XWizePanel.WPDataItem.TargetStationPath, lesson.room);
			wp.add(XWizePanel.WPDataItem.AdapterCfg, m_cfg.getName());
			wp.add(XWizePanel.WPDataItem.Placeholders, Collections.singletonMap(AscTimeTablesAdapter.PLACEHOLDER_CLASSES, lesson.classes));
			VEvent event = new VEvent(start, end, lesson.subject);
			event.getProperties().add(new Uid(m_cfg.getName() + "#" + lesson.room + "#" + start));
			event.getProperties().add(new Description(lesson.teacher));
			event.getProperties().add(new XProperty(wp.getICSName(), wp.getICSValue()));
			events.add(new CalendarEvent(event, true));
		}
		setAdapterEvents(events);
	}
}
