/*
 * Checked exception with no fields or message of its own.
 */
package de.tordelia.wizepanel.core.server;

public class GetNextEventsInterrupted extends Exception {
	private static final long serialVersionUID = 7619486942174329357L;
}
