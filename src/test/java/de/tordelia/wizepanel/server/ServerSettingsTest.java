/*
 * Runs the server in a child process on a copied home whose routing table names one router, R1, at
 * a StandInDispatcher serving panels 23020 and 23021. Before launch, start appends a free
 * dispatcher-request port and a one-second routing backup interval to the properties, then polls
 * login until the server answers. Tests run in method-name order, and the z prefix keeps the
 * import test last because it replaces the routing table and users. Each change is checked through
 * the UPI client's GET resources or through the routing XML saved to disk.
 */
package de.tordelia.wizepanel.server;

import static org.junit.jupiter.api.Assertions.*;

import de.tordelia.wizepanel.TestServer;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.server.WPServerConstants;
import de.tordelia.wizepanel.stub.dispatcher.StandInDispatcher;
import de.tordelia.wizepanel.upi.client.WpUpiClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The server program with the stand-in dispatcher as router R1: target settings, reported wake-up times, import and export. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ServerSettingsTest {
	@TempDir
	static Path dir;
	static Path home;
	static StandInDispatcher router;
	static Process server;
	static WpUpiClient upi;

	/**
	 * Builds routing XML with R1 at the dispatcher's current port and one target per id, so router
	 * must already be started.
	 */
	static String table(String... targets) {
		StringBuilder t = new StringBuilder("<UpiRoutingV3><routerList><router><id>R1</id><params><ip>127.0.0.1</ip><port>" + router.getPort()
				+ "</port></params><targetList>");
		for (String id : targets)
			t.append("<target><id>").append(id).append("</id></target>");
		return t + "</targetList></router></routerList></UpiRoutingV3>";
	}

	@BeforeAll
	static void start() throws Exception {
		router = new StandInDispatcher(0, List.of(23020, 23021));
		router.start();
		int port = TestServer.freePort();
		home = TestServer.copyHome(dir, port);
		// APPEND puts these keys after what copyHome wrote; the backup interval of 1 lets
		// settingsSurviveRouterReports find the saved table after its 3-second sleep.
		Files.writeString(home.resolve("conf/wpserver.properties"), "wpserver.dispatchers_request_port=" + TestServer.freePort()
				+ "\nwpserver.backup_routing_interval=1\n", StandardOpenOption.APPEND);
		Files.writeString(home.resolve("system/upirouting.xml"), table("23020", "23021"));
		server = TestServer.start(dir, home);
		upi = new WpUpiClient("127.0.0.1", port);
		// Up to 120 tries half a second apart, about a minute, for the child to accept a login;
		// session s1 opened here is the one the action requests use.
		for (int i = 0; i < 120 && !login("s1", "user", ""); i++)
			Thread.sleep(500);
	}

	@AfterAll
	static void stop() throws Exception {
		server.destroyForcibly();
		router.close();
	}

	static boolean login(String uid, String user, String password) throws Exception {
		try {
			// User and password both go as SHA-1 hashes in the path, the empty password included,
			// followed by the client version.
			return upi.requestPut("login/" + uid + "/" + WpUtils.sha1(user) + "/" + WpUtils.sha1(password) + "/" + WPServerConstants.VERSION, "").isOk();
		} catch (IOException notYetUp) {
			return false;
		}
	}

	static String get(String resource) throws Exception {
		return upi.requestGet(resource, null).getData();
	}

	/** A job reaches ON_TARGET only through a panel report of the router taken in after it was queued. */
	static void awaitOnTarget(String transaction) throws Exception {
		// Each pass asks R1 for job updates, waits 300 ms and reads the transaction state, giving
		// up after 60 passes, about 18 s plus request time.
		String now = "";
		for (int i = 0; i < 60 && !now.equals("ON_TARGET"); i++) {
			get("router/R1/updatejobs");
			Thread.sleep(300);
			now = get("transaction/" + transaction);
		}
		assertEquals("ON_TARGET", now);
	}

	@Test
	void settingsSurviveRouterReports() throws Exception {
		assertTrue(upi.requestPut("target/23020/params/rotation", "180").isOk());
		assertTrue(upi.requestPut("target/23020/params/name", "room9").isOk());
		assertEquals("OK ", upi.requestPut("action/s1", "TARGET_COMMENT 0 23020 {\"raw\":\"door 9\"}").getData());
		// The body of the latency put is its transaction ID, which is awaited to ON_TARGET before
		// the params are read back.
		awaitOnTarget(upi.requestPut("target/23020/params/latency", "600").getData());
		JSONObject params = new JSONObject(get("target/23020/params"));
		// Joining the four values shows all of them in one failure message; req_latency holds the
		// 600 that was just put.
		assertEquals("{180, room9, door 9, 600}", "{" + params.get("rotation") + ", " + params.get("name") + ", " + params.get("comment")
				+ ", " + params.get("req_latency") + "}");
		Thread.sleep(3000); // the backup task (every second here) copies the reports into the routing table
		String saved = Files.readString(home.resolve("system/upirouting.xml"));
		assertTrue(saved.contains("<comment>door 9</comment>") && saved.contains("<requiredWakeup>600</requiredWakeup>"), saved);
	}

	@Test
	void reportedWakeupIsTakenInSeconds() throws Exception {
		// The loop treats 0 as no report taken in yet and asks for statistics until the value
		// changes.
		for (int i = 0; i < 60 && get("target/23021/params/latency").equals("0"); i++) {
			get("router/R1/updatestats");
			Thread.sleep(300);
		}
		assertEquals("300", get("target/23021/params/latency")); // the stand-in's panels wake every 5 minutes
	}

	/** After a routing change the data manager holds new panel objects; a wake-up put then must show in GET. */
	@Test
	void wakeupPutAfterARoutingChangeIsShown() throws Exception {
		assertEquals("OK ", upi.requestPut("action/s1", "ROUTING 0 put {\"R1\":{\"params\":{\"ip\":\"127.0.0.1\",\"port\":" + router.getPort()
				+ "},\"targets\":{\"23020\":{},\"23021\":{}}}}").getData());
		assertTrue(upi.requestPut("target/23021/params/latency", "1800").isOk());
		// The put goes to params/latency but is read from params/req_latency, because latency
		// shows the reported value, as in reportedWakeupIsTakenInSeconds.
		assertEquals("1800", get("target/23021/params/req_latency"));
	}

	@Test
	void zImportTakesEffectWithoutTheJobStore() throws Exception {
		Path out = dir.resolve("out.zip"), in = dir.resolve("in.zip");
		assertEquals("OK ", upi.requestPut("action/s1", "SYSTEM_EXPORT 0 " + out).getData());
		try (ZipFile z = new ZipFile(out.toFile())) {
			// The export must leave out the job store under system/db/.
			assertTrue(z.stream().noneMatch(e -> e.getName().startsWith("system/db/")));
		}
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(in))) {
			// The archive holds a job store of its own, a routing table with a third target 23030,
			// and the current users with ann inserted after the opening brace as the first entry.
			String[][] entries = { { "system/db/transactions.script", "x" }, { "system/upirouting.xml", table("23020", "23021", "23030") },
					{ "system/users.json", Files.readString(home.resolve("system/users.json")).replaceFirst("\\{",
							"{\"ann\":{\"password\":\"pw\",\"role\":\"INTERNAL\",\"group\":\"g1\",\"maingroup\":\"g1\"},") } };
			for (String[] e : entries) {
				z.putNextEntry(new ZipEntry(e[0]));
				z.write(e[1].getBytes());
			}
		}
		// The job store is read before the import and compared after it, so the
		// transactions.script in the archive must not replace it.
		String script = Files.readString(home.resolve("system/db/transactions.script"));
		assertEquals("OK ", upi.requestPut("action/s1", "SYSTEM_IMPORT 0 " + in).getData());
		assertEquals(script, Files.readString(home.resolve("system/db/transactions.script")));
		// Both imported parts take effect without a restart: ann can log in, and R1 lists 23030.
		assertTrue(login("s2", "ann", "pw"));
		assertTrue(get("router/R1/devices").contains("23030"));
	}
}
