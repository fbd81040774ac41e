/*
 * Builds License and LicenseManager from in-memory texts derived from BODY and checks each way a
 * text gets rejected.
 */
package de.tordelia.wizepanel.core.license;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The licence text checks: a text missing a field, a date or a valid signature never counts as valid. */
class LicenseTest {
	static final String BODY = "customer: ACME\ndate: 2024-01-01\nexpires: 2024-12-31\nlicense: WZP-SOFT-BA-0-5\n";

	@Test
	void formatSignatureAndExpiry() {
		// Lacking the license line, the format check fails and error() names that field.
		License missing = new License("customer: ACME\ndate: 2024-01-01\nexpires: never\n");
		assertFalse(missing.hasValidFormat());
		assertEquals("missing field: license", missing.error());
		// Only the date format changes here, and the text still fails the format check.
		assertFalse(new License(BODY.replace("2024-01-01", "01.01.2024") + "signature: AAAA\n").hasValidFormat());
		License unsigned = new License(BODY + "signature: AAAA\n");
		assertFalse(unsigned.hasValidFormat());
		// BODY's expiry lies in the past, unlike the never expiry on the next line.
		assertTrue(unsigned.isExpired());
		assertFalse(new License(BODY.replace("2024-12-31", "never")).isExpired());
		LicenseManager mgr = new LicenseManager(BODY + "signature: AAAA\n", false);
		assertTrue(mgr.exists());
		assertFalse(mgr.hasValidLicense());
		assertFalse(mgr.hasLicense(LicenseManager.LicensePackages.WZP_SOFT_EXCEL));
	}
}
