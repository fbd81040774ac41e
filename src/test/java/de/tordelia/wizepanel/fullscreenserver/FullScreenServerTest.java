/*
 * Opens one FullScreenServer window, a DispatcherServer on a free TCP port that announces itself
 * to a loopback UDP socket, and a MyServer HTTP endpoint, all once for every test, and skips
 * everything when the display is headless. Tests send PNG files made by png through CommInvoker or
 * WpUpiClientStdRequest. They then poll the rendered image of FullScreenServer.app with pixel and
 * waitFor until the expected color appears. Because the window and servers are shared, a drawing
 * test can start from whatever image an earlier test left behind.
 */
package de.tordelia.wizepanel.fullscreenserver;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WizePanelExceptions.ErrorCodes;
import de.tordelia.wizepanel.fullscreenserver.config.FreeScreen;
import de.tordelia.wizepanel.fullscreenserver.dispatcher.DispatcherServer;
import de.tordelia.wizepanel.fullscreenserver.gui.FullScreenServer;
import de.tordelia.wizepanel.fullscreenserver.rest.MyServer;
import de.tordelia.wizepanel.prot.basic.CommInvoker;
import de.tordelia.wizepanel.prot.basic.CommPacket;
import de.tordelia.wizepanel.prot.comm.CommCmSysGetDispatchers;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSendData;
import de.tordelia.wizepanel.upi.apps.OnOff;
import de.tordelia.wizepanel.upi.client.WpUpiClientStdRequest;
import de.tordelia.wizepanel.wizescreen.DispatcherUtils;
import de.tordelia.wizepanel.wizescreen.UDPThread;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The fullscreen server's jobs behind its licence check (what main builds after it), and OnOff against it. */
class FullScreenServerTest {
	/**
	 * Receives the dispatcher's UDP announcements; the 20-second timeout makes
	 * announcesItselfOverUdp fail instead of hanging when none arrives.
	 */
	static DatagramSocket udp;
	static int http;
	static int tcp;
	@TempDir
	static Path tmp;

	@BeforeAll
	static void start() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// With this screens file the tests below expect panel 101 to be shown and panel 999 to be
		// refused.
		new FullScreenServer(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice(), 0, false, null,
				new FreeScreen(null, 0, "004_wizepanel/screens.xml", false, false)).open();
		udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		udp.setSoTimeout(20000);
		// Learned by binding and closing a socket, then handed to DispatcherServer.
		tcp = freePort();
		new DispatcherServer(tcp, udp.getLocalPort(), "127.0.0.1", true);
		http = freePort();
		new MyServer(http).start();
	}

	@Test
	void imageSentToDispatcherShowsOnItsScreen() throws Exception {
		assertTrue(new CommInvoker().ExecuteCommand("127.0.0.1", tcp, new CommCmWizePanelSendData(101, png(Color.RED))));
		waitFor(() -> pixel(30, 30) == Color.RED.getRGB());
	}

	@Test
	void unknownPanelIsRefused() throws Exception {
		WizePanelExceptions e = assertThrows(WizePanelExceptions.class,
				() -> new CommInvoker().ExecuteCommand("127.0.0.1", tcp, new CommCmWizePanelSendData(999, png(Color.RED))));
		// For an unknown panel the command throws and does not return false, and it must carry the
		// filter-list error code.
		assertEquals(ErrorCodes.WP_COMM_ERROR_ID_FILTER_LIST_NOT_SET, e.getErrorCode());
	}

	@Test
	void newImageIsDrawnAtItsOwnSize() throws Exception {
		assertTrue(new CommInvoker().ExecuteCommand("127.0.0.1", tcp, new CommCmWizePanelSendData(101, png(Color.RED))));
		waitFor(() -> pixel(30, 30) == Color.RED.getRGB());
		// 250x250 in the middle of the 400x300 screen at 20,20
		assertTrue(new CommInvoker().ExecuteCommand("127.0.0.1", tcp, new CommCmWizePanelSendData(101, png(Color.GREEN, 250, 250))));
		// Centered at 75,25 inside the screen, the green square covers x 95 to 344 and y 45 to
		// 294, so 220,170 must turn green while 30,30, outside it, must not.
		waitFor(() -> pixel(220, 170) == Color.GREEN.getRGB());
		assertNotEquals(Color.GREEN.getRGB(), pixel(30, 30));
	}

	@Test
	void announcesItselfOverUdp() throws Exception {
		DatagramPacket d = new DatagramPacket(new byte[2048], 2048);
		udp.receive(d);
		CommPacket packet = new CommPacket();
		// The announcement is parsed as the response of a get-dispatchers command and must carry
		// the id computed for the working directory.
		assertTrue(packet.parse(d.getData(), d.getLength()));
		CommCmSysGetDispatchers cmd = new CommCmSysGetDispatchers();
		cmd.initializeCommandParams();
		cmd.parseResponse(packet.commandHeader(), packet.commandPayload());
		assertEquals(DispatcherUtils.dispatcher_id(new File(".")), cmd.getDispatcher().getId());
		// the mask of the bound 127.0.0.1/8, not of the interface's first address (::1/128 where lo has one)
		assertEquals("255.0.0.0", cmd.getDispatcher().params().getSubnet());
	}

	@Test
	void failedAnnounceWaitsBeforeTheNextTry() throws Exception {
		// the wildcard address names no interface: every announce fails before anything is sent
		UDPThread t = new UDPThread(DispatcherUtils.dispatcher_id(new File(".")), "0.0.0.0", udp.getLocalPort(), false);
		t.start();
		try {
			// TIMED_WAITING shows the thread sleeping between tries instead of retrying at once;
			// kill in finally ends the thread whatever the result.
			waitFor(() -> t.getState() == Thread.State.TIMED_WAITING);
		} finally {
			t.kill();
		}
	}

	@Test
	void httpServesVersionBackgroundImageAndSnapshot() throws Exception {
		assertTrue(new WpUpiClientStdRequest("127.0.0.1", http).requestGetSystemVersion().exec().isOk());
		// The PUT to target background must succeed and the one to 7 must give 404. The blue then
		// has to appear both at 5,5 and in the snapshot PNG served at /html/image/img.png.
		assertTrue(new WpUpiClientStdRequest("127.0.0.1", http).requestPutTargetImage("background", png(Color.BLUE), true).exec().isOk());
		assertEquals(404, new WpUpiClientStdRequest("127.0.0.1", http).requestPutTargetImage("7", png(Color.BLUE), true).exec().getStatus());
		waitFor(() -> pixel(5, 5) == Color.BLUE.getRGB());
		BufferedImage snap = ImageIO.read(new URL("http://127.0.0.1:" + http + "/html/image/img.png"));
		assertEquals(Color.BLUE.getRGB(), snap.getRGB(5, 5));
	}

	@Test
	void onOffSwitchesTheBackground() throws Exception {
		// The test expects OnOff to find its default images under user.dir, so both images are
		// copied to tmp and user.dir is switched while it is built, then restored.
		Files.createDirectories(tmp.resolve("defaultImages"));
		for (String side : new String[] { "l", "r" })
			Files.copy(Path.of("011_apps/defaultImages/default_" + side + ".png"), tmp.resolve("defaultImages/default_" + side + ".png"));
		String dir = System.getProperty("user.dir");
		System.setProperty("user.dir", tmp.toString());
		List<Component> c = new ArrayList<>();
		// the event thread is held until the first connection test is over: its wait text must not come last
		SwingUtilities.invokeAndWait(() -> {
			all(new OnOff(), c);
			// Keeps the event thread for 1.5 seconds inside the same invokeAndWait that builds the
			// panel.
			LockSupport.parkNanos(1_500_000_000L);
		});
		SwingUtilities.invokeAndWait(() -> {}); // then what it queued meanwhile runs
		System.setProperty("user.dir", dir);
		JTextArea status = (JTextArea) c.stream().filter(x -> x instanceof JTextArea).findFirst().get();
		waitFor(() -> !status.getText().startsWith("Verbindungsaufbau"));
		((JTextField) c.stream().filter(x -> x instanceof JTextField).skip(1).findFirst().get()).setText("" + http);
		// The two buttons with empty text are the send buttons: the waits below expect the first
		// to turn the background white and the second black.
		List<Component> sends = c.stream().filter(x -> x instanceof AbstractButton && ((AbstractButton) x).getText().isEmpty()).toList();
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) sends.get(0)).doClick());
		waitFor(() -> pixel(5, 5) == Color.WHITE.getRGB());
		waitFor(() -> status.getText().startsWith("Verbindung erfolgreich"));
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) sends.get(1)).doClick());
		waitFor(() -> pixel(5, 5) == Color.BLACK.getRGB());
	}

	/**
	 * Collects x and every descendant depth-first into c, each container before its children.
	 */
	static void all(Component x, List<Component> c) {
		c.add(x);
		if (x instanceof Container)
			for (Component y : ((Container) x).getComponents())
				all(y, c);
	}

	/**
	 * Reads the rendered image on the event thread through invokeAndWait, so the read comes after
	 * any drawing already queued there. Checked exceptions become RuntimeException so that it fits
	 * inside BooleanSupplier lambdas.
	 */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		try {
			SwingUtilities.invokeAndWait(() -> rgb[0] = FullScreenServer.app.getRenderedImage().getRGB(x, y));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return rgb[0];
	}

	/**
	 * Polls up to 100 times with 100 ms sleeps, about 10 seconds, then asserts once more, so a
	 * condition that is still false fails the test.
	 */
	static void waitFor(BooleanSupplier ok) throws InterruptedException {
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(ok.getAsBoolean());
	}

	static String png(Color color) throws Exception {
		return png(color, 400, 300);
	}

	/**
	 * Writes a solid w by h PNG into tmp and returns its path, which is the form the commands and
	 * requests take.
	 */
	static String png(Color color, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		File f = File.createTempFile("img", ".png", tmp.toFile());
		ImageIO.write(img, "png", f);
		return f.getPath();
	}

	/**
	 * Binds port 0 to get a free port from the system and closes the socket before returning the
	 * number.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
