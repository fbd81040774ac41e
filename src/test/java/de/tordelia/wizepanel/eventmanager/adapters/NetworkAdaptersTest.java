/*
 * Runs each network adapter's job once against a local HTTP server object that the test fills with
 * JSON records, starts on a free port and stops in finally. Each test sets the adapter's server,
 * credentials, rooms and range, overrides setAdapterEvents to store the result in handed through
 * run, and checks that only the records of configured rooms come back. setUp prepares, once for
 * all tests, a temporary events directory with a spool folder and an empty routing file. Two tests
 * check jobs that end without handing on events, and the mail test needs an external IMAP server
 * and is skipped without one.
 */
package de.tordelia.wizepanel.eventmanager.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.AscTimeTablesAdapter;
import de.tordelia.wizepanel.core.adapters.DEAEMSAdapter;
import de.tordelia.wizepanel.core.adapters.ExchangeEMailAdapter;
import de.tordelia.wizepanel.core.adapters.ExchangeEWSAdapter;
import de.tordelia.wizepanel.core.adapters.ExchangeEWSOnlineAdapter;
import de.tordelia.wizepanel.core.adapters.ExchangeGraphAdapter;
import de.tordelia.wizepanel.core.adapters.WebUntisAdapter;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.eventmanager.adapters.asc_timetables.AscTimeTablesTask;
import de.tordelia.wizepanel.eventmanager.adapters.dea_ems.DeaEmsTask;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.MSEWSTask;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews_online.MSEWSOnlineTask;
import de.tordelia.wizepanel.eventmanager.adapters.ms_exchange_aaa.ExchangeMailTask;
import de.tordelia.wizepanel.eventmanager.adapters.ms_graph.MSGraphTask;
import de.tordelia.wizepanel.eventmanager.adapters.webuntis.WebUntisTask;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standins.AscStandIn;
import standins.DeaEmsStandIn;
import standins.EwsStandIn;
import standins.WebUntisStandIn;

/**
 * Each network adapter's job, built from its configuration as the launcher does after the licence
 * check, runs once against its stand-in on 127.0.0.1 and hands on the events computed from the
 * stand-in's data.
 */
class NetworkAdaptersTest {

	/**
	 * Tomorrow in yyyy-MM-dd form, so every booking lies inside the 7-day range the tests set. The
	 * WebUntis and mail tests remove the dashes for their own date formats.
	 */
	static final String DAY = LocalDate.now().plusDays(1).toString();
	/**
	 * Set by each overriding setAdapterEvents. run clears it first, so null means the job handed
	 * nothing on.
	 */
	static List<CalendarEvent> handed;

	@BeforeAll
	static void setUp() throws Exception {
		WpSystemLocator.getLocator().setEventHistoryDuration("3600000");
		File events = Files.createTempDirectory("events").toFile();
		// The spool folder must exist in advance: the mail test counts the files the job writes
		// into it.
		new File(events, "spool").mkdir();
		WpSystemLocator.getLocator().setProperty(WpSystemLocator.WpSystemLocatorPropType.EVENTS_DIR, events.getPath());
		// Events look their target up in the routing table: an empty one will do.
		File routing = File.createTempFile("upirouting", ".xml");
		Files.writeString(routing.toPath(), "<UpiRoutingV3/>");
		WpSystemLocator.getLocator().setProperty(WpSystemLocator.WpSystemLocatorPropType.UPI_ROUTING_FILE, routing.getPath());
	}

	/** Runs the job once and returns the events it handed on (null: none). */
	static List<CalendarEvent> run(AdapterJob job) throws Throwable {
		handed = null;
		job.singleRun();
		return handed;
	}

	/**
	 * Two bookings are identical except for id and mailbox. Only room1's mailbox is in calendars,
	 * so each of the two jobs must return exactly one event.
	 */
	@Test
	void msEwsAndEwsOnline() throws Throwable {
		EwsStandIn ews = new EwsStandIn();
		ews.bookings.put(new JSONObject().put("id", "A1").put("changeKey", "k1").put("mailbox", "room1@example.org")
				.put("subject", "Board meeting").put("location", "Room 1").put("start", DAY + "T09:00:00Z").put("end", DAY + "T10:00:00Z")
				.put("organizer", "Bob").put("organizerMail", "bob@example.org").put("reminder", 15));
		// Copies the first booking through its JSON text, so the id and mailbox changes apply to
		// the copy only.
		ews.bookings.put(new JSONObject(ews.bookings.getJSONObject(0).toString()).put("id", "B1").put("mailbox", "room2@example.org"));
		// start(0) binds a free port and returns it; the same URL serves both the SOAP adapter and
		// the online adapter.
		String url = "http://127.0.0.1:" + ews.start(0) + "/EWS/Exchange.asmx";
		try {
			ExchangeEWSAdapter soap = new ExchangeEWSAdapter("ews");
			ExchangeEWSOnlineAdapter api = new ExchangeEWSOnlineAdapter("ews-online");
			// Both configurations share AbstractAdapterConfiguration, so one loop gives them the
			// same server, credentials, calendar list and 7-day range.
			for (AbstractAdapterConfiguration cfg : new AbstractAdapterConfiguration[] { soap, api }) {
				cfg.setData("server", url);
				cfg.setData("user", "user");
				cfg.setPassword("secret");
				cfg.setData("calendars", List.of("room1@example.org"));
				cfg.setRangeDays(7);
			}
			List<CalendarEvent> events = run(new MSEWSTask(LogManager.getLogger(), soap, null) {
				@Override protected void setAdapterEvents(List<CalendarEvent> e) { handed = e; }
			});
			assertEquals(1, events.size());
			assertEquals("Board meeting", events.get(0).getSummary());
			events = run(new MSEWSOnlineTask(LogManager.getLogger(), api, null) {
				@Override protected void setAdapterEvents(List<CalendarEvent> e) { handed = e; }
			});
			assertEquals(1, events.size());
			assertEquals("Board meeting", events.get(0).getSummary());
		} finally {
			ews.stop();
		}
	}

	@Test
	void deaEmsSoap12() throws Throwable {
		// Two bookings share bookingId 42 but sit in rooms 7 and 8. Only room 7 is configured,
		// through createSaveableIDRoomTag, so one event survives, and its expected UID joins 42
		// and 7.
		DeaEmsStandIn ems = new DeaEmsStandIn("ems", "secret");
		ems.rooms.put(new JSONObject().put("id", "7").put("name", "Aula").put("building", "Main"));
		for (String room : new String[] { "7", "8" }) {
			ems.bookings.put(new JSONObject().put("bookingId", 42).put("reservationId", room).put("roomId", room).put("eventName", "Concert")
					.put("start", DAY + "T09:00:00").put("end", DAY + "T10:00:00").put("changed", "1").put("status", "-14"));
		}
		DEAEMSAdapter cfg = new DEAEMSAdapter("ems");
		// The URL path and the SOAP 1.2 flag set below select the protocol variant this test
		// covers.
		cfg.setServer("http://127.0.0.1:" + ems.start(0) + "/EMSAPI/Service.asmx");
		cfg.setUser("ems");
		cfg.setPassword("secret");
		cfg.setSoap1_2(true);
		cfg.setRooms(List.of(DEAEMSAdapter.createSaveableIDRoomTag("7", "Aula")));
		cfg.setRangeDays(7);
		try {
			List<CalendarEvent> events = run(new DeaEmsTask(LogManager.getLogger(), cfg, null) {
				@Override protected void setAdapterEvents(List<CalendarEvent> e) { handed = e; }
			});
			assertEquals(1, events.size());
			assertEquals("dea-ems-42-7", events.get(0).getUID());
		} finally {
			ems.stop();
		}
	}

	@Test
	void webUntis() throws Throwable {
		WebUntisStandIn untis = new WebUntisStandIn("teacher", "secret");
		String day = DAY.replace("-", "");
		// The lesson refers to room R101 by id 4. Its date is an int in yyyyMMdd form and its
		// times are ints of the form hmm, so 745 means 7:45. The school year is wide enough to
		// cover tomorrow, and the expected SUBJECT_LONG comes from the su entry's longname.
		untis.rooms.put(new JSONObject().put("id", 4).put("name", "R101").put("longname", "Lab"));
		untis.schoolyears.put(new JSONObject().put("id", 1).put("name", "year").put("startDate", 20000101).put("endDate", 20991231));
		untis.lessons.put(new JSONObject().put("id", 1).put("room", 4).put("date", Integer.parseInt(day)).put("startTime", 745).put("endTime", 830)
				.put("su", new JSONArray().put(new JSONObject().put("name", "M").put("longname", "Maths"))));
		WebUntisAdapter cfg = new WebUntisAdapter("untis");
		cfg.setServer("http://127.0.0.1:" + untis.start(0) + "/WebUntis/jsonrpc.do");
		cfg.setUser("teacher");
		cfg.setPassword("secret");
		cfg.setSchool("Test School");
		cfg.setTimezone("Europe/Berlin");
		cfg.setRooms(new String[] { "R101" });
		cfg.setRangeDays(7);
		try {
			List<CalendarEvent> events = run(new WebUntisTask(LogManager.getLogger(), cfg, null) {
				@Override protected void setAdapterEvents(List<CalendarEvent> e) { handed = e; }
			});
			assertEquals(1, events.size());
			assertEquals("Maths", events.get(0).getPlaceholder("SUBJECT_LONG", null));
		} finally {
			untis.stop();
		}
	}

	@Test
	void ascTimeTables() throws Throwable {
		AscStandIn asc = new AscStandIn();
		asc.rooms.put("r1", "Room 1");
		// The second lesson is a copy moved to r2, which is not configured, so one event remains.
		// Its classes array 5a, 5b must come out joined with a comma and a space in the
		// PLACEHOLDER_CLASSES placeholder.
		asc.lessons.put(new JSONObject().put("id", "c1").put("room", "r1").put("date", DAY).put("start", "08:00").put("end", "08:45")
				.put("subject", "Maths").put("classes", new JSONArray().put("5a").put("5b")));
		asc.lessons.put(new JSONObject(asc.lessons.getJSONObject(0).toString()).put("room", "r2"));
		AscTimeTablesAdapter cfg = new AscTimeTablesAdapter("asc");
		cfg.setServer("http://127.0.0.1:" + asc.start(0) + "/timetable");
		cfg.setRooms(List.of("r1"));
		cfg.setRangeDays(7);
		try {
			List<CalendarEvent> events = run(new AscTimeTablesTask(LogManager.getLogger(), cfg, null) {
				@Override protected void setAdapterEvents(List<CalendarEvent> e) { handed = e; }
			});
			assertEquals(1, events.size());
			assertEquals("5a, 5b", events.get(0).getPlaceholder(AscTimeTablesAdapter.PLACEHOLDER_CLASSES, null));
		} finally {
			asc.stop();
		}
	}

	/** A mistake in the configuration (empty server) stops the job without events. */
	@Test
	void emptyServer() throws Throwable {
		// Besides the empty server, no user, password or SOAP flag is set, and the room is the
		// literal 7:Aula. The assertion needs setAdapterEvents never to be called.
		DEAEMSAdapter cfg = new DEAEMSAdapter("ems-empty");
		cfg.setServer("");
		cfg.setRooms(List.of("7:Aula"));
		cfg.setRangeDays(7);
		assertNull(run(new DeaEmsTask(LogManager.getLogger(), cfg, null) {
				@Override protected void setAdapterEvents(List<CalendarEvent> e) { handed = e; }
			}));
	}

	/** Graph's addresses are fixed in the code: only the path without network is tried. */
	@Test
	void msGraphWithoutCalendarsStops() throws Throwable {
		// A configuration with nothing set. The test calls run() instead of singleRun, so handed
		// is cleared by hand.
		ExchangeGraphAdapter cfg = new ExchangeGraphAdapter("graph");
		handed = null;
		new MSGraphTask(LogManager.getLogger(), cfg, null) {
			@Override protected void setAdapterEvents(List<CalendarEvent> e) { handed = e; }
		}.run();
		assertNull(handed);
	}

	/** The mailbox is dovecot on 127.0.0.1 (stubs/imap); skipped without dovecot or root (it starts it). */
	@Test
	void msEmail() throws Throwable {
		// Both conditions must hold: the binary must be executable and the JVM must run as root,
		// otherwise the test is reported as skipped, not failed.
		assumeTrue(new File("/usr/sbin/dovecot").canExecute() && "root".equals(System.getProperty("user.name")));
		File dir = Files.createTempDirectory("imap").toFile();
		// 14000 plus the process id modulo 1000, so pid 12345 gives 14345 and parallel test JVMs
		// usually pick different ports.
		int port = 14000 + (int) (ProcessHandle.current().pid() % 1000);
		// The script gets the folder, port, user and password, and must exit with 0 before
		// anything connects.
		assertEquals(0, new ProcessBuilder("sh", "stubs/imap/dovecot-standin.sh", dir.getPath(), "" + port, "room1", "secret").inheritIO().start().waitFor());
		try {
			// A JVM-wide property that the sessions built below from System.getProperties() use as
			// their IMAP port.
			System.setProperty("mail.imap.port", "" + port);
			Store store = Session.getInstance(System.getProperties()).getStore("imap");
			store.connect("127.0.0.1", "room1", "secret");
			// Creates this folder in the mailbox and appends one invitation whose body is a
			// text/calendar REQUEST with SUMMARY Review.
			Folder f = store.getFolder("Gel\u00f6schte Objekte");
			f.create(Folder.HOLDS_MESSAGES);
			MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()));
			m.setSubject("Invitation");
			m.setContent("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:mail-1\r\nDTSTAMP:20240101T000000Z\r\n"
					+ "DTSTART:" + DAY.replace("-", "") + "T090000Z\r\nDTEND:" + DAY.replace("-", "") + "T100000Z\r\nSUMMARY:Review\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n",
					"text/calendar; method=REQUEST");
			m.saveChanges();
			f.appendMessages(new Message[] { m });
			store.close();

			ExchangeEMailAdapter cfg = new ExchangeEMailAdapter("mail");
			cfg.setServer("127.0.0.1");
			cfg.setUser("room1");
			cfg.setPassword("secret");
			// The job must write what it found as a file into the spool folder from setUp; exactly
			// one file containing SUMMARY:Review is expected.
			new ExchangeMailTask(LogManager.getLogger(), cfg, null).singleRun();
			File[] spooled = new File(WpSystemLocator.getLocator().getEventsDir(), "spool").listFiles();
			assertEquals(1, spooled.length);
			assertTrue(Files.readString(spooled[0].toPath()).contains("SUMMARY:Review"));
		} finally {
			// Stops the mail server with the dovecot.conf path inside dir, even when an assertion
			// above failed.
			new ProcessBuilder("doveadm", "-c", dir + "/dovecot.conf", "stop").start().waitFor();
		}
	}
}
