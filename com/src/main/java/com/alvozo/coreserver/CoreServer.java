package com.alvozo.coreserver;

import com.alvozo.appserver.FilterSearchProperties;
import com.alvozo.license.LicenseUnavailableException;
import com.alvozo.util.LogEvent;
import com.alvozo.util.Wrapper;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * A core server as the application server sees it: its name, edition,
 * figures, clients and log; and the session its clients open.
 */
public interface CoreServer extends Wrapper {
	public String getName() throws RemoteException;
	public String getEdition() throws RemoteException;
	/** LOAD (Float), CLIENT_COUNT (Integer), FREE_MEMORY and TOTAL_MEMORY (Long). */
	public Map getServerProperties() throws RemoteException;
	/** One Map per client: "USER ID", "LICENSE_ID", "PERMISSIONS", "HOST" (Strings), "LOGIN_DATE" (Date). */
	public Vector getClientList() throws RemoteException;
	public int getPeakConnections() throws RemoteException;
	/** Starts reading the log with the given filter and search; false when the log cannot be read. */
	public boolean readFromStartOfLogFile(FilterSearchProperties filterSearchProperties) throws RemoteException;
	/** The next event that passes the filter and search, or null at the end of the log. */
	public LogEvent readNextEvent() throws RemoteException;
	/** Opens a client's session under a client license (Userid, Permissions, Host, Version). */
	public RemoteSession openSession(Properties properties) throws RemoteException, LicenseUnavailableException;
}
