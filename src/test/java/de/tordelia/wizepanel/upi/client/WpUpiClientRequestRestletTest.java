/*
 * Runs WpUpiClientRequestRestlet against a Restlet component that hosts one JAX-RS resource on a
 * free port. Echo returns the received Content-Type followed by the body, so the answer shows what
 * the client sent.
 */
package de.tordelia.wizepanel.upi.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.Set;

import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;

import org.junit.jupiter.api.Test;
import org.restlet.Component;
import org.restlet.data.Protocol;
import org.restlet.ext.jaxrs.JaxRsApplication;

class WpUpiClientRequestRestletTest {

	@Path("echo")
	public static class Echo {
		@PUT
		public String put(@HeaderParam("Content-Type") String type, String body) {
			// Joins the Content-Type header and the body with one space, which gives the
			// "application/json {...}" checked below.
			return type + " " + body;
		}
	}

	@Test
	void putsJsonAndReadsStatusAndAnswer() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// hosted the way MyServer and WpUpiServer host their resources
		Component comp = new Component();
		comp.getServers().add(Protocol.HTTP, port);
		JaxRsApplication app = new JaxRsApplication(comp.getContext().createChildContext());
		app.add(new Application() {
			@Override
			public Set<Class<?>> getClasses() {
				return Set.of(Echo.class);
			}
		});
		comp.getDefaultHost().attach(app);
		comp.start();
		try {
			String base = "http://127.0.0.1:" + port + "/";
			WpUpiClientRequestStatus st = new WpUpiClientRequestRestlet().processRequest(new WpUpiRequest(
					WpUpiRequest.UpiMethod.PUT, base + "echo", WpUpiRequest.UpiMediaType.APPLICATION_JSON, "{\"a\":1}"));
			assertTrue(st.isOk());
			assertEquals("application/json {\"a\":1}", st.getData());
			// The status records the request as the method followed by the full URL.
			assertEquals("PUT " + base + "echo", st.getResource());

			st = new WpUpiClientRequestRestlet().processRequest(new WpUpiRequest(WpUpiRequest.UpiMethod.GET, base + "none"));
			// A path without a resource gives 404, and its error text is empty.
			assertEquals(404, st.getStatus());
			assertEquals("", st.getError());
		} finally {
			// Stopping in finally releases the port even when an assertion fails.
			comp.stop();
		}
	}
}
