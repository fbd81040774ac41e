/*
 * Checked exception that adds nothing beyond a fixed serialVersionUID.
 */
package de.tordelia.wizepanel.core.server;

public class ServerReplyNotChanged extends Exception {

	private static final long serialVersionUID = 1L;

}
