/*
 * Starts the server in a child process on a copied home. The home holds target 23020 named room1,
 * a rule that matches room1 and template blank to door.zip, and a door.zip written in code. Tests
 * run in method-name order, so the a-prefixed warnings check runs first and the z-prefixed
 * terminate test last, leaving no server running. restartAfterSettingsWrite replaces the shared
 * process, so later tests talk to the new one. All requests go through one WpUpiClient, and action
 * fails the test on any non-OK status.
 */
package de.tordelia.wizepanel.server;

import de.tordelia.wizepanel.TestServer;

import static org.junit.jupiter.api.Assertions.*;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.server.WPServerConstants;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.templates.Template;
import de.tordelia.wizepanel.upi.client.WpUpiClient;
import de.tordelia.wizepanel.upi.client.WpUpiClientRequestStatus;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The server program (WPServer --nogui) in its own JVM on a copy of home/ with a free port of 127.0.0.1. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ServerTest {
	@TempDir
	static Path dir;
	static Path home;
	static Process server;
	static WpUpiClient client;

	@BeforeAll
	static void start() throws Exception {
		// copyHome gets the UPI port; R1 is given a second free port, and no dispatcher is started
		// on it.
		int port = TestServer.freePort();
		home = TestServer.copyHome(dir, port);
		// a target whose no-event template exists
		Files.writeString(home.resolve("system/upirouting.xml"), "<UpiRoutingV3><routerList><router><id>R1</id><params><ip>127.0.0.1</ip><port>"
				+ TestServer.freePort() + "</port></params><targetList><target><id>23020</id><params><name>room1</name></params></target>"
				+ "</targetList></router></routerList></UpiRoutingV3>");
		Files.writeString(home.resolve("system/rules.xml"),
				"<db><rule><regexp field=\"TARGET_NAME\" value=\"room1\"/><regexp field=\"TEMPLATE\" value=\"blank\"/><template name=\"door.zip\"/></rule></db>");
		Template t = new Template();
		// Written into system/templates before the server starts, so startup can load it;
		// aStartupWarningsFindTheTemplates depends on that.
		t.createNew("Door", "", "800x600x4xWizePanel 6.0", Color.WHITE, "true");
		t.writeTo(home.resolve("system/templates/door.zip").toString());
		client = new WpUpiClient("127.0.0.1", port);
		startServer();
	}

	static void startServer() throws Exception {
		server = TestServer.start(dir, home);
		// Polls about a minute, 120 tries 500 ms apart, for a working login; it is called again
		// after a restart.
		for (int i = 0; i < 120 && !login("s1", "user", "").isOk(); i++)
			Thread.sleep(500);
	}

	@AfterAll
	static void stop() {
		server.destroyForcibly();
	}

	static WpUpiClientRequestStatus login(String uid, String user, String password) throws Exception {
		try {
			return client.requestPut("login/" + uid + "/" + WpUtils.sha1(user) + "/" + WpUtils.sha1(password) + "/" + WPServerConstants.VERSION, "");
		} catch (java.io.IOException e) {
			return new WpUpiClientRequestStatus("", 0, "", "");
		}
	}

	static String action(String uid, String cmd) throws Exception {
		// Commands go as a name, a number and arguments; the failure message carries the HTTP
		// status and the body.
		WpUpiClientRequestStatus r = client.requestPut("action/" + uid, cmd);
		assertTrue(r.isOk(), r.getStatus() + " " + r.getData());
		return r.getData();
	}

	/** The startup warnings (unasked: hash 0) are checked with the templates loaded. */
	@Test
	void aStartupWarningsFindTheTemplates() throws Exception {
		assertTrue(login("s6", "user", "").isOk());
		assertFalse(action("s6", "WARNINGS 0 0").contains("Could not open template"));
	}

	/** A settings write stores the paths; the server starts again on them. */
	@Test
	void restartAfterSettingsWrite() throws Exception {
		assertTrue(login("s7", "user", "").isOk());
		// The locale de for superGroup must survive the restart below.
		action("s7", "WIZEPANEL_LOCALE_PUT 0 de/superGroup");
		// destroy asks for normal termination, and waitFor blocks until the old process is gone
		// before a new one starts on the same home and port.
		server.destroy();
		server.waitFor();
		startServer();
		// The server log becomes the failure message if the restarted server refuses logins.
		assertTrue(login("s7", "user", "").isOk(), Files.readString(dir.resolve("server.log")));
		assertEquals("OK de", action("s7", "WIZEPANEL_LOCALE_GET 0 superGroup"));
	}

	/** A rejected (expired) event file from the spool goes to events/done/. */
	@Test
	void spoolMovesRejectedIcsToDone() throws Exception {
		// The event's start and end in the year 2000 make it expired; lines end in CRLF as
		// iCalendar uses.
		Files.writeString(home.resolve("system/events/spool/old.ics"), "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//t//EN\r\nBEGIN:VEVENT\r\nUID:old"
				+ "\r\nDTSTAMP:20000101T000000\r\nDTSTART:20000101T000000\r\nDTEND:20000101T010000\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
		Path done = home.resolve("system/events/done/old.ics");
		// Polls up to 30 s for the spool scan to move the file.
		for (int i = 0; i < 60 && !Files.exists(done); i++)
			Thread.sleep(500);
		assertTrue(Files.exists(done));
	}

	@Test
	void sessionLoginActionLogout() throws Exception {
		WpUpiClientRequestStatus r = login("s2", "user", "");
		assertTrue(r.isOk(), Files.readString(dir.resolve("server.log")));
		// A successful login returns the group name superGroup as its body.
		assertEquals("superGroup", r.getData());
		// The "2 checks only that the started_at timestamp begins with that digit.
		assertTrue(action("s2", "STATUS 0 ").startsWith("OK {\"started_at\":\"2"));
		assertTrue(action("s2", "NO_SUCH_COMMAND 0 x").startsWith("ERR "));
		// 401 is expected for a wrong password, for a client version of 1.12 instead of
		// WPServerConstants.VERSION, for an action on a session never opened, and for an action
		// after logout.
		assertEquals(401, login("s3", "user", "wrong").getStatus());
		assertEquals(401, client.requestPut("login/s3/" + WpUtils.sha1("user") + "/" + WpUtils.sha1("") + "/1.12", "").getStatus());
		assertEquals(401, client.requestPut("action/s3", "STATUS 0 ").getStatus());
		client.requestPut("logout/s2", "");
		assertEquals(401, client.requestPut("action/s2", "STATUS 0 ").getStatus());
	}

	/** An internal user (the launcher's monitor account) reads the warnings, but not the users. */
	@Test
	void internalUserGetsNoUsers() throws Exception {
		assertTrue(login("s8", ServerConnection.user, ServerConnection.password).isOk());
		assertTrue(action("s8", "WARNINGS 0 -1").startsWith("OK ["));
		// 403 rather than 401 means the session is valid but not allowed this command.
		assertEquals(403, client.requestPut("action/s8", "USERS_GET 0 ").getStatus());
	}

	/** A simple-events file that cannot be parsed at its first use is kept as it is. */
	@Test
	void simpleEventsKeepUnreadableFile() throws Exception {
		String broken = "{\"version\":\"2.0\",\"roomsgraph\":{\"rooms\":[],\"connections\":[]},\"events\":{}";
		// The outer object is never closed, so the JSON cannot be parsed.
		Files.writeString(home.resolve("system/simple_events.json"), broken);
		assertTrue(login("s9", "user", "").isOk());
		// Reading the rooms is the first use that parses the file; afterwards the file must be
		// unchanged byte for byte.
		action("s9", "SIMPLE_EVENTS_GET_ROOMS 0 ");
		assertEquals(broken, Files.readString(home.resolve("system/simple_events.json")));
	}

	@Test
	void adminCommandsReadAndWrite() throws Exception {
		assertTrue(login("s4", "user", "").isOk());
		// substring(3) strips the leading "OK " from the body.
		JSONObject users = new JSONObject(action("s4", "USERS_GET 0 ").substring(3));
		users.put("ann", new JSONObject("{\"password\":\"pw\",\"role\":\"INTERNAL\",\"group\":\"g1\",\"maingroup\":\"g1\"}"));
		action("s4", "USERS_PUT 0 " + users);
		assertTrue(Files.readString(home.resolve("system/users.json")).contains("\"ann\""));
		assertTrue(login("s5", "ann", "pw").isOk());
		// This put holds only bob with role ADMN; the next assertion expects the whole put to be
		// rejected, so ann can still log in.
		action("s4", "USERS_PUT 0 {\"bob\":{\"password\":\"x\",\"role\":\"ADMN\",\"group\":\"g1\",\"maingroup\":\"g1\"}}");
		assertTrue(login("s6", "ann", "pw").isOk(), "a USERS_PUT with a bad entry keeps the users");
		// Session s5 belongs to ann, so her main group g1 comes back.
		assertEquals("OK g1", action("s5", "CURRENT_MAIN_GROUP_GET 0 s5"));
		String groups = "{\"g1\":{\"id\":\"1\",\"templates\":[],\"adapters\":[],\"wizepanels\":[],\"simplerooms\":[],"
				+ "\"historyduration\":\"0\",\"startofweek\":\"2\",\"localelang\":\"de\"}}";
		action("s4", "GROUPS_PUT 0 " + groups);
		// Asked with -1, the server sends the full data; sending that text's hashCode back gives
		// NOTCHANGED, so the number in a command is the hash of the data the client already holds.
		String got = action("s4", "GROUPS_GET -1 ").substring(3);
		assertEquals("NOTCHANGED ", action("s4", "GROUPS_GET " + got.hashCode() + " "));
		assertEquals("OK de", action("s4", "WIZEPANEL_LOCALE_GET 0 g1"));
		action("s4", "TEMPLATE_PUT 0 {\"name\":\"t.zip\",\"data\":\"aGVsbG8=\"}");
		assertEquals("OK aGVsbG8=", action("s4", "TEMPLATE_GET 0 t.zip"));
		// Locks take the key before the slash and the session after it: s5 cannot lift s4's lock
		// 7, s4 can, and s4 holding key 12 does not stop s5 from holding key 1.
		action("s4", "SET_TEMP_LOCK 0 7/s4");
		assertEquals("OK false", action("s5", "LIFT_TEMP_LOCK 0 7/s5"));
		assertEquals("OK true", action("s4", "LIFT_TEMP_LOCK 0 7/s4"));
		action("s4", "SET_TEMP_LOCK 0 12/s4");
		action("s5", "SET_TEMP_LOCK 0 1/s5");
		assertEquals("OK true", action("s5", "GET_TEMP_LOCK 0 1/s5"), "a lock on key 12 is none on key 1");
		action("s4", "SYSTEM_EXPORT 0 " + dir.resolve("x.zip"));
		try (ZipFile z = new ZipFile(dir.resolve("x.zip").toFile())) {
			assertNotNull(z.getEntry("conf/wpserver.properties"));
		}
		assertTrue(action("s4", "WARNINGS 0 -1").startsWith("OK ["));
	}

	@Test
	void windowShowsConnectionVersionAndTabs() throws Exception {
		// Skipped without a display because GUI builds a Swing frame.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		WpUpiServerLocator.setWpServerHome(home.toString());
		// Sets the static serverLocator field to null through reflection, dropping any locator
		// from earlier use before ServerConnection looks up the server in the home set above.
		java.lang.reflect.Field f = WpUpiServerStaticFactory.class.getDeclaredField("serverLocator");
		f.setAccessible(true);
		f.set(null, null);
		boolean running = new ServerConnection(LogManager.getLogger(ServerTest.class)).isRunning();
		List<Component> all = new ArrayList<>();
		// invokeAndWait builds the frame on the event thread and returns only after the components
		// are collected and the frame is disposed.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			new GUI(frame, running);
			collect(frame, all);
			frame.dispose();
		});
		assertTrue(running);
		List<String> labels = all.stream().filter(c -> c instanceof JLabel).map(c -> ((JLabel) c).getText()).toList();
		assertTrue(labels.contains("Connected to the server"), labels.toString());
		// The version label must match home/VERSION.txt in the working directory, not in the
		// copied home.
		assertTrue(labels.contains(Files.readString(Path.of("home/VERSION.txt"))), labels.toString());
		JTabbedPane tabs = (JTabbedPane) all.stream().filter(c -> c instanceof JTabbedPane).findFirst().get();
		assertEquals(List.of("Errors", "License", "Server Warnings"), List.of(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2)));
	}

	/**
	 * Walks the tree depth-first, adding each component before its children.
	 */
	static void collect(Component c, List<Component> all) {
		all.add(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				collect(k, all);
	}

	@Test
	void zStopsOnTerminateSignal() throws Exception {
		// destroy asks for normal termination; the server must exit within 30 s and log STOP, and
		// no later test restarts it.
		server.destroy();
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertTrue(Files.readString(dir.resolve("server.log")).contains("STOP"));
	}
}
