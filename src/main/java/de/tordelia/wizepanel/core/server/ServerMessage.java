package de.tordelia.wizepanel.core.server;

/**
 * A message line exchanged with the server; ServerReply reads and writes it.
 */
public class ServerMessage {
	private String message;

	public ServerMessage (String message) {
		this.message = message;
	}

	public String getMessage () {
		return message;
	}

	public void setMessage (String message) {
		this.message = message;
	}

	@Override
	public String toString () {
		return message;
	}
}
