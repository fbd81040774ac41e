/*
 * Runs periodic system checks. On construction it scans every panel whose current wake-up time
 * differs from the required one and asks the dispatcher pool to resend the required value through
 * that panel's dispatcher. Each run then checks routers and panels and does a cleanup through the
 * shared Warnings instance.
 */
package de.tordelia.wizepanel.services;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;
import de.tordelia.wizepanel.server.AWpRequest;
import de.tordelia.wizepanel.server.Warnings;
import de.tordelia.wizepanel.server.WpDataManager;
import de.tordelia.wizepanel.upi.engine.dispatchers.DispatcherPool;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SystemMonitorService extends AWpRequest {

	private static final Logger logger = LogManager
			.getLogger(SystemMonitorService.class);

	public SystemMonitorService(final int interval) {
		super("WP-S-SystemMonitor", interval,0);

		WpDataManager manager = WpDataManager.getManager();
		for (WizePanelItemType wp : manager.getWizepanels()) {
			// fix wakeup time
			if (wp.params().getRequiredWakeup() != wp.params().getWakeup()) {
				logger.warn(
						"Messed up WakeUpTime for {}: req: {} now: {}. Correcting.",
						wp.getSerialNo(), wp.params().getRequiredWakeup(),
						wp.params().getWakeup());
				DispatcherItemType dp = manager.getDispatcherByWizepanelId(wp
						.getSerialNo());
				// A panel with no dispatcher gets only the warning. A failed send is logged, and
				// the scan goes on with the next panel.
				if (dp != null) {
					try {
						DispatcherPool.getPool().sendWakeUpTime(dp.getId(),
								wp.getSerialNo(),
								wp.params().getRequiredWakeup(), false);
					} catch (WizePanelExceptions e) {
						logger.error("BAD", e);
					}
				}
			}
		}
	}

	@Override
	public void requestBody() {
		Warnings.getInstance().regularCheckRouters();
		Warnings.getInstance().regularCheckPanels();
		Warnings.getInstance().regularCleanup();

	}
}
