/*
 * Runs each file- and web-based adapter job once, with a temporary events directory that setUp
 * prepares before any test. Each test builds an adapter configuration and wraps the matching task
 * in an anonymous subclass. That subclass overrides setAdapterEvents or setAdapterContent to store
 * what the job hands on in the static handed or content field, and the test then calls singleRun,
 * mostly through run. Warnings are checked by adapter name and message text in the process-wide
 * Warnings list. The last test feeds an EventScheduler, lets an AggregateTask read from it, and
 * then removes one adapter's events from a fresh scheduler.
 */
package de.tordelia.wizepanel.eventmanager.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tordelia.wizepanel.core.adapters.AggregateAdapter;
import de.tordelia.wizepanel.core.adapters.CsvAdapter;
import de.tordelia.wizepanel.core.adapters.GoogleCalendarAdapter;
import de.tordelia.wizepanel.core.adapters.HttpGeneralAdapter;
import de.tordelia.wizepanel.core.adapters.ICalendarAdapter;
import de.tordelia.wizepanel.core.adapters.SystemMonitorAdapter;
import de.tordelia.wizepanel.core.adapters.TordeliaSimpleEventsAdapter;
import de.tordelia.wizepanel.core.adapters.XMLAdapter;
import de.tordelia.wizepanel.core.adapters.types.CsvAdapterFormat;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.core.warnings.WarningListEntry;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.FileAdapterManager;
import de.tordelia.wizepanel.eventmanager.adapters.aggregate.AggregateTask;
import de.tordelia.wizepanel.eventmanager.adapters.csv.CsvTask;
import de.tordelia.wizepanel.eventmanager.adapters.googlecal.GoogleCalendarTask;
import de.tordelia.wizepanel.eventmanager.adapters.http_general.HttpGeneralTask;
import de.tordelia.wizepanel.eventmanager.adapters.icalendar.ICalendarTask;
import de.tordelia.wizepanel.eventmanager.adapters.simple_events.SimpleEventsTask;
import de.tordelia.wizepanel.eventmanager.adapters.systemmonitor.SystemMonitorTask;
import de.tordelia.wizepanel.eventmanager.adapters.xml.XMLTask;
import de.tordelia.wizepanel.eventmanager.cache.CacheResult;
import de.tordelia.wizepanel.eventmanager.content.CalendarContent;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;
import de.tordelia.wizepanel.server.Warnings;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator.WpUpiServerLocatorPropType;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.simple_events.SimpleEventsServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standins.FileSourceStandIn;

/**
 * The file and web adapters (licensed: their jobs are built from a configuration, as the launcher
 * does after the licence check), the base-package jobs, and one pass through the event scheduler.
 */
class FileAdaptersTest {

	/**
	 * Temporary root shared by all tests: setUp places the events directory and the two
	 * server-locator files in it, and the CSV, ics, xml and web tests create their files or
	 * subfolders here.
	 */
	static Path dir;
	/**
	 * Written by the overriding setAdapterEvents in each anonymous task. It is static so that
	 * those subclasses and run share it, and run sets it to null before each job, so a job that
	 * hands nothing on leaves null.
	 */
	static List<CalendarEvent> handed;
	/**
	 * Set by the HttpGeneralTask override of setAdapterContent and never reset, so after the
	 * second run in the web test it still holds what the first run handed on.
	 */
	static CalendarContent content;
	/**
	 * One hour in milliseconds, the unit for every offset from now in the test data: for example,
	 * 100 * 24 * H is one hundred days.
	 */
	static final long H = 3600000L;

	/**
	 * Runs once before all tests because the locators are process-wide singletons, so every
	 * adapter created later sees the same events directory and file settings.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		dir = Files.createTempDirectory("adapters");
		WpSystemLocator.getLocator().setEventHistoryDuration("0");
		WpSystemLocator.getLocator().setProperty(WpSystemLocator.WpSystemLocatorPropType.EVENTS_DIR, dir.toString());
		// Each property is set under its getName() value, but the file is named by the constant's
		// name(), so the simple-events database lives at dir/SIMPLE_EVENTS_DB_FILE.
		for (WpUpiServerLocatorPropType t : new WpUpiServerLocatorPropType[] { WpUpiServerLocatorPropType.SCHADCHEN_CFG_FILE, WpUpiServerLocatorPropType.SIMPLE_EVENTS_DB_FILE })
			WpUpiServerStaticFactory.getServerLocator().setProperty(t.getName(), dir.resolve(t.name()).toString());
	}

	/**
	 * Builds a one-event iCalendar text with CRLF line ends, UID and SUMMARY both set to uid, a
	 * start that lies from milliseconds after now, and a length of H. location must be a whole
	 * property line ending in CRLF, or empty. Times carry no zone suffix: with from = -H/2 the
	 * event began half an hour ago and ends in half an hour.
	 */
	static String ics(String uid, String location, long from) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//t//EN\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:" + f.format(new Date())
				+ "\r\nDTSTART:" + f.format(new Date(System.currentTimeMillis() + from)) + "\r\nDTEND:"
				+ f.format(new Date(System.currentTimeMillis() + from + H)) + "\r\nSUMMARY:" + uid + "\r\n" + location + "END:VEVENT\r\nEND:VCALENDAR\r\n";
	}

	/** Runs the job once and returns the events it handed on (null: none). */
	static List<CalendarEvent> run(AdapterJob job) throws Throwable {
		// Cleared first, so a null result means this run handed nothing on rather than showing a
		// value left by an earlier test.
		handed = null;
		job.singleRun();
		return handed;
	}

	/**
	 * Scans the global warning list for an entry whose source_details equals the adapter name and
	 * whose message contains text. Warnings build up across tests, so a match can also come from
	 * an earlier run under the same adapter name.
	 */
	static boolean warned(String adapter, String text) {
		for (WarningListEntry w : Warnings.getInstance().toList(false))
			if (w.source_details.equals(adapter) && w.message.contains(text))
				return true;
		return false;
	}

	/**
	 * Three rows: room1 in the next two hours, roomX in the same slot, and room1 a hundred days
	 * out. With rooms = [room1] and rangeDays = 30 only the first row survives, so one row tests
	 * the room filter and another tests the range filter.
	 */
	@Test
	void csvKeepsTheRowsOfItsRoomsWithinRange() throws Throwable {
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		String start = f.format(new Date(System.currentTimeMillis() + H)), end = f.format(new Date(System.currentTimeMillis() + 2 * H));
		File csv = dir.resolve("rooms.csv").toFile();
		Files.writeString(csv.toPath(), "room1;" + start + ";" + end + ";Board\nroomX;" + start + ";" + end + ";Other\nroom1;"
				+ f.format(new Date(System.currentTimeMillis() + 100 * 24 * H)) + ";" + f.format(new Date(System.currentTimeMillis() + 101 * 24 * H)) + ";Later\n");
		CsvAdapter cfg = new CsvAdapter("csv");
		CsvAdapterFormat fmt = new CsvAdapterFormat();
		// Column numbers start at 1 here: target, start and end are columns 1 to 3, and column 4
		// feeds the SUMMARY placeholder, which matches the four semicolon-separated fields of each
		// row.
		fmt.setTargetCol(1); fmt.setStartTimeDateCol(2); fmt.setEndTimeDateCol(3); fmt.setPlaceholders(Map.of("SUMMARY", 4));
		cfg.setFormat(fmt);
		cfg.setCsvFile(csv.getAbsolutePath());
		cfg.setRooms(List.of("room1"));
		cfg.setRangeDays(30);
		// The third constructor argument, which takes the scheduler in the last test, is null
		// here; the override stores the events in handed.
		List<CalendarEvent> events = run(new CsvTask(LogManager.getLogger(), cfg, null) {
			@Override protected void setAdapterEvents(List<CalendarEvent> e) { handed = e; }
		});
		assertEquals(1, events.size());
		assertEquals("Board", events.get(0).getSummary());
		assertEquals("room1", events.get(0).getTargetName());
	}

	@Test
	void icalendarTakesItsRoomsAndDeletesFilesWithOnlyOtherLocations() throws Throwable {
		// a.ics is located in room1 and b.ics only in hall. The job must keep room1's event,
		// delete b.ics because none of its locations is configured, and warn about the ignored
		// location.
		Path watch = Files.createDirectories(dir.resolve("ics"));
		Files.writeString(watch.resolve("a.ics"), ics("review", "LOCATION:room1\r\n", H));
		Files.writeString(watch.resolve("b.ics"), ics("elsewhere", "LOCATION:hall\r\n", H));
		ICalendarAdapter cfg = new ICalendarAdapter("ical");
		cfg.setWatchDir(watch.toString());
		cfg.setRooms(List.of("room1"));
		List<CalendarEvent> events = run(new ICalendarTask(LogManager.getLogger(), cfg, null) {
			@Override protected void setAdapterEvents(List<CalendarEvent> e) { handed = e; }
		});
		assertEquals(1, events.size());
		assertEquals("room1", events.get(0).getTargetName());
		assertFalse(watch.resolve("b.ics").toFile().exists());
		assertTrue(warned("ical", "Ignoring location: hall"));
	}

	@Test
	void xmlFileBecomesAnEventWithItsPlaceholders() throws Throwable {
		// The folder holds one WpEvent document: SourceName picks the target and the Placeholders
		// list supplies SUMMARY. The adapter's server field takes the folder path here, not a URL.
		Path watch = Files.createDirectories(dir.resolve("xml"));
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		Files.writeString(watch.resolve("t.xml"), "<WpEvent><Start>" + f.format(new Date(System.currentTimeMillis() + H)) + "</Start><End>"
				+ f.format(new Date(System.currentTimeMillis() + 2 * H)) + "</End><SourceName>room1</SourceName><Placeholders><Placeholder>"
				+ "<Name>SUMMARY</Name><Value>Training</Value></Placeholder></Placeholders></WpEvent>");
		XMLAdapter cfg = new XMLAdapter("xml");
		cfg.setData("server", watch.toString());
		cfg.setData("rooms", List.of("room1"));
		List<CalendarEvent> events = run(new XMLTask(LogManager.getLogger(), cfg, null) {
			@Override protected void setAdapterEvents(List<CalendarEvent> e) { handed = e; }
		});
		assertEquals(1, events.size());
		assertEquals("Training", events.get(0).getSummary());
	}

	@Test
	void webSourcesHttpGeneralAndGoogleCalendar() throws Throwable {
		// The web folder is served over HTTP; start(0) binds a free port and returns it, and stop
		// in finally releases the port even when an assertion fails.
		Path web = Files.createDirectories(dir.resolve("web"));
		// Two entries. room2 has an HTML-wrapped TITLE, which the assertion expects with its tags
		// stripped. The second entry gives hall under name instead of target_name, which produces
		// the 'Target not specified' warning.
		Files.writeString(web.resolve("c.json"), "[{\"target_name\":\"room2\",\"placeholders\":{\"TITLE\":\"<b>Welcome</b>\"}},{\"name\":\"hall\",\"placeholders\":{}}]");
		Files.writeString(web.resolve("cal.ics"), ics("gc", "", H));
		FileSourceStandIn src = new FileSourceStandIn(web.toString());
		String url = "http://127.0.0.1:" + src.start(0) + "/";
		try {
			HttpGeneralAdapter http = new HttpGeneralAdapter("web");
			http.setData("server", url + "c.json");
			http.setRooms(new String[] { "room2" });
			// This job hands on single CalendarContent objects, so the override is
			// setAdapterContent and not setAdapterEvents.
			HttpGeneralTask job = new HttpGeneralTask(LogManager.getLogger(), http, null) {
				@Override protected void setAdapterContent(CalendarContent c) { content = c; }
			};
			job.singleRun();
			assertEquals("room2", content.target_name);
			assertEquals("Welcome", content.data.get("TITLE"));
			assertTrue(warned("web", "Target not specified in adapter: hall"));
			// A mistake: the empty server field only adds an adapter error.
			http.setData("server", "");
			// The same job object runs again after its configuration changed, and the assertion
			// expects the new empty server to take effect.
			job.singleRun();
			assertTrue(warned("web", "Could not connect to the server"));

			GoogleCalendarAdapter g = new GoogleCalendarAdapter("google");
			g.setData("server", url + "cal.ics");
			// The configured room EVENTS becomes the event's target, and the expected UID is the
			// adapter name followed by the feed's UID: google plus gc.
			g.setData("rooms", List.of("EVENTS"));
			List<CalendarEvent> events = run(new GoogleCalendarTask(LogManager.getLogger(), g, null) {
				@Override protected void setAdapterEvents(List<CalendarEvent> e) { handed = e; }
			});
			assertEquals("EVENTS", events.get(0).getTargetName());
			assertEquals("googlegc", events.get(0).getUID());
		} finally {
			src.stop();
		}
	}

	@Test
	void systemMonitorReportsAMailItCannotSend() throws Throwable {
		// Binds port 0 to learn a free port and closes it at once, so nothing listens on the SMTP
		// port set below and sending fails.
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// A system property, so this SMTP port stays set for the rest of the JVM.
		System.setProperty("mail.smtp.port", String.valueOf(closed));
		SystemMonitorAdapter cfg = new SystemMonitorAdapter("monitor");
		cfg.setData("server", "127.0.0.1");
		cfg.setUser("server@example.org");
		cfg.setTo(List.of("admin@example.org"));
		cfg.useSSL(false);
		cfg.setSummaryTime(-1);
		// Adds a target error so the monitor has something to report; its failure to mail it must
		// then show up among the warnings under monitor.
		Warnings.getInstance().addTargetError("room1", "Low battery level < 15%");
		new SystemMonitorTask(LogManager.getLogger(), cfg, null).singleRun();
		assertTrue(warned("monitor", "Could not send email"));
	}

	@Test
	void simpleEventsThroughTheSchedulerAndAggregated() throws Throwable {
		EventScheduler scheduler = new EventScheduler();
		TordeliaSimpleEventsAdapter se = new TordeliaSimpleEventsAdapter("simple");
		se.setRooms(List.of("room1"));
		AggregateAdapter agg = new AggregateAdapter("lobby");
		// Sources are keyed by adapter name and room through sourceKey. The same key maps to
		// ARROWS[3], which the aggregated event must carry as its ARROW placeholder.
		agg.setSourceEntries(List.of(AggregateAdapter.sourceKey("simple", "room1")));
		agg.setSourceArrows(Map.of(AggregateAdapter.sourceKey("simple", "room1"), AggregateAdapter.ARROWS[3]));
		// Both configurations go into FileAdapterManager's adapter list before any job runs.
		FileAdapterManager.getManager().getAllAdapters().addAll(List.of(se, agg));
		// The event began half an hour ago (-H/2) and lasts another half hour; its X-WIZEPANEL
		// property names room1 as TargetStationPath.
		SimpleEventsServer.getServer().addEvent("s1", ics("s1", "X-WIZEPANEL:{\"TargetStationPath\":\"room1\"}\r\n", -H / 2));

		new SimpleEventsTask(LogManager.getLogger(), se, scheduler).singleRun();
		List<CacheResult> next = scheduler.getNextEvents(1);
		assertEquals(2, next.size()); // room1 and its _Overview copy
		// As with google and gc, the UID is the adapter name followed by the event's UID.
		assertEquals("simples1", next.get(0).getEvent().getUID());

		// Given the same scheduler, so the aggregate reads room1's event from the results the
		// simple-events job put there.
		List<CalendarEvent> events = run(new AggregateTask(LogManager.getLogger(), agg, scheduler) {
			@Override protected void setAdapterEvents(List<CalendarEvent> e) { handed = e; }
		});
		assertEquals(1, events.size());
		assertEquals(AggregateAdapter.TARGET_NAME, events.get(0).getTargetName());
		assertEquals(AggregateAdapter.ARROWS[3], events.get(0).getPlaceholder("ARROW", null));

		// removed before its events were next looked at, the adapter takes them along
		EventScheduler later = new EventScheduler();
		// A fresh scheduler holds only this run's events, so after removeAdapterStuff the
		// next-events list must be empty.
		new SimpleEventsTask(LogManager.getLogger(), se, later).singleRun();
		later.removeAdapterStuff("simple");
		assertEquals(List.of(), later.getNextEvents(1));
	}
}
