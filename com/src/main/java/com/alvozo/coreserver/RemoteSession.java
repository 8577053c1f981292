package com.alvozo.coreserver;

import com.alvozo.doc2d.layer.RemoteFontServer;
import com.alvozo.document.Document2;
import com.alvozo.markup.server.RemoteSymbolCache;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

/**
 * A client's session with a core server, opened by CoreServer.openSession
 * under a client license that close gives back.
 */
public interface RemoteSession extends Remote {
	/**
	 * Opens the document the properties name (OriginalFiles ...) through a
	 * document handler; the first document bridge that takes its files makes it.
	 */
	public Document2 openDocument(Properties properties) throws RemoteException;
	/** The symbol cache over the document handler of the last document opened. */
	public RemoteSymbolCache getSymbolCache() throws RemoteException;
	public RemoteFontServer getFontServer() throws RemoteException;
	public void close() throws RemoteException;
}
