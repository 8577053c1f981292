package com.alvozo.serverapi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Callback through which a document handler writes a line to the log
 * of the core server that owns the session.
 */
public interface Logger extends Remote {

    void event(String text) throws RemoteException;
}
