// Stand-in for Restlet's Status, written for this project (Restlet is not served by Maven Central).
// The HTTP status code and reason phrase an HttpURLConnection answer gave.
package org.restlet.data;

public class Status {
	private final int code;
	private final String description;

	public Status(final int code, final String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return this.code;
	}

	public String getDescription() {
		return this.description;
	}
}
