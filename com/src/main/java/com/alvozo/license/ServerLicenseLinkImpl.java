package com.alvozo.license;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;

/**
 * The link handed to a core server. When no core server refers to it any
 * more, its share of the license is given back.
 */
public class ServerLicenseLinkImpl extends UnicastRemoteObject
		implements ServerLicenseLink, Unreferenced {
	CoreServerLicenseManager manager;
	CoreServerLicense license;

	public ServerLicenseLinkImpl(CoreServerLicenseManager manager,
			CoreServerLicense license) throws RemoteException {
		this.manager = manager;
		this.license = license;
	}

	public CoreServerLicense getCoreServerLicense() throws RemoteException {
		return license;
	}

	public void unreferenced() {
		manager.releaseServerLicense(license);
		try {
			unexportObject(this, true);
		} catch (Exception e) { }
	}
}
