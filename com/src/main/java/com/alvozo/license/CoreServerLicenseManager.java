/*
 * Hands out core server licenses from one synchronized list. obtainServerLicense gives the calling
 * host the license of the edition it already holds, or else a free one of that edition, takes it
 * and wraps it in a ServerLicenseLinkImpl. releaseServerLicense gives one server's share back,
 * under the same lock as the search.
 */
package com.alvozo.license;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The core server licenses of all license files. The core servers of one
 * host share one license of their edition; a host without one takes a free
 * license of that edition.
 */
public class CoreServerLicenseManager {
	private List licenseList = Collections.synchronizedList(new ArrayList());

	/**
	 * A count of zero or less adds no license.
	 */
	public void addServerLicense(String edition, int count, File file) {
		for (int i=0; i<count; i++)
			licenseList.add(new CoreServerLicense(edition, file));
	}

	public List getLicenseList() {
		return licenseList;
	}

	public ServerLicenseLink obtainServerLicense(String serverLocation,
			String edition, String version, String serverVersion)
			throws RemoteException, LicenseUnavailableException {
		String host;
		try {
			// Outside an RMI call getClientHost throws, so a local caller counts as host
			// "localhost".
			host = RemoteServer.getClientHost();
		} catch (ServerNotActiveException e) {
			host = "localhost";
		}
		CoreServerLicense found = null;
		// Holding the list lock through both searches and the take keeps two callers from picking
		// the same free license.
		synchronized (licenseList) {
			for (Iterator i = licenseList.iterator(); i.hasNext() && found == null; ) {
				CoreServerLicense license = (CoreServerLicense) i.next();
				if (license.getState() == 2 && license.getEdition().equals(edition)
						&& host.equals(license.getServerHost()))
					found = license;
			}
			for (Iterator i = licenseList.iterator(); i.hasNext() && found == null; ) {
				CoreServerLicense license = (CoreServerLicense) i.next();
				if (license.getState() == 0 && license.getEdition().equals(edition))
					found = license;
			}
			if (found == null)
				throw new LicenseUnavailableException(edition);
			found.take(serverLocation, host);
		}
		// If exporting the link fails, the take is undone so serversRunning is not left counting a
		// server that has no link.
		try {
			return new ServerLicenseLinkImpl(this, found);
		} catch (RemoteException e) {
			releaseServerLicense(found);
			throw e;
		}
	}

	void releaseServerLicense(CoreServerLicense license) {
		synchronized (licenseList) {
			license.give();
		}
	}
}
