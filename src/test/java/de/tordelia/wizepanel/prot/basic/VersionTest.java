/*
 * Checks that Version splits V2.15_EMJ0 into major 2 and minor 15 with fast mode, rejects Vx.y,
 * and that str2long reads hex.
 */
package de.tordelia.wizepanel.prot.basic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void parsesRouterFirmwareVersion() {
		Version v = new Version("V2.15_EMJ0");
		assertTrue(v.isValid());
		assertEquals(2, v.major());
		assertEquals(15, v.minor());
		assertTrue(v.fastModeSupported());
		assertFalse(new Version("Vx.y").isValid());
		assertEquals(255, WpNumberUtils.str2long("0xff"));
	}
}
