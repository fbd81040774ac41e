/*
 * Runs the subclass's requestBody on a private scheduler, either once after a delay or repeatedly
 * at a fixed rate, and can stop it after a timeout. The constructors or the fluent setters set the
 * interval and timeout, and request starts the schedule. cancel stops the current run, and exit
 * shuts the scheduler down. requesterHandle holds the latest schedule, and both cancel and the
 * timeout task act on it.
 */
package de.tordelia.wizepanel.core;

import de.tordelia.wizepanel.core.locator.AWpLocator;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class AWpRequest {
	
	private static final int DEFAULT_TIMEOUT_IN_SECONDS = 0;
	// timeout of zero means request is indefinitely repeated!
	private int timeoutInSeconds = DEFAULT_TIMEOUT_IN_SECONDS;
	
	private int requestInterval = 0;
	
	private ScheduledExecutorService scheduler =
	           Executors.newScheduledThreadPool(2);
		
	private ScheduledFuture<?> requesterHandle = null;
	
    private Runnable requester = new Runnable() {
        public void run() {
            requestBody();
        }
    };
	
    public AWpRequest(int aRequestInterval) {
    	requestInterval = aRequestInterval;
    }

    public AWpRequest(int aRequestInterval,int aTimeoutInSeconds) {
    	this(aRequestInterval);
    	timeoutInSeconds = aTimeoutInSeconds;
    }

	public abstract void requestBody();
	
	/**
	 * HelperMethod, when Sub-Requests have parameters which should be read from Config-Files
	 * 
	 * @param aLocator Locator providing Config-Files
	 * @return true when all ok, otherwise false
	 */
	public boolean readConfig(AWpLocator aLocator) {
		return false;
	}
		
	public void request(boolean aOneRequest) {

		// With interval 0 and aOneRequest false nothing is scheduled. A one-shot request still
		// runs with interval 0, then without delay.
		if ((requestInterval > 0) || (aOneRequest)) {

			if (aOneRequest) {
				requesterHandle = scheduler.schedule(requester, requestInterval,
						TimeUnit.SECONDS);
			}
			else
			{
				// The first periodic run always comes after 10 seconds, whatever the interval. For
				// example, interval 30 runs at 10 s, 40 s, 70 s and so on.
				requesterHandle = scheduler.scheduleAtFixedRate(requester, 10L, requestInterval,
						TimeUnit.SECONDS);
			}
			
			// check if a timeout is set
			if (timeoutInSeconds > 0) {
				// The task reads requesterHandle when it fires, so it cancels the most recent
				// schedule and interrupts a requestBody that is running.
				scheduler.schedule(new Runnable() {
					public void run() {
						requesterHandle.cancel(true);
					}
				}, timeoutInSeconds, TimeUnit.SECONDS);
			}
		}
	}
    
	public void exit() {
        // After shutdown the executor rejects any later request call.
        scheduler.shutdown();
	}
	
	public void cancel(boolean mayInterruptIfRunning) {
		if (null != requesterHandle) {
			requesterHandle.cancel(mayInterruptIfRunning);
		}
	}
	
	public int getTimeoutInSeconds() {
		return timeoutInSeconds;
	}

	public AWpRequest setTimeoutInSeconds(int timeoutInSeconds) {
		this.timeoutInSeconds = timeoutInSeconds;
		
		return this;
	}

	public int getRequestInterval() {
		return requestInterval;
	}

	public AWpRequest setRequestInterval(int requestInterval) {
		this.requestInterval = requestInterval;
		
		return this;
	}
}
