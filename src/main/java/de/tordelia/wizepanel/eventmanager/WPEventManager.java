/*
 * Starts and stops the event manager's background work. That work is an optional hourly cleanup
 * timer, an EventScheduler thread, and a spool task run every 10 seconds with the scheduler passed
 * in. The remaining methods delegate to the scheduler.
 */
package de.tordelia.wizepanel.eventmanager;

import de.tordelia.wizepanel.core.Schadchen;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.eventmanager.adapters.ms_exchange_aaa.SpoolTask;
import de.tordelia.wizepanel.eventmanager.cache.CacheResult;
import de.tordelia.wizepanel.sessions.Communicator;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.util.List;
import java.util.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WPEventManager {
	private final Logger m_logger = LogManager.getLogger(WPEventManager.class);
	private final Timer m_spool_timer;
	private final Timer m_cleanup_timer;
	private final SpoolTask spool_task;
	private final EventScheduler scheduler;

	public WPEventManager () {
		long cleanup_default = WpSystemLocator.getLocator().getInt(WpSystemLocator.WpSystemLocatorPropType.CLEANUP_DONE_ICS_FILE);
		long cleanup_finals  = WpSystemLocator.getLocator().getInt(WpSystemLocator.WpSystemLocatorPropType.CLEANUP_FINAL_IMAGES);
        m_logger.info("Starting/Creating: cleanup task (default: " + cleanup_default + ", final images: " + cleanup_finals + ")");
		// A value of zero or less disables cleanup and leaves the timer null, which stop checks.
		if (cleanup_default > 0) {
			m_cleanup_timer = new Timer("WP-EM-CleanupTask");
			
			/*
			 * Runs once per hour
			 */
			m_cleanup_timer.scheduleAtFixedRate(new CleanupTask(cleanup_default, cleanup_finals), 0, 3600*1000);
		}
		else
			m_cleanup_timer = null;
		
		scheduler = new EventScheduler ();
		scheduler.start();
		
		/*
		 * Start icsfile spooler task
		 */
		spool_task = new SpoolTask (scheduler);
		m_logger.info("Starting/Creating: spool task");
		m_spool_timer = new Timer("WP-EM-SpoolTask");
		// No initial delay and a 10,000 ms period; fixed-rate scheduling runs late executions in
		// quick succession to catch up.
		m_spool_timer.scheduleAtFixedRate(spool_task, 0, 10000);
	}
	
	public void stop (){
		m_logger.info("Stopping");	
		m_spool_timer.cancel();
		if (m_cleanup_timer != null)
			m_cleanup_timer.cancel ();
		// Timer.cancel does not stop a task that is already executing; kill then ends the
		// scheduler loop after its current pass.
		scheduler.kill ();
	}
	
	public EventScheduler getScheduler () {
		return scheduler;
	}

	public List<CacheResult> getNextEvents(int days) {
		return getScheduler().getNextEvents(days);
	}
	
	public void resendEvents (UpiTargetItem target) {
		// History is cleared both in Communicator and in the scheduler's processor before the
		// scheduler is woken.
		Communicator.instance.clearHistory(target);
		getScheduler ().clearHistory(target);
		getScheduler ().wakeup ();
	}
	
	public Schadchen getSchadchen () {
		return getScheduler ().getSchadchen();
	}
}
