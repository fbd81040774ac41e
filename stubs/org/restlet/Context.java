// Stand-in for Restlet's Context, written for this project (Restlet is not served by Maven Central).
// Holds the parameters a server hands on to the JDK HTTP server (see Server).
package org.restlet;

import java.util.HashMap;

public class Context {
	private final Parameters parameters = new Parameters();

	public Context createChildContext() {
		return new Context();
	}

	public Parameters getParameters() {
		return this.parameters;
	}

	public static class Parameters extends HashMap<String, String> {
		public void add(final String name, final String value) {
			put(name, value);
		}
	}
}
