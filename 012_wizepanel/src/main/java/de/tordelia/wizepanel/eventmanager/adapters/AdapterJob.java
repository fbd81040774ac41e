package de.tordelia.wizepanel.eventmanager.adapters;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.content.CalendarContent;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;
import de.tordelia.wizepanel.server.Warnings;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Logger;

/**
 * Base of every adapter task: the launcher runs it on its own Timer every interval; each run calls
 * singleRun, which hands the adapter's events or content to the scheduler under the adapter name.
 */
public abstract class AdapterJob extends TimerTask {

	protected final Logger logger;
	private final AbstractAdapterConfiguration configuration;
	private final EventScheduler scheduler;
	private volatile boolean stopped = false;
	private final ReentrantLock running = new ReentrantLock();

	public AdapterJob(Logger logger, AbstractAdapterConfiguration configuration, EventScheduler scheduler) {
		this.logger = logger;
		this.configuration = configuration;
		this.scheduler = scheduler;
	}

	public abstract void singleRun() throws Throwable;

	@Override
	public void run() {
		// A job stopped before its timer started (e.g. from its constructor) ends at its first turn.
		if (stopped) {
			cancel();
			return;
		}
		running.lock();
		try {
			singleRun();
		} catch (Throwable t) {
			logger.fatal(configuration.getName(), t);
		} finally {
			running.unlock();
		}
	}

	public AbstractAdapterConfiguration getAdapter() {
		return configuration;
	}

	/**
	 * Ends the job: no further runs. Safe to call before the timer starts it.
	 */
	public void stop() {
		stopped = true;
	}

	/**
	 * Ends the job and waits up to millis for a run in progress to finish.
	 */
	public void stop(long millis) {
		stop();
		cancel();
		try {
			if (running.tryLock(millis, TimeUnit.MILLISECONDS))
				running.unlock();
			else
				logger.warn("{}: run still busy after {} ms", configuration.getName(), millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	protected void setAdapterEvents(List<CalendarEvent> events) {
		if (!stopped)
			scheduler.setAdapterEvents(configuration.getName(), events);
	}

	protected void setAdapterContent(CalendarContent content) {
		if (!stopped)
			scheduler.setAdapterContent(configuration.getName(), content);
	}

	protected void addAdapterError(String message) {
		logger.error("{}: {}", configuration.getName(), message);
		Warnings.getInstance().addAdapterError(configuration, message);
	}

	protected void addAdapterWarning(String message) {
		logger.warn("{}: {}", configuration.getName(), message);
		Warnings.getInstance().addAdapterWarning(configuration, message);
	}
}
