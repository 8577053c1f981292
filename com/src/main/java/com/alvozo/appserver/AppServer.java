package com.alvozo.appserver;

import com.alvozo.coreserver.CoreServer;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

public interface AppServer extends Remote {
	/**
	 * Registers a core server; its host is the caller's. Returns the name the
	 * application server lists it under.
	 */
	public String addCoreServer(CoreServer coreServer, boolean billingReport)
		throws RemoteException;
	/**
	 * Hands out a core server for a client, or null when none is active.
	 * With DirectConnection=true the core server itself, otherwise a wrapper
	 * that forwards to it.
	 */
	public CoreServer getCoreServer(Properties connectionProperties)
		throws RemoteException;
}
