/*
 * Runs a JDK HttpServer on a free loopback port that answers every request with 401 and a message,
 * calls WPServer.login against it, and checks both the error text and the single request it
 * received. After the server stops, a second login must fail with the not-running message instead.
 */
package de.tordelia.wizepanel.ide.wpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tordelia.wizepanel.core.WpUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The IDE's login (LoginDialog's OK calls WPServer.login) refused by a local server, and with nothing listening. */
class WPServerLoginTest {

	@Test
	void loginIsRefused() throws Exception {
		final List<String> requests = new ArrayList<>();
		// Port 0 lets the system pick a free port, which is read back after start.
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
			final byte[] b = "Wrong user or password".getBytes();
			ex.sendResponseHeaders(401, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		final int port = http.getAddress().getPort();
		try {
			final Exception e = assertThrows(Exception.class, () -> WPServer.login("127.0.0.1", port, "user", "wrong"));
			assertTrue(e.getMessage().endsWith("Wrong user or password"), e.getMessage());
		} finally {
			http.stop(0);
		}
		// Exactly one request arrives: login does not try again after a 401.
		assertEquals(1, requests.size());
		// The path is PUT /login/, a 36-character segment of lowercase hex digits and dashes, then
		// the SHA-1 of the user and of the password.
		assertTrue(requests.get(0).matches("PUT /login/[-0-9a-f]{36}/" + WpUtils.sha1("user") + "/" + WpUtils.sha1("wrong") + "/1\\.14"),
				requests.get(0));

		final Exception e = assertThrows(Exception.class, () -> WPServer.login("127.0.0.1", port, "user", "wrong"));
		assertEquals("WP-Server is not running!", e.getMessage());
	}
}
