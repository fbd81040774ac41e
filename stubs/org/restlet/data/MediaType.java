// Stand-in for Restlet's MediaType, written for this project (Restlet is not served by Maven Central).
// The name is the MIME type sent as Content-Type.
package org.restlet.data;

public enum MediaType {
	TEXT_PLAIN("text/plain"),
	APPLICATION_JSON("application/json"),
	IMAGE_PNG("image/png");

	private final String name;

	MediaType(final String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
