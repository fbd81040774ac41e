/*
 * End-to-end tests that run the HTTP host as a separate JVM in a copied home directory and drive
 * its UPI REST resources through WpUpiClient, with a StandInDispatcher as the single router R1.
 * start() builds everything once for the whole class: free ports, a home copy without system/db,
 * property and routing files that point at those ports, two aged image files, and then a wait
 * until R1 reports RUNNING. All tests share the one host process, client and dispatcher, so state
 * that one test changes, such as R1's timezone or address, stays for the others. Requests that
 * create a transaction return its id, and await() polls that id until it reaches the expected
 * state. stop() ends the host process before it closes the dispatcher.
 */
package de.tordelia.wizepanel.upi;

import static org.junit.jupiter.api.Assertions.*;

import de.tordelia.wizepanel.server.http.HTTPServer;
import de.tordelia.wizepanel.stub.dispatcher.StandInDispatcher;
import de.tordelia.wizepanel.upi.client.WpUpiClient;
import de.tordelia.wizepanel.upi.client.WpUpiClientRequestStatus;
import de.tordelia.wizepanel.upi.client.WpUpiClientStdRequest;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The UPI REST API on the real HTTP host (HTTPServer with WpUpiServerConfig) and the stand-in
 * dispatcher named in the routing file, all on free ports of 127.0.0.1.
 */
class UpiRestApiTest {

	/**
	 * JUnit creates this directory once for the class and removes it afterwards, so the host's
	 * writes never reach the source "home" tree.
	 */
	@TempDir
	static Path home;
	static StandInDispatcher router;
	static Process server;
	static WpUpiClient upi;
	static int http, udp;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the dispatcher pick a free loopback port, and its three panel ids match the
		// targets written into the routing file below.
		router = new StandInDispatcher(0, List.of(23020, 23021, 23022));
		router.start();
		// The sockets are closed right after their ports are read, so that the host process can
		// bind the same HTTP and UDP ports.
		try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
			http = s.getLocalPort();
			udp = d.getLocalPort();
		}
		// Copies the "home" folder found in the working directory while keeping its layout, and
		// leaves out system/db so that the host starts without an earlier database; parent folders
		// are created as each file is copied.
		try (Stream<Path> files = Files.walk(Path.of("home"))) {
			for (Path f : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(f) && !f.startsWith("home/system/db"))
					Files.copy(f, Files.createDirectories(home.resolve(Path.of("home").relativize(f)).getParent()).resolve(f.getFileName()));
		}
		// Replaces the copied properties with only the two chosen ports and small values for the
		// dispatcher request and update-job timings.
		Files.writeString(home.resolve("conf/wpserver.properties"), "wpserver.server_port=" + http
				+ "\nwpserver.dispatchers_request_port=" + udp + "\nwpserver.dispatchers_request_interval=3"
				+ "\nwpserver.dispatchers_request_duration=2\nwpserver.update_jobs_interval=2\n");
		// One router R1 at the dispatcher's real port with its three panels, so that
		// system/devices returns ["R1"] and the refused routing PUT can be checked against this
		// port.
		Files.writeString(home.resolve("system/upirouting.xml"), "<UpiRoutingV3><routerList><router><id>R1</id><params><ip>127.0.0.1</ip><port>"
				+ router.getPort() + "</port></params><targetList><target><id>23020</id></target><target><id>23021</id></target>"
				+ "<target><id>23022</id></target></targetList></router></routerList></UpiRoutingV3>");
		// final images of a panel in the routing file and of one long gone, both 40 days old
		Files.createDirectories(home.resolve("system/images"));
		// Each file holds a single byte, and only its name and its age matter; 40L keeps the
		// arithmetic in long, because 40 × 86,400,000 ms = 3,456,000,000 is larger than
		// Integer.MAX_VALUE.
		for (String f : new String[] { "23020.png", "99999.png" })
			Files.write(home.resolve("system/images/" + f), new byte[1]).toFile().setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
		// the HTTP host as its own program, in the copied home
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), HTTPServer.class.getName()).directory(home.toFile())
				.redirectErrorStream(true).redirectOutput(home.resolve("server.log").toFile());
		// The host gets the test's own classpath, and both its working directory and
		// WIZEPANEL_HOME point at the copy; its output and errors go to server.log there.
		pb.environment().put("WIZEPANEL_HOME", home.toString());
		server = pb.start();
		upi = new WpUpiClient("127.0.0.1", http);
		// Waits at most 150 × 200 ms = 30 s and ignores connection errors while the host starts;
		// if R1 never reports RUNNING, the loop just ends and the tests run anyway.
		for (int i = 0; i < 150; i++) {
			try {
				if (get("router/R1/status").getData().equals("RUNNING"))
					break;
			} catch (IOException notYetUp) {
			}
			Thread.sleep(200);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// waitFor blocks until the host has exited, so it no longer holds files in the temporary
		// home when JUnit removes that directory.
		server.destroy();
		server.waitFor();
		router.close();
	}

	static WpUpiClientRequestStatus get(String resource) throws Exception {
		// null means the request carries no query parameters.
		return upi.requestGet(resource, null);
	}

	static WpUpiClientRequestStatus put(String resource, String body) throws Exception {
		return upi.requestPut(resource, body);
	}

	/** Follows a transaction to the stand-in and back until it reaches the given state. */
	static void await(String transaction, String state) throws Exception {
		String now = "";
		// Each round asks for R1's updatejobs, sleeps 300 ms and then reads the transaction state,
		// for at most 60 rounds of about 18 s in total; the state starts as "", so at least one
		// round runs.
		for (int i = 0; i < 60 && !now.equals(state); i++) {
			get("router/R1/updatejobs");
			Thread.sleep(300);
			now = get("transaction/" + transaction).getData();
		}
		assertEquals(state, now);
	}

	@Test
	void systemResources() throws Exception {
		assertEquals("2.0", get("system/version").getData());
		assertEquals("[\"R1\"]", get("system/devices").getData());
		assertTrue(get("system/routing").getData().contains("23021"));
		assertTrue(get("system/dynrouting").getData().contains("\"port\":" + router.getPort()));
		assertEquals("WZP-SOFT-BA-5", get("system/license").getData());
		assertTrue(get("system/settings").getData().contains("\"wpserver.server_port\""));
		assertTrue(get("system/db/stats").getData().contains("\"command.WP_IMAGE\""));
		// The dump resource answers with a file path, which can be checked directly because the
		// host runs on the same machine.
		assertTrue(new File(get("system/db/dump").getData()).isFile());
		assertTrue(get("system/info").getData().contains("\"{target_id}/contents/image\""));
		// The checksum returned here, when sent back, yields 304 for an unchanged routing, while a
		// different checksum such as "0" gets the current checksum as data.
		String sum = get("system/routing_changed").getData();
		assertEquals(304, upi.requestGet("system/routing_changed", Map.of("checksum", sum)).getStatus());
		assertEquals(sum, upi.requestGet("system/routing_changed", Map.of("checksum", "0")).getData());
	}

	@Test
	void routingBeyondTheBaseLicenceIsRefused() throws Exception {
		// Six targets on one router are refused with status 500 and a message key, and the last
		// assertion shows that the file on disk still holds the dispatcher's real port and not
		// port 1.
		WpUpiClientRequestStatus st = put("system/routing", "{\"R1\":{\"params\":{\"ip\":\"127.0.0.1\",\"port\":1},"
				+ "\"targets\":{\"1\":{},\"2\":{},\"3\":{},\"4\":{},\"5\":{},\"6\":{}}}}");
		assertEquals(500, st.getStatus());
		assertEquals("serv.license_violation_too_many_targets", st.getData());
		assertTrue(Files.readString(home.resolve("system/upirouting.xml")).contains("<port>" + router.getPort() + "</port>"));
	}

	@Test
	void routerResources() throws Exception {
		// The version string and maxwp 32 match the StandInDispatcher's defaults.
		assertEquals("V2.15_EMJ0", get("router/R1/version").getData());
		assertEquals("[    \"23020\",    \"23021\",    \"23022\"]", get("router/R1/devices").getData());
		assertTrue(get("router/R1/address").getData().contains("\"ip\": \"127.0.0.1\""));
		assertTrue(get("router/R1/params").getData().contains("\"maxwp\": 32"));
		assertTrue(Integer.parseInt(get("router/R1/params/lastseen").getData()) >= 0);
		assertTrue(get("router/R1/params/debug").getData().contains("\"good\""));
		// A timezone PUT is answered at once with 200 and then appears in the params.
		assertEquals(200, put("router/R1/params/timezone", "Europe/Berlin").getStatus());
		assertTrue(get("router/R1/params").getData().contains("Europe/Berlin"));
		assertEquals(" ", get("router/R1/updatestats").getData());
		// Identify answers with a transaction id, which is awaited; panel "99" is refused with an
		// error code instead.
		await(put("router/R1/identify", "1").getData(), "FINISHED");
		assertEquals("WP_SERV_INVALID_DATA", put("router/R1/identify", "99").getData());
		// The new address repeats the dispatcher's own IP and port, so R1 stays reachable for the
		// tests that follow.
		await(put("router/R1/address", "{\"ip\":\"127.0.0.1\",\"port\":" + router.getPort()
				+ ",\"subnet\":\"255.0.0.0\",\"gateway\":\"127.0.0.1\"}").getData(), "FINISHED");
		await(get("router/R1/restart").getData(), "FINISHED");
	}

	@Test
	void targetParams() throws Exception {
		assertTrue(get("target/23020/params").getData().contains("\"rotation\": 0"));
		assertEquals("-74", get("target/23020/params/field").getData());
		assertEquals(404, get("target/23020/params/nothing").getStatus());
		// A latency of 600 becomes a transaction that reaches the panel, while 61 is refused as
		// invalid data.
		await(put("target/23020/params/latency", "600").getData(), "ON_TARGET");
		assertEquals("Invalid data.", put("target/23020/params/latency", "61").getData());
		// Rotation is answered directly with 200 and can be read back as 180, with no transaction
		// to await.
		assertEquals(200, put("target/23020/params/rotation", "{\"value\":180}").getStatus());
		assertEquals("180", get("target/23020/params/rotation").getData());
		await(put("target/23020/params/screen_update_method", "1").getData(), "ON_TARGET");
	}

	/** The IDE's test view sends an image file as base64; unlicensed, the sent image carries the mark. */
	@Test
	void imageToTargetAndBack() throws Exception {
		BufferedImage white = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		// fillRect paints in the Graphics default colour, which the later pixel check expects to
		// be white.
		white.getGraphics().fillRect(0, 0, 800, 600);
		File file = home.resolve("white.png").toFile();
		ImageIO.write(white, "png", file);
		WpUpiClientRequestStatus st = new WpUpiClientStdRequest("127.0.0.1", http)
				.requestPutTargetImage("23021", file.getAbsolutePath(), true, 1, null).exec();
		// On failure the status data holds the error text, which becomes the assertion message; on
		// success it holds the transaction id.
		assertTrue(st.isOk(), st.getData());
		await(st.getData(), "ON_TARGET");
		// Once the image is ON_TARGET, the host has stored what it sent under system/images; pixel
		// (2,2) is black although the source was all white, while (400,500) keeps the source's
		// white.
		BufferedImage sent = ImageIO.read(home.resolve("system/images/23021.png").toFile());
		assertEquals(Color.BLACK.getRGB(), sent.getRGB(2, 2));
		assertEquals(Color.WHITE.getRGB(), sent.getRGB(400, 500));
		// The same path now holds an 80×60 image, sent by file path in JSON instead of base64, and
		// the host rejects it because of its size.
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", file);
		assertEquals("Invalid image size.", put("target/23021/contents/image", "{\"image\":\"" + file + "\"}").getData());
	}

	@Test
	void dataAndFirmwareToTarget() throws Exception {
		String b64 = UpiUtils.data2base64("data".getBytes());
		await(put("target/23022/contents/data", "{\"type\":\"base64\",\"data\":\"" + b64 + "\"}").getData(), "ON_TARGET");
		// The msp firmware PUT only has to answer with some data, the cortex one with status 200,
		// and an unknown firmware kind with invalid data.
		assertFalse(put("target/23022/contents/firmware/msp", "{\"type\":\"base64\",\"data\":\"" + b64 + "\"}").getData().isEmpty());
		assertEquals(200, put("target/23022/contents/firmware/cortex", "{\"type\":\"base64\",\"data\":\"" + b64 + "\"}").getStatus());
		assertEquals("Invalid data.", put("target/23022/contents/firmware/other", "{}").getData());
	}

	@Test
	void cancelTransaction() throws Exception {
		// The cancel request is itself a transaction that is awaited to FINISHED, and only after
		// that does the original job read CANCELLED.
		String job = put("target/23022/contents/data", "{\"type\":\"base64\",\"data\":\"" + UpiUtils.data2base64(new byte[100]) + "\"}").getData();
		await(put("transaction/" + job + "/cancel", "").getData(), "FINISHED");
		assertEquals("CANCELLED", get("transaction/" + job).getData());
	}

	@Test
	void unknownIdsAreErrors() throws Exception {
		// Unknown ids come back as error strings in the data; only the cancel of an unknown
		// transaction is also checked for status 500.
		assertEquals("WP_SERV_NO_ROUTER", get("router/R9/version").getData());
		assertEquals("WP_SERV_NO_TARGET", get("target/1/params/rotation").getData());
		assertEquals("unknown-transaction", get("transaction/none").getData());
		WpUpiClientRequestStatus cancel = put("transaction/none/cancel", "");
		assertEquals(500, cancel.getStatus());
		assertEquals("unknown-transaction", cancel.getData());
	}

	/** The dispatcher listener takes in a router that announces itself on UDP. */
	@Test
	void announcedRouterIsDiscovered() throws Exception {
		// A second dispatcher with panel 23030 sends its UDP info to the host's dispatcher port,
		// and the loop polls dynrouting for up to 60 × 250 ms = 15 s.
		StandInDispatcher second = new StandInDispatcher(0, List.of(23030));
		second.start();
		second.startAnnouncing(udp);
		for (int i = 0; i < 60 && !get("system/dynrouting").getData().contains("23030"); i++)
			Thread.sleep(250);
		assertTrue(get("system/dynrouting").getData().contains("23030"));
		second.close();
	}

	/** CleanupDatabase, started with the host, keeps the final images of known panels only. */
	@Test
	void cleanupKeepsImagesOfKnownPanels() throws Exception {
		// Both images were 40 days old, so age alone does not decide: cleanup during host start-up
		// kept 23020, which is in the routing file, and removed 99999, which is not.
		assertTrue(Files.exists(home.resolve("system/images/23020.png")));
		assertFalse(Files.exists(home.resolve("system/images/99999.png")));
	}
}
