/*
 * Remote interface through which clients obtain and free per-user licenses, fetch portal licenses
 * by edition and version, get server licenses, and ask whether an edition has a free license and
 * whether billing logs are on.
 */
package com.alvozo.license;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Set;

public interface LicenseManager extends Remote {
	public License obtainLicense(Set permissions,
		ClientInfo clientInfo,String user,String edition)
		throws RemoteException, LicenseUnavailableException;
	public License obtainLicense(Set permissions,
		String version,String edition)
		throws RemoteException, LicenseUnavailableException;
	public void freeLicense(String licenseId,
		int status,boolean synchronous) throws RemoteException;
	public ServerLicenseLink obtainCoreServerLicense(
		String location,String edition,String version,String user)
		throws RemoteException, LicenseUnavailableException;
	public boolean hasFreeLicenseType(String edition)
		throws RemoteException;
	public boolean createBillingLog() throws RemoteException;
}
