/*
 * Runs the whole server as a separate process against a local dispatcher and drives it through the
 * UPI client. The config files are written before the server starts. The test then logs in, posts
 * an ICS event, and polls NEXT_EVENTS and the dispatcher's flags until the event and an image
 * packet appear. Finally it adds an energy-saver adapter and waits for the wake-up packet. Every
 * poll has a bound, so a stuck stage fails rather than hangs.
 */
package de.tordelia.wizepanel.eventmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.misc.InputByteStream;
import de.tordelia.wizepanel.core.server.WPServerConstants;
import de.tordelia.wizepanel.prot.basic.CommPacket;
import de.tordelia.wizepanel.TestServer;
import de.tordelia.wizepanel.stub.dispatcher.StandInDispatcher;
import de.tordelia.wizepanel.templates.Template;
import de.tordelia.wizepanel.templates.elements.TemplateElement;
import de.tordelia.wizepanel.templates.elements.TemplateElementText;
import de.tordelia.wizepanel.upi.client.WpUpiClient;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server program on a copy of home/ with the stand-in dispatcher as its router: a simple event
 * posted through the admin command reaches the simple-events job, the scheduler and NEXT_EVENTS,
 * its target's template is rendered and the image is sent to the stand-in for the target's panel;
 * the energy-saver job, added later, sends the panel its wake-up time.
 */
class PipelineTest {
	@TempDir
	Path dir;
	/**
	 * Volatile because the dispatcher's thread writes these flags while the test thread polls
	 * them.
	 */
	volatile boolean imageSent;
	volatile int wakeupSent = -1; // minutes of the last wake-up command to 23020

	@Test
	void simpleEventReachesThePanel() throws Exception {
		StandInDispatcher router = new StandInDispatcher(0, List.of(23020)) {
			@Override
			public synchronized CommPacket answer(CommPacket p) throws WizePanelExceptions {
				// The |= keeps the flag set once a command 0x0a packet to 23020 has passed.
				imageSent |= p.commandHeader().getCommandId() == 0x0a && p.commandHeader().getDestAddr() == 23020;
				if (p.commandHeader().getCommandId() == 0x07 && p.commandHeader().getDestAddr() == 23020)
					wakeupSent = new InputByteStream(p.commandPayload()).get16bit();
				return super.answer(p);
			}
		};
		router.start();
		int port = TestServer.freePort();
		Path home = TestServer.copyHome(dir, port);
		// Appended to the copied properties: a free port for dispatcher requests and a backup
		// interval of 1.
		Files.writeString(home.resolve("conf/wpserver.properties"), "wpserver.dispatchers_request_port=" + TestServer.freePort()
				+ "\nwpserver.backup_routing_interval=1\n", StandardOpenOption.APPEND);
		// Replaces the routing table with one router, R1, at the dispatcher's port. It holds one
		// target whose id 23020 matches the address the dispatcher watches and whose name room1
		// the rules and the event use.
		Files.writeString(home.resolve("system/upirouting.xml"), "<UpiRoutingV3><routerList><router><id>R1</id><params><ip>127.0.0.1</ip><port>"
				+ router.getPort() + "</port><name>r1</name></params><targetList><target><id>23020</id><params><name>room1</name></params>"
				+ "</target></targetList></router></routerList></UpiRoutingV3>");
		StringBuilder rules = new StringBuilder("<db>");
		// Three rules for room1, all pointing at door.zip: two also require TEMPLATE blank or
		// many, and the empty kind adds no TEMPLATE condition.
		for (String kind : new String[] { "blank", "many", "" })
			rules.append("<rule><regexp field=\"TARGET_NAME\" value=\"room1\"/>").append(kind.isEmpty() ? "" : "<regexp field=\"TEMPLATE\" value=\"" + kind + "\"/>")
					.append("<template name=\"door.zip\"/></rule>");
		Files.writeString(home.resolve("system/rules.xml"), rules + "</db>");
		Template t = new Template();
		t.createNew("Door", "Room 1", "800x600x4xWizePanel 6.0", Color.WHITE, "true");
		TemplateElement text = new TemplateElementText(t);
		// A single text element bound to the SUMMARY placeholder, cloned into the template before
		// it is saved as door.zip.
		for (String[] kv : new String[][] { { "attr.w", "800" }, { "attr.h", "60" }, { "attr.font", "Dialog-BOLD-30" }, { "placeholder", "SUMMARY" } })
			text.setAttribute(kv[0], kv[1]);
		t.addElement(t.cloneElement(text), false, false, true);
		t.writeTo(home.resolve("system/templates/door.zip").toString());
		// Left without its two closing braces so that both files can extend it: the first adapters
		// file adds }}, and the later ADAPTERS_PUT body adds the energy entry plus }}}.
		String simple = "{\"adapters\":{\"simple\":{\"type\":\"tordelia-simple-events\",\"enabled\":\"true\",\"interval\":\"1m\",\"calendars\":\"[\\\"room1\\\"]\"}";
		Files.writeString(home.resolve("conf/adapters.properties"), simple + "}}");

		Process server = TestServer.start(dir, home);
		try {
			WpUpiClient client = new WpUpiClient("127.0.0.1", port);
			String login = "login/p1/" + WpUtils.sha1("user") + "/" + WpUtils.sha1("") + "/" + WPServerConstants.VERSION;
			// The server is still starting, so login is retried every 500 ms for up to 60 s, while
			// ok turns connection errors into false.
			for (int i = 0; i < 120 && !ok(client, login, ""); i++)
				Thread.sleep(500);
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			long now = System.currentTimeMillis();
			// The event runs from 10 minutes before now (600000 ms) to an hour after (3600000 ms),
			// so it is current while the test runs.
			String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//t//EN\r\nBEGIN:VEVENT\r\nUID:e1\r\nDTSTAMP:" + f.format(new Date(now))
					+ "\r\nDTSTART:" + f.format(new Date(now - 600000)) + "\r\nDTEND:" + f.format(new Date(now + 3600000))
					+ "\r\nSUMMARY:Standup\r\nX-WIZEPANEL:{\"TargetStationPath\":\"room1\"}\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
			assertTrue(ok(client, "action/p1", "SIMPLE_EVENTS_PUT_EVENT 0 " + new JSONObject().put("id", "e1").put("raw", ics)));
			String next = "";
			// Polls for up to 90 s (180 × 500 ms) until both an image packet and the Standup
			// summary have appeared.
			for (int i = 0; i < 180 && !(imageSent && next.contains("Standup")); i++) {
				Thread.sleep(500);
				next = client.requestPut("action/p1", "NEXT_EVENTS 0 1").getData();
			}
			assertTrue(next.contains("\"subject\":\"Standup\""), next);
			assertTrue(imageSent, Files.readString(dir.resolve("server.log")));
			// the backup task (every second here) copies the panel's reported wake-up (5 min) into the routing
			// table, whose entry has no required wake-up (0: unset)
			for (int i = 0; i < 60 && !client.requestPut("action/p1", "ROUTING 0 get x").getData().contains("\"latency\":300"); i++)
				Thread.sleep(500);
			// energy-saver outside its sleep period (from 0 to 0 h: empty) wakes the panel at its reported wake-up
			assertTrue(ok(client, "action/p1", "ADAPTERS_PUT 0 " + simple + ",\"energy\":{\"type\":\"energy-saver\",\"enabled\":\"true\","
					+ "\"interval\":\"1m\",\"time_from\":\"0\",\"time_to\":\"0\",\"calendars\":\"[\\\"room1\\\"]\"}}}"));
			// Waits up to 30 s for a command 0x07 packet to 23020 to set wakeupSent.
			for (int i = 0; i < 60 && wakeupSent == -1; i++)
				Thread.sleep(500);
			assertEquals(5, wakeupSent);
		} finally {
			// Both the server JVM and the dispatcher are shut down even when an assertion fails.
			server.destroyForcibly();
			router.close();
		}
	}

	/**
	 * Any exception counts as a failed request, so the polling loops keep retrying while the
	 * server is unreachable.
	 */
	static boolean ok(WpUpiClient client, String path, String body) {
		try {
			return client.requestPut(path, body).isOk();
		} catch (Exception e) {
			return false;
		}
	}
}
