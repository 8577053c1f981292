/*
 * Checks the license states 0 (available), 1 (reserved) and 2 (in use) as sessions reserve,
 * acquire and release it.
 */
package com.alvozo.license;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** A license's states: 0 available, 1 reserved, 2 in use. */
public class LicenseTest {
	/**
	 * Reserve time is in seconds; the value 1 is checked below with a sleep of 1.1 seconds.
	 */
	License license(int reserveTime) {
		return new License(new File("a.license"), "A-0", new HashSet(Arrays.asList(new String[] {"view"})),
			reserveTime, "Standard", "5");
	}

	@Test
	public void inUseUntilTheUsersLastSessionCloses() {
		License l = license(0);
		l.reserve(new ClientInfo(1, "5"), "ann");
		l.acquire(new ClientInfo(2, "5"));
		assertEquals(2, l.getStatus());
		l.release(1, true);
		// Client 2's session is still open, so the license stays in use after client 1 releases.
		assertEquals(2, l.getState());
		l.release(2, true);
		assertEquals(0, l.getState());
		assertNull(l.getUser());
	}

	@Test
	public void reservationKeptForReserveTimeThenFree() throws Exception {
		License l = license(1);
		l.reserve(new ClientInfo(1, "5"), "ann");
		l.release(1, true);
		// Releasing with true and a nonzero reserve time leaves the license reserved for ann
		// rather than free.
		assertEquals(1, l.getStatus());
		assertEquals("ann", l.getUser());
		// Sleeps just past the one-second reserve time so the reservation has lapsed.
		Thread.sleep(1100);
		assertEquals(0, l.getStatus());
		l.reserve(new ClientInfo(2, "5"), "bob");
		// Releasing with false drops the reservation at once, even though the reserve time is
		// nonzero.
		l.release(2, false);
		assertEquals(0, l.getStatus());
	}
}
