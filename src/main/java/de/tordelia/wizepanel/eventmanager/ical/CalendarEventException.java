/*
 * Checked exception carrying a WizePanel error code and a create-session flag; its message and
 * toString read as the code, " | ", then the flag, for example "CODE | true".
 */
package de.tordelia.wizepanel.eventmanager.ical;

import de.tordelia.wizepanel.core.WizePanelExceptions;

public class CalendarEventException extends Exception {
	private static final long serialVersionUID = 1L;
	private final WizePanelExceptions.ErrorCodes m_error;
	private final boolean create_session;
	
	public CalendarEventException(WizePanelExceptions.ErrorCodes error, boolean create_session) {
		super(error.toString() + " | " + create_session);
		this.m_error = error;
		this.create_session = create_session;
	}
	
	public WizePanelExceptions.ErrorCodes getError() {
		return m_error;
	}
	
	public boolean createSession() {
		return create_session;
	}
	
	@Override
	public String toString() {
		return this.getMessage();
	}

}
