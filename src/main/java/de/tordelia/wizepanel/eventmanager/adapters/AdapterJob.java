package de.tordelia.wizepanel.eventmanager.adapters;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.content.CalendarContent;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;
import de.tordelia.wizepanel.server.Warnings;

import java.util.List;
import java.util.TimerTask;

import org.apache.logging.log4j.Logger;

/**
 * One adapter's periodic job: each timer run calls singleRun(), which hands the adapter's events
 * or content to the scheduler under the adapter's name. A stopped job runs no more.
 */
public abstract class AdapterJob extends TimerTask {
	protected final Logger logger;
	private final AbstractAdapterConfiguration adapter;
	private final EventScheduler scheduler;
	private volatile boolean stopped = false;
	private boolean running = false;

	public AdapterJob(Logger logger, AbstractAdapterConfiguration adapter, EventScheduler scheduler) {
		this.logger = logger;
		this.adapter = adapter;
		this.scheduler = scheduler;
	}

	public abstract void singleRun() throws Throwable;

	@Override
	public void run() {
		synchronized (this) {
			if (stopped) {
				cancel();
				return;
			}
			running = true;
		}
		try {
			singleRun();
		} catch (Throwable t) {
			logger.error(adapter.getName(), t);
			addAdapterError(String.valueOf(t.getMessage()));
		} finally {
			synchronized (this) {
				running = false;
				notifyAll();
			}
		}
	}

	/**
	 * No later run does anything. May be called from the constructor, before the job is scheduled.
	 */
	public void stop() {
		stopped = true;
	}

	/**
	 * Stops the job and waits up to timeout ms for a run in progress to end.
	 */
	public synchronized void stop(long timeout) {
		stop();
		cancel();
		long end = System.currentTimeMillis() + timeout;
		while (running && System.currentTimeMillis() < end) {
			try {
				wait(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public AbstractAdapterConfiguration getAdapter() {
		return adapter;
	}

	protected void setAdapterEvents(List<CalendarEvent> events) {
		scheduler.setAdapterEvents(adapter.getName(), events);
	}

	protected void setAdapterContent(CalendarContent content) {
		scheduler.setAdapterContent(adapter.getName(), content);
	}

	protected void addAdapterError(String message) {
		Warnings.getInstance().addAdapterError(adapter, message);
	}

	protected void addAdapterWarning(String message) {
		Warnings.getInstance().addAdapterWarning(adapter, message);
	}
}
