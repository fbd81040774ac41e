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
 * Collects the events of the chosen sources (other adapters' adapter#target) within the range and
 * republishes copies under this adapter's single target EVENTS, each with its source's arrow in
 * the ARROW placeholder.
 */
public class AggregateTask extends AdapterJob {

	private final AggregateAdapter adapter;
	private final EventScheduler scheduler;

	public AggregateTask(Logger logger, AbstractAdapterConfiguration cfg, EventScheduler scheduler) {
		super(logger, cfg, scheduler);
		this.adapter = (AggregateAdapter) cfg;
		this.scheduler = scheduler;
	}

	@Override
	public void singleRun() {
		List<String> sources = adapter.getSourceEntries();
		Map<String, String> arrows = adapter.getSourceArrows();
		int days = adapter.range().getDays() > 0 ? adapter.range().getDays() : 30;

		// One copy per source event; its occurrences are listed once each.
		Map<String, CalendarEvent> copies = new LinkedHashMap<String, CalendarEvent>();
		for (CacheResult r : scheduler.getNextEvents(days)) {
			CalendarEvent e = r.getEvent();
			String key = AggregateAdapter.sourceKey(e.getAdapterName(), e.getTargetName());
			String uid = adapter.getName() + "#" + key + "#" + e.getUID();
			if (!sources.contains(key) || copies.containsKey(uid))
				continue;
			CalendarEvent copy = new CalendarEvent(e);
			copy.setUID(uid);
			copy.setAdapterName(adapter.getName());
			copy.setTargetName(AggregateAdapter.TARGET_NAME);
			copy.setPlaceholder("ARROW", arrows.containsKey(key) ? arrows.get(key) : "");
			copies.put(uid, copy);
		}
		setAdapterEvents(new LinkedList<CalendarEvent>(copies.values()));
	}
}
