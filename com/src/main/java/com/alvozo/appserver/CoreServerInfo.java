/*
 * Holds what the app server knows about one registered remote core server: its two CoreServer
 * references, its host, ID, name, edition and state, and the last load, client and memory figures
 * it reported. The constructor asks the remote server once for its name, edition and memory, and
 * uses defaults when a call throws RemoteException. After that, requestInfo refreshes load, client
 * count and memory, and it passes RemoteException on to the caller, who may then call setDied. Log
 * reading must start with readFromStartOfLogFile, which sends this object's filter properties,
 * before readNextEvent is called repeatedly.
 */
package com.alvozo.appserver;

import com.alvozo.coreserver.CoreServer;
import com.alvozo.util.LogEvent;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

public class CoreServerInfo { 

	/**
	 * setDied sets STATE_DIED itself, and setState sets any other state. requestInfo stops
	 * refreshing once the state is STATE_DIED or STATE_REPLACED.
	 */
	public static final int STATE_ACTIVE    = 0;
	public static final int STATE_DIED      = 1;
	public static final int STATE_UNKNOWN   = 2;
	public static final int STATE_REPLACED  = 3;
	public static final int STATE_CLOSED    = 4;

	private String serverName;
	private String serverId;

	private CoreServer coreServer;
	private CoreServer wrappedCoreServer;
	private InetAddress host;
	private Date startDate;
	private Date diedDate;
	private int state;
	private String edition;
	private Vector clientList;
	/**
	 * load and clientCount change only in requestInfo and setDied, so they hold the figures from
	 * the last successful refresh.
	 */
	private int clientCount;
	private float load;
	private long totalMemory;
	private long freeMemory;

	FilterSearchProperties filterSearchProperties;

	/**
	 * Pads the server number to seven digits, so server number 42 gives the ID
	 * "coreserver0000042".
	 */
	private static DecimalFormat idFormat = new DecimalFormat("0000000");
	private static DecimalFormat percentFormat = new DecimalFormat("##0.0");
	
	public CoreServerInfo(CoreServer coreServer, CoreServer wrappedCoreServer, InetAddress host, long serverNumber) {
		Map serverProps;
		this.coreServer     = coreServer;
		this.wrappedCoreServer = wrappedCoreServer;
		this.host     = host;
		this.serverId = "coreserver" + idFormat.format(serverNumber);
		this.startDate  = new Date();
		this.state      = STATE_ACTIVE;
		this.clientList = null;
		this.clientCount = 0;
		this.load               = 0.0f;
		try {
			this.serverName = coreServer.getName();
		} catch (RemoteException e) {
			this.serverName = null;
		}
		if (this.serverName == null) {
			this.serverName = "Core Server " + serverNumber;
		}

		try {
			this.edition = coreServer.getEdition();
		} catch (RemoteException e) {
			this.edition = null;
		}
		if (this.edition == null) {
			this.edition = new String("Basic");
		}

		// Get memory information
		try {
			serverProps = coreServer.getServerProperties();
			// Only RemoteException falls back to zero memory. A missing key or a value of another
			// type throws out of the constructor.
			freeMemory  = ((Long) serverProps.get("FREE_MEMORY")).longValue();
			totalMemory = ((Long) serverProps.get("TOTAL_MEMORY")).longValue();
		} catch (RemoteException e) {
			totalMemory = 0;
			freeMemory = 0;
		}

		filterSearchProperties = new FilterSearchProperties();

	}

	public String getName() {
		return serverName;
	}

	public String getID() {
		return serverId;
	}

	public String getEdition() {
		return edition;
	}

	public CoreServer getCoreServer() {
		return coreServer;
	}

	public CoreServer getWrappedCoreServer() {
		return wrappedCoreServer;
	}

	public String getHost() {
		return host.toString();
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getDiedDate() {
		return diedDate;
	}

	public int getState() {
		return state;
	}

	public float getLoad() {
		return load;
	}

	public long getTotalMemory() {
		return totalMemory;
	}

	public long getFreeMemory() {
		return freeMemory;
	}

	// Returns the used memory as a formatted percentage between 0 and 100,
	// or "?" when the memory figures are not known.
	public String getPercentUsedMemory() {
		if ((totalMemory == 0) || (freeMemory == 0)) return "?";
		// Worked example: with 250 free out of 1000 total, 100 - 25 gives 75, formatted as "75.0".
		float percentUsed = 100f - (((float) freeMemory / (float) totalMemory) * 100f);
		return percentFormat.format(percentUsed);
	}

	public int getClientCount() {
		return clientCount;
	}

	/**
	 * Fetches a fresh list from the remote server on every call and keeps it in clientList. A
	 * remote failure yields null.
	 */
	public Vector getClientList() {
		try {
			clientList = coreServer.getClientList();
		} catch (RemoteException e) {
			clientList = null;
		}
		return clientList;
	}

	/**
	 * A remote failure is swallowed and reported as 0 peak connections.
	 */
	public int getPeakConnections() {
		int peakConnections = 0;
		try {
			peakConnections = coreServer.getPeakConnections();
		} catch (RemoteException e) {
		}
		return peakConnections;
	}

	public FilterSearchProperties getFilterSearchProperties() {
		return filterSearchProperties;
	}

	/**
	 * Returns false both when no record matches and when the remote call fails, so callers cannot
	 * tell the two apart.
	 */
	public boolean readFromStartOfLogFile() {
		boolean foundRecord = false;
		try {
			foundRecord = coreServer.readFromStartOfLogFile(filterSearchProperties);
		} catch (RemoteException e) {
		}
		return foundRecord;
	}

	public LogEvent readNextEvent() {
		LogEvent event = null;
		try {
			event = coreServer.readNextEvent();
		} catch (RemoteException e) {
			System.out.println("A RemoteException was thrown when trying to read the log file.");
			e.printStackTrace();
		}
		return event;
	}

	/**
	 * Unlike the constructor, any RemoteException here reaches the caller, so a failed refresh
	 * leaves the earlier figures in place.
	 */
	public void requestInfo() throws RemoteException {
		Map serverProps;
		if ( (state == STATE_DIED) || (state == STATE_REPLACED) ) return;
		serverProps = coreServer.getServerProperties();
		load        = ((Float)   serverProps.get("LOAD")).floatValue();
		clientCount = ((Integer) serverProps.get("CLIENT_COUNT")).intValue();
		freeMemory  = ((Long) serverProps.get("FREE_MEMORY")).longValue();
		totalMemory = ((Long) serverProps.get("TOTAL_MEMORY")).longValue();
	}

	/**
	 * Zeroing the memory figures makes getPercentUsedMemory report "?" for a died server.
	 */
	public void setDied() {
		diedDate = new Date();
		state = STATE_DIED;
		load = 0f;
		clientCount = 0;
		clientList = null;
		totalMemory = 0;
		freeMemory  = 0;
	}

	public void setState(int state) {
		this.state = state;
	}
}
