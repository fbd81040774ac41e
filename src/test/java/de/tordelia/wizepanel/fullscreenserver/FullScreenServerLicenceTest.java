/*
 * Starts FullScreenServer's main in a separate JVM with the test's class path, with both the
 * working directory and WIZEPANEL_HOME pointing at an empty temporary folder, and expects exit
 * status 1 and the no-licence message.
 */
package de.tordelia.wizepanel.fullscreenserver;

import static org.junit.jupiter.api.Assertions.*;

import de.tordelia.wizepanel.fullscreenserver.gui.FullScreenServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The fullscreen server refuses to start without the WizeScreen licence package. */
class FullScreenServerLicenceTest {
	@TempDir
	Path tmp;

	@Test
	void licenceCheckRefusesWithoutLicence() throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				FullScreenServer.class.getName()).directory(tmp.toFile()).redirectErrorStream(true);
		pb.environment().put("WIZEPANEL_HOME", tmp.toString());
		Process p = pb.start();
		// stderr is merged into stdout, and all output is read to end of stream before waitFor, so
		// a full pipe cannot block the child.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(out.contains("No valid license file found."), out);
	}
}
