/*
 * Checks LicenseFile in two ways. loadLicenses rejects a file that has no signature or a
 * non-matching one, and adds nothing to the server list. checkExpiry throws "Expired license file"
 * once either the fixed expiry date or the expiry period has passed.
 */
package com.alvozo.license;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The verifier: the signature check first, then the expiry check behind it. */
public class LicenseFileTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void unsignedOrAlteredFileIsInvalid() throws Exception {
		// The first body has no Signature line, and the second has one that does not match its
		// fields.
		String[] bodies = {
			"Id=A\nCount=5\nEdition=Standard\n",
			"Id=A\nCount=500\nEdition=Standard\nSignature=302c02146d1e0a7c2f5b8e4d3a9c1b2e0f4d6a8c7b5e3d9102141f2e3d4c5b6a79880716253443526170819a0b\n",
		};
		for (int i = 0; i < bodies.length; i++) {
			File f = folder.newFile("f" + i + ".license");
			FileWriter w = new FileWriter(f);
			w.write(bodies[i]);
			w.close();
			CoreServerLicenseManager servers = new CoreServerLicenseManager();
			try {
				LicenseFile.loadLicenses(f, servers);
				fail("accepted " + bodies[i]);
			} catch (LicenseException e) {
				assertEquals("Invalid license file", e.getMessage());
			}
			// A rejected file leaves the core server manager empty.
			assertTrue(servers.getLicenseList().isEmpty());
		}
	}

	@Test
	public void expiryDateAndPeriod() throws Exception {
		File dir = folder.newFolder("lic");
		File f = new File(dir, "a.license");
		Properties p = new Properties();
		p.setProperty("ExpiryDate", "2099.01.01");
		p.setProperty("ExpiryPeriod", "30");
		LicenseFile.checkExpiry(p, f);
		// Backdating the folder by 31 days exceeds the 30-day period while the date is still far
		// off. The file itself is never created, so the period is counted from the folder's
		// modification time.
		dir.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
		assertExpired(p, f);
		p.remove("ExpiryPeriod");
		// With no period set, a past date on its own expires the license.
		p.setProperty("ExpiryDate", "2001.06.30");
		assertExpired(p, f);
	}

	static void assertExpired(Properties p, File f) {
		try {
			LicenseFile.checkExpiry(p, f);
			fail("not expired");
		} catch (LicenseException e) {
			assertEquals("Expired license file", e.getMessage());
		}
	}
}
