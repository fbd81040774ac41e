/*
 * Starts the background tasks configured by the server locator. Each task class is mapped to the
 * locator property that holds its interval, and a task is created reflectively through its int
 * constructor only when that interval is positive. Started tasks are kept so that stopEverything
 * can call exit on each one.
 */
package de.tordelia.wizepanel.services;

import de.tordelia.wizepanel.server.AWpRequest;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator.WpUpiServerLocatorPropType;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WpServiceLauncher {
	private final Logger m_logger = LogManager.getLogger(WpServiceLauncher.class);
	private final Map<WpUpiServerLocatorPropType, Class<? extends AWpRequest>> services = new HashMap<WpUpiServerLocatorPropType, Class<? extends AWpRequest>>();
	private final List<AWpRequest> running = new LinkedList<AWpRequest>();
	
	public WpServiceLauncher() {
		services.put(WpUpiServerLocatorPropType.BACKUP_ROUTING_INTERVAL, BackupRoutingTask.class);
		services.put(WpUpiServerLocatorPropType.MONITOR_INTERVAL, SystemMonitorService.class);
		// Tasks start as soon as the launcher is constructed.
		start();
	}

	public void start() {
		for (WpUpiServerLocatorPropType key : services.keySet()) {
			int value = WpUpiServerStaticFactory.getServerLocator().getInt(key);
			if (value > 0) {
				try {
					// Each mapped class needs a public constructor taking one int. A missing
					// constructor or a failed start is logged, that task is not added to running,
					// and the remaining tasks still start.
					AWpRequest new_instance = services.get(key).getConstructor(int.class).newInstance(value);
					new_instance.start(false, m_logger, true);
					running.add(new_instance);
				} catch (Exception e) {
					m_logger.error("Could not start service for " + key, e);
				}
			}
		}
	}
	
	public void stopEverything() {
		for (AWpRequest req : running) {
			req.exit();
		}
	}

}
