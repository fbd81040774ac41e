// Stand-in for Restlet's Request, written for this project (Restlet is not served by Maven Central).
// Carries method, URI and text entity to the stand-in Client, which hands it on to HttpURLConnection.
package org.restlet;

import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.representation.StringRepresentation;

public class Request {
	final Method method;
	final String uri;
	StringRepresentation entity;

	public Request(final Method method, final String uri) {
		this.method = method;
		this.uri = uri;
	}

	public void setEntity(final String text, final MediaType mediaType) {
		this.entity = new StringRepresentation(text, mediaType);
	}
}
