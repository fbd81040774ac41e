// Stand-in for Restlet's Response, written for this project (Restlet is not served by Maven Central).
// Status and body text of an HTTP answer read by the stand-in Client.
package org.restlet;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

public class Response {
	private final Status status;
	private final Representation entity;

	Response(final Status status, final Representation entity) {
		this.status = status;
		this.entity = entity;
	}

	public Status getStatus() {
		return this.status;
	}

	/** Null when the answer has no body. */
	public Representation getEntity() {
		return this.entity;
	}
}
