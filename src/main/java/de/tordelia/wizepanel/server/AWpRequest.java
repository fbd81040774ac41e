/*
 * Runs a subclass's requestBody either once on a new thread, or repeatedly on a java.util.Timer
 * named after the service, with the start delay and period given in seconds. exit cancels only the
 * repeating timer; a single-shot thread is not kept anywhere.
 */
package de.tordelia.wizepanel.server;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.Logger;

public abstract class AWpRequest {

	private Timer scheduler;
	private final String name;
	private final int interval;
	private final int start_delay;

	/**
	 * 
	 * @param interval seconds between runs. If <= 0 the service only runs as a single shot
	 */
	public AWpRequest(String name, int interval) {
		this.name = name;
		this.interval = interval;
		this.start_delay = 1;
	}
	
	public AWpRequest(String name, int interval, int start) {
		this.name = name;
		this.interval = interval;
		this.start_delay = start;
	}

	public abstract void requestBody();


	public final void start( boolean singleShot, final Logger logger, final boolean verbose) {
		// Without singleShot, an interval of zero or less means nothing is scheduled at all.
		if ((this.interval <= 0) && ( ! singleShot))
			return;

		if (singleShot) {
			logger.debug("Executing service [singleshort]: "+this.name);
			new Thread(new Runnable() {
				public void run() {
					if (verbose) logger.debug("Running");
					requestBody();
				} 
			}).start() ;
		}
		else {
			logger.debug("Starting service ["+this.start_delay+","+this.interval+"]: "+this.name);
			scheduler = new Timer(this.name);
			scheduler.scheduleAtFixedRate(new TimerTask() { 
				public void run() {
					if (verbose) logger.debug("Running");
					requestBody();
				}
			}, (this.start_delay)*1000, this.interval*1000);
		}
	}

	public void exit() {
		if (scheduler != null) scheduler.cancel();
	}
	public int getRequestInterval() {
		return this.interval;
	}

}
