/*
 * Exercises LicenseManagerImpl through its RMI stub on the loopback address. setUp fills in its
 * license table, file list and core server manager directly, so no license directory is read. The
 * tests put License objects straight into the table to get past the signature check. They then
 * check which license obtainLicense picks, portal licenses by version and edition, and core server
 * licenses handed out as ServerLicenseLink stubs. tearDown restores the static config and clears
 * the static unavailableReason, because both outlive a single test, and then unexports impl.
 */
package com.alvozo.license;

import static org.junit.Assert.*;

import com.alvozo.util.Config;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The license manager as its clients reach it: through LicenseManagerImpl_Stub over RMI on
 * 127.0.0.1. Licenses are put behind the signature check by building License objects.
 */
public class LicenseManagerTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	LicenseManagerImpl impl;
	LicenseManager lm;
	Config saved;

	static {
		// Set in a static block, so it is in place before setUp exports impl.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
	}

	/**
	 * Splits a comma-separated list into a permission set.
	 */
	static Set perms(String s) {
		return new HashSet(Arrays.asList(s.split(",")));
	}

	@Before
	public void setUp() throws Exception {
		impl = new LicenseManagerImpl(true);
		impl.licenses = new Hashtable();
		impl.licenseFiles = new ArrayList();
		impl.coreServerLicenses = new CoreServerLicenseManager();
		impl.multicastGroup = InetAddress.getByName("127.0.0.1");
		// toStub yields LicenseManagerImpl_Stub, so every call on lm goes through RMI.
		lm = (LicenseManager) RemoteObject.toStub(impl);
		saved = LicenseManagerImpl.config;
	}

	@After
	public void tearDown() throws Exception {
		LicenseManagerImpl.config = saved;
		LicenseManagerImpl.unavailableReason = null;
		UnicastRemoteObject.unexportObject(impl, true);
	}

	@Test
	public void refusedWithoutSignedFileThroughStub() throws Exception {
		assertTrue(lm instanceof LicenseManagerImpl_Stub);
		// With an empty table, every query reports nothing available and both obtain calls throw
		// LicenseUnavailableException. Freeing an unknown id returns without error.
		assertFalse(lm.createBillingLog());
		assertFalse(lm.hasFreeLicenseType("Standard"));
		try {
			lm.obtainLicense(new HashSet(), new ClientInfo(1, "5.0"), "ann", "Standard");
			fail("client license given");
		} catch (LicenseUnavailableException e) { }
		try {
			lm.obtainCoreServerLicense("cs", "Basic", "5.0", "5.0");
			fail("core server license given");
		} catch (LicenseUnavailableException e) { }
		lm.freeLicense("none", 1, false);
	}

	@Test
	public void unsignedFileDroppedIntoDirectoryIsRejectedOnReload() throws Exception {
		final File dir = folder.newFolder("licenses");
		// This config answers every key with the temporary folder, so the directory load and the
		// updater both read from it.
		LicenseManagerImpl.config = new Config("LicenseManager") {
			public String getString(String key) { return dir.getPath(); }
		};
		impl.loadLicenseDirectory();
		LicenseUpdater updater = new LicenseUpdater(impl, 1);
		FileWriter w = new FileWriter(new File(dir, "site.license"));
		w.write("Id=SITE\nCount=3\nEdition=Standard\nSignature=0a0b0c\n");
		w.close();
		// Waits up to 50 x 100 ms, or five seconds, for the updater to see the new file and set
		// unavailableReason.
		for (int i = 0; i < 50 && LicenseManagerImpl.unavailableReason == null; i++)
			Thread.sleep(100);
		updater.interrupt();
		assertTrue(impl.licenses.isEmpty());
		try {
			lm.obtainLicense(new HashSet(), new ClientInfo(1, "5.0"), "ann", "Standard");
			fail("client license given");
		} catch (LicenseUnavailableException e) {
			// The reason recorded for the rejected file is carried into the refusal message.
			assertTrue(e.getMessage(), e.getMessage().indexOf("Invalid license file") >= 0);
		}
	}

	@Test
	public void obtainLicenseTakesOwnInUseThenOwnReservedThenFree() throws Exception {
		File f = new File("site.license");
		License free = new License(f, "L-0", perms("view,markup"), 60, "Standard", "5");
		License reserved = new License(f, "L-1", perms("view,markup"), 60, "Standard", "5");
		License inUse = new License(f, "L-2", perms("view,markup"), 60, "Standard", "5");
		impl.licenses.put("L-0", free);
		impl.licenses.put("L-1", reserved);
		impl.licenses.put("L-2", inUse);
		// L-1 is reserved and then released with true, and L-2 is reserved and not released,
		// leaving it in use (state 2).
		reserved.reserve(new ClientInfo(7, "5.0"), "ann");
		reserved.release(7, true);
		inUse.reserve(new ClientInfo(8, "5.0"), "bob");

		// A user who already holds a license in use gets that same license again.
		assertEquals("L-2", lm.obtainLicense(perms("view"), new ClientInfo(9, "5.0"), "bob", "Standard").getId());
		assertEquals(2, inUse.getState());
		// The user who held the reserved license gets it back, and it moves to state 2.
		assertEquals("L-1", lm.obtainLicense(perms("view"), new ClientInfo(10, "5.0"), "ann", "Standard").getId());
		assertEquals(2, reserved.getState());
		// A new user gets the free license, and a 4.2 client is accepted for a version 5 license;
		// after that no Standard license is free.
		assertEquals("L-0", lm.obtainLicense(perms("view"), new ClientInfo(11, "4.2"), "cy", "Standard").getId());
		assertFalse(lm.hasFreeLicenseType("Standard"));
		// wrong edition, missing permission, newer client than the license
		License spare = new License(f, "L-3", perms("view"), 0, "Standard", "5");
		impl.licenses.put("L-3", spare);
		// Refused for wrong edition, for a missing markup permission, and for a 6.0 client newer
		// than the version 5 license.
		assertUnavailable(perms("view"), new ClientInfo(12, "5.0"), "dan", "Technical");
		assertUnavailable(perms("view,markup"), new ClientInfo(12, "5.0"), "dan", "Standard");
		assertUnavailable(perms("view"), new ClientInfo(12, "6.0"), "dan", "Standard");

		// Freeing with the same client id returns L-0 to state 0.
		lm.freeLicense("L-0", 11, false);
		assertEquals(0, free.getState());
	}

	void assertUnavailable(Set p, ClientInfo c, String user, String edition) throws Exception {
		try {
			lm.obtainLicense(p, c, user, edition);
			fail("license given");
		} catch (LicenseUnavailableException e) { }
	}

	@Test
	public void portalLicense() throws Exception {
		License portal = new License(new File("p.license"), "Portal License Standard", perms("view"), 0, "Standard", "5.1");
		impl.licenses.put(portal.getId(), portal);
		// A 5.1.3 client is within a 5.1 license, but 5.2 is newer and is refused.
		assertEquals("Portal License Standard", lm.obtainLicense(perms("view"), "5.1.3", "Standard").getId());
		try {
			lm.obtainLicense(perms("view"), "5.2", "Standard");
			fail("portal license for a newer version");
		} catch (LicenseUnavailableException e) { }
		try {
			lm.obtainLicense(perms("view"), "5.0", "Technical");
			fail("portal license of another edition");
		} catch (LicenseUnavailableException e) { }
	}

	@Test
	public void coreServerLicensesThroughLinkStub() throws Exception {
		File f = new File("servers.license");
		// Adds one Basic core server license from that file.
		impl.coreServerLicenses.addServerLicense("Basic", 1, f);
		ServerLicenseLink first = lm.obtainCoreServerLicense("cs1", "Basic", "5.0", "5.0");
		assertTrue(first instanceof ServerLicenseLinkImpl_Stub);
		CoreServerLicense l = first.getCoreServerLicense();
		assertEquals(2, l.getState());
		assertEquals("cs1", l.getServerName());
		// the host is the RMI caller's address (127.0.0.1 here), not the fallback for local calls
		assertFalse("localhost".equals(l.getServerHost()));
		assertEquals(f, l.getFile());
		// a second core server on the same host shares the license
		ServerLicenseLink second = lm.obtainCoreServerLicense("cs2", "Basic", "5.0", "5.0");
		assertEquals(2, second.getCoreServerLicense().getServersRunning());
		try {
			lm.obtainCoreServerLicense("cs3", "3D+", "5.0", "5.0");
			fail("3D+ license given");
		} catch (LicenseUnavailableException e) { }
		CoreServerLicense held = (CoreServerLicense) impl.coreServerLicenses.getLicenseList().get(0);
		impl.coreServerLicenses.releaseServerLicense(held);
		// The first release leaves the license in use for the remaining server, and the second
		// frees it (state 0) and clears its host.
		assertEquals(2, held.getState());
		impl.coreServerLicenses.releaseServerLicense(held);
		assertEquals(0, held.getState());
		assertNull(held.getServerHost());
	}
}
