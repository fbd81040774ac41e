/*
 * Runs a job's single pass as a Runnable, discarding the pass's boolean result.
 */
package de.tordelia.wizepanel.core.eventmanager;

public abstract class EventManagerJob implements Runnable {
	
	@Override
	public void run() {
		singleRun();
	}

	public abstract boolean singleRun();
}
