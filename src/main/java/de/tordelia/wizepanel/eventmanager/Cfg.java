package de.tordelia.wizepanel.eventmanager;

import de.tordelia.wizepanel.core.locator.WpSystemLocator;

public class Cfg {
	
	/** System latency */
	private static final int _system_latency = 60;
		
	/** Ics events file extension */
	public static final String ICS_FILE_EXT = ".ics";
	
	/**
	 * Resolved through the locator on every call, so the spool and done paths always follow the
	 * events directory it currently reports.
	 */
	public static final String getEventDir() {
		return WpSystemLocator.getLocator().getEventsDir();
	}
	
	/** Returns the spool directory */
	public static final String getSpoolDir() {
		return Cfg.getEventDir() + "/spool";		
	}
	
	/** Returns the done directory */
	public static final String getDoneDir() {
		return getEventDir() + "/done";		
	}
	
	/** Returns the system latency */
	public static final int getSystemLatency() {
		return _system_latency;
	}
	
	private Cfg() {
	}
}
