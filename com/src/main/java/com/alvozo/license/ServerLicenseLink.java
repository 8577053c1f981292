package com.alvozo.license;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A core server's hold on its license: the license stays taken while the
 * core server keeps this link.
 */
public interface ServerLicenseLink extends Remote {
	public CoreServerLicense getCoreServerLicense() throws RemoteException;
}
