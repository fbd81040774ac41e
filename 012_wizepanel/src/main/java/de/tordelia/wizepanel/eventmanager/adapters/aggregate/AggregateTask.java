package de.tordelia.wizepanel.eventmanager.adapters.aggregate;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.AggregateAdapter;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;
import de.tordelia.wizepanel.eventmanager.cache.CacheResult;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Gathers the events of its source entries ("adapter#target") into its own target EVENTS. The
 * copies get the aggregate's name as adapter and a UID of their own, so the originals stay.
 */
public class AggregateTask extends AdapterJob {
	private final AggregateAdapter m_cfg;
	private final EventScheduler m_scheduler;

	public AggregateTask(final Logger logger, final AbstractAdapterConfiguration cfg, final EventScheduler scheduler) {
		super(logger, cfg, scheduler);
		m_cfg = (AggregateAdapter) cfg;
		m_scheduler = scheduler;
	}

	@Override
	public void singleRun() {
		List<String> sources = m_cfg.getSourceEntries();
		Map<String, CalendarEvent> events = new LinkedHashMap<String, CalendarEvent>();
		for (CacheResult r : m_scheduler.getNextEvents(m_cfg.range().getDays() > 0 ? m_cfg.range().getDays() : 1)) {
			CalendarEvent ev = r.getEvent();
			if (!sources.contains(AggregateAdapter.sourceKey(ev.getAdapterName(), ev.getTargetName())))
				continue;
			String uid = m_cfg.getName() + "#" + ev.getUID();
			if (events.containsKey(uid))
				continue;
			CalendarEvent copy = new CalendarEvent(ev);
			copy.setUID(uid);
			copy.setAdapterName(m_cfg.getName());
			copy.setTargetName(AggregateAdapter.TARGET_NAME);
			events.put(uid, copy);
		}
		setAdapterEvents(new LinkedList<CalendarEvent>(events.values()));
	}
}
