package com.alvozo.coreserver;

import com.alvozo.license.LicenseUnavailableException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

/**
 * The remote method a core server offers its clients besides CoreServer: a
 * client casts the CoreServer it got from the application server (itself or
 * its wrapper) to this to open its session.
 */
public interface SessionFactory extends Remote {
	/** Opens a client's session under a client licence (Userid, Permissions, Host, Version). */
	public RemoteSession openSession(Properties properties) throws RemoteException, LicenseUnavailableException;
}
