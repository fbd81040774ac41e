/*
 * Checked exception that carries the UID of an event to delete, read through getUID; it sets no
 * message.
 */
package de.tordelia.wizepanel.eventmanager.cache;

public class DeleteEventException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private final String uid;
	
	public DeleteEventException(final String uid) {
		this.uid = uid;
	}
	
	public String getUID() {
		return this.uid;
	}
	
}
