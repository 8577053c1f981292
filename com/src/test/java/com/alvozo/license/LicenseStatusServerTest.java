/*
 * Checks the HTML status page against a known mix of licenses. There are four client licenses with
 * a reserve time of 3600 seconds: S-0 stays held by client 1, S-1 is released with its reservation
 * kept, and S-2 and S-3 are untouched. There are also two core server licenses of type Basic, one
 * of them obtained by cs1. The server is started on a free loopback port, and the page is split at
 * the "Core Server Licenses" heading so each section's rows are checked apart. A malformed request
 * line is sent last and gets an empty reply.
 */
package com.alvozo.license;

import static org.junit.Assert.*;

import com.alvozo.util.Config;
import com.alvozo.util.LoopbackHttp;

import java.io.File;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.Test;

/** The status page counts licenses by state and lists the reserved and in-use ones. */
public class LicenseStatusServerTest {
	@Test(timeout = 60000)
	public void pageCountsReservedAndInUse() throws Exception {
		LicenseManagerImpl m = new LicenseManagerImpl(true);
		try {
			m.licenses = new Hashtable();
			m.coreServerLicenses = new CoreServerLicenseManager();
			File f = new File("s.license");
			for (int i = 0; i < 4; i++)
				m.licenses.put("S-" + i, new License(f, "S-" + i, new HashSet(Arrays.asList(new String[] {"view"})),
					3600, "Standard", ""));
			((License) m.licenses.get("S-0")).reserve(new ClientInfo(1, "5"), "ann");
			((License) m.licenses.get("S-1")).reserve(new ClientInfo(2, "5"), "bob");
			((License) m.licenses.get("S-1")).release(2, true);
			m.coreServerLicenses.addServerLicense("Basic", 2, f);
			m.coreServerLicenses.obtainServerLicense("cs1", "Basic", "5", "5");

			final int port = LoopbackHttp.freePort();
			// Only "Port" gets a value; any other integer key throws NumberFormatException.
			new LicenseStatusServer(m, new Config("LicenseManager") {
				public int getInt(String key) {
					if (key.equals("Port"))
						return port;
					throw new NumberFormatException(key);
				}
			}).start();
			String page = get(port);
			assertTrue(page, page.startsWith("HTTP/1.1 200 OK"));
			// Cutting between the two headings keeps the client rows from matching the server
			// section's "Available" and "In Use" labels.
			String client = page.substring(page.indexOf("Client Licenses"), page.indexOf("Core Server Licenses"));
			assertRow(client, "Available", 2);
			assertRow(client, "Reserved", 1);
			assertRow(client, "In Use", 1);
			// Only reserved and in-use licenses are listed, so the untouched S-2 must not appear.
			assertTrue(client.indexOf(">S-0<") > 0 && client.indexOf(">S-1<") > 0 && client.indexOf(">S-2<") < 0);
			// The 3600-second reserve time appears as 01:00:00.
			assertTrue(client.indexOf("01:00:00") > 0);
			String server = page.substring(page.indexOf("Core Server Licenses"));
			assertRow(server, "Available", 1);
			assertRow(server, "In Use", 1);
			assertTrue(server.indexOf(">cs1<") > 0);
			// a request line that fails is answered by closing the connection
			assertEquals("", LoopbackHttp.exchange(port, "GET /index\r\n"));
		} finally {
			UnicastRemoteObject.unexportObject(m, true);
		}
	}

	/**
	 * Finds the bolded label, cuts the text up to the end of that table row, and expects the count
	 * in the row's small-font cell.
	 */
	static void assertRow(String part, String label, int count) {
		int i = part.indexOf("<B>" + label + "</B>");
		assertTrue(label, i > 0);
		String row = part.substring(i, part.indexOf("</TR>", i));
		assertTrue(row, row.indexOf("<FONT SIZE=2>" + count + "</FONT>") > 0);
	}

	/**
	 * An HTTP/1.0 request line followed by the blank line that ends the headers.
	 */
	static String get(int port) throws Exception {
		return LoopbackHttp.exchange(port, "GET / HTTP/1.0\r\n\r\n");
	}
}
