/*
 * Runs the tools against one StandInDispatcher that all tests share. It is started once on a port
 * the system picks and reports panels 23020 and 23021. The command-line test launches
 * WizePanelToolsCommandLine in a child JVM and checks its exit codes and printed text, passing the
 * transaction ID printed by one run into the next. The facade and WPTempTest run in this JVM. The
 * listener test has the dispatcher announce itself over UDP to a port found free just before.
 */
package de.tordelia.wizepanel.prot.launch;

import static org.junit.jupiter.api.Assertions.*;

import de.tordelia.wizepanel.prot.basic.CommPacket;
import de.tordelia.wizepanel.prot.basic.CommSocketsOperations;
import de.tordelia.wizepanel.prot.comm.CommCmSysGetDispatchers;
import de.tordelia.wizepanel.stub.dispatcher.StandInDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the tools against the stand-in dispatcher on a free port of 127.0.0.1. */
class ToolsJobsTest {

	/**
	 * Kept for the whole class and closed only in stop, so what one test sends is still held by
	 * the dispatcher in the next.
	 */
	static StandInDispatcher dispatcher;
	/**
	 * Kept as text because it is passed as the --port argument to the child JVM and to WPTempTest.
	 */
	static String port;
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Given 0 here, the real port is read back through getPort after start.
		dispatcher = new StandInDispatcher(0, List.of(23020, 23021));
		dispatcher.start();
		port = String.valueOf(dispatcher.getPort());
	}

	@AfterAll
	static void stop() throws Exception {
		dispatcher.close();
	}

	/**
	 * Writes to the same t.bmp on every call, overwriting it; only the signature, width and height
	 * bytes are set, and all others stay zero.
	 */
	static Path bmp() throws Exception {
		byte[] b = new byte[62 + 32];
		b[0] = 'B';
		b[1] = 'M';
		b[18] = 16; // width
		b[22] = 16; // height
		return Files.write(dir.resolve("t.bmp"), b);
	}

	/** The command line as its user runs it: its own JVM, exit code and printed output. */
	static String tool(int exitCode, String... args) throws Exception {
		// Starts the java launcher of the running JVM with its class path, so the child loads the
		// same classes as the test.
		List<String> cmd = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), WizePanelToolsCommandLine.class.getName()));
		cmd.addAll(List.of(args));
		// Merging stderr into stdout lets one readAllBytes capture all output; reading it fully
		// before waitFor keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The printed output is the failure message, so a wrong exit code shows what the tool
		// said.
		assertEquals(exitCode, p.waitFor(), out);
		return out;
	}

	@Test
	void commandLineSubscribesSendsAndListsTransactions() throws Exception {
		assertTrue(tool(0, "--command", "subscribe-wp", "--wpid", "23020", "--ip", "127.0.0.1", "--port", port)
				.contains("The WizePanel 23020 is subscribed"));
		String sent = tool(0, "--command", "wp-image", "--wpid", "23020", "--image", bmp().toString(), "--ip", "127.0.0.1", "--port", port);
		// Takes everything after the label, trimmed, so the ID must be the last thing printed; for
		// example "Transaction ID: 42" followed by a newline gives "42".
		String id = sent.substring(sent.indexOf("Transaction ID: ") + 16).trim();
		String list = tool(0, "--command", "trans-list", "--trans", id, "--ip", "127.0.0.1", "--port", port);
		assertTrue(list.contains("Command ID.......: 9 (wp-image)") && list.contains("Transactions: 1"), list);
		assertTrue(tool(3, "--command", "wp-data", "--wpid", "23020", "--ip", "127.0.0.1", "--port", port)
				.contains("Required parameter not found: file"));
	}

	@Test
	void facadeReadsPanelsAndVersionAndSendsImage() throws Exception {
		WizePanelToolsFacade f = new WizePanelToolsFacade();
		int p = dispatcher.getPort();
		// 0 is the success status; the fetched data is then read through the getLast getters.
		assertEquals(0, f.getWpParams("127.0.0.1", p));
		assertEquals(2, f.getLastWpParamsList().getWpDataList().size());
		assertEquals(0, f.getDispVer("127.0.0.1", p));
		assertEquals("V2.15_EMJ0", f.getLastDispVer());
		// sendImage takes a file path, while sendImageBuf takes raw bytes; forty zero bytes lack
		// the BM signature.
		assertEquals(0, f.sendImage("127.0.0.1", p, 23021, bmp().toString()));
		// not a BMP: the dispatcher answers error 0x1B, which the facade hands back
		assertEquals(0x1B, f.sendImageBuf("127.0.0.1", p, 23021, new byte[40]));
	}

	@Test
	void wpTempTestRunsAgainstTheGivenAddress() throws Exception {
		// WPTempTest prints its results instead of returning them, so System.out is swapped; the
		// finally restores it even if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			WPTempTest.main(new String[] { "127.0.0.1", port, "23020", bmp().toString() });
		} finally {
			System.setOut(old);
		}
		// lines of the stand-in (same JVM) start with "<="
		assertEquals("Firmware Version:V2.15_EMJ0\nImage is sent\nImage is sent\n", out.toString().replaceAll("<=.*\n", ""));
	}

	@Test
	void listenerHearsTheAnnouncement() throws Exception {
		int udp;
		// Binding a socket and closing it again yields a UDP port that was free at that moment.
		try (DatagramSocket probe = new DatagramSocket()) {
			udp = probe.getLocalPort();
		}
		dispatcher.startAnnouncing(udp);
		List<DatagramPacket> heard = new CommSocketsOperations().receiveUdpDatagrams(udp, 2500);
		assertFalse(heard.isEmpty());
		CommPacket p = new CommPacket();
		// getData returns the whole buffer, so the received length keeps the parse to the bytes
		// that actually arrived.
		assertTrue(p.parse(heard.get(0).getData(), heard.get(0).getLength()));
		CommCmSysGetDispatchers cmd = new CommCmSysGetDispatchers();
		// The announcement parses as a get-dispatchers response, which carries the dispatcher's
		// port and firmware version.
		cmd.parseResponse(p.commandHeader(), p.commandPayload());
		assertEquals(dispatcher.getPort(), cmd.getDispatcher().params().getPort());
		assertEquals("V2.15_EMJ0", cmd.getDispatcher().params().getVersion());
	}
}
