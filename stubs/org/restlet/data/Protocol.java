// Stand-in for Restlet's Protocol, written for this project (Restlet is not served by Maven Central).
// Only HTTP, which the stand-in Server and Client hand on to the JDK HTTP server and HttpURLConnection.
package org.restlet.data;

public enum Protocol {
	HTTP
}
