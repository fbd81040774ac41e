// Stand-in for Restlet's Method, written for this project (Restlet is not served by Maven Central).
// Each name is the HTTP verb the stand-in Client hands on to HttpURLConnection.
package org.restlet.data;

public enum Method {
	GET, PUT, POST, DELETE
}
