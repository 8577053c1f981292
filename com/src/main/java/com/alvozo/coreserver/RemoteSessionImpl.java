/*
 * Holds one client's session state: the license, the merged session properties and every document
 * handler opened so far. openDocument merges the session and document properties, has the core
 * server create a handler, resolves each original file to a local path, records it in docHolder,
 * then offers the files to each bridge in turn until one returns a document. The symbol cache
 * follows the newest handler. close ends the session: it closes every handler, frees the license
 * and unexports the session and its remote helpers.
 */
package com.alvozo.coreserver;

import com.alvozo.doc.bridge.DocumentBridge;
import com.alvozo.doc2d.bridge.NativeFontServer;
import com.alvozo.doc2d.layer.RemoteFontServer;
import com.alvozo.document.Document2;
import com.alvozo.license.License;
import com.alvozo.markup.server.RemoteSymbolCache;
import com.alvozo.markup.server.RemoteSymbolCacheImpl;
import com.alvozo.serverapi.DocumentFile;
import com.alvozo.serverapi.DocumentHandler;
import com.alvozo.serverapi.Logger;
import com.alvozo.util.Log;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A client's session: it holds the client license, opens documents through
 * the document handler service and the document bridges, and writes what
 * its document handlers log to the core server's log.
 */
public class RemoteSessionImpl extends UnicastRemoteObject implements RemoteSession, Logger {

	CoreServerImpl coreServer;
	License license;
	int clientId;
	String user;
	String host;
	String permissions;
	Date loginDate;
	Properties properties;
	/**
	 * Every handler this session has created, kept so that close can close them all.
	 */
	List documentHandlers = new ArrayList();
	DocumentHandler documentHandler;
	/**
	 * Maps a local absolute path to its DocumentFile; shared by all documents of the session, so a
	 * later open adds to it and replaces an entry with the same path.
	 */
	Map docHolder = new HashMap();
	RemoteSymbolCacheImpl symbolCache;
	DocumentHandler symbolCacheHandler;
	NativeFontServer fontServer;
	boolean closed;

	/**
	 * The session of a client that holds the license; logs CONNECTION_MADE and
	 * joins the core server's client list.
	 */
	public RemoteSessionImpl(CoreServerImpl coreServer, License license, int clientId, String user, String host,
			String permissions, Properties properties) throws RemoteException {
		this.coreServer = coreServer;
		this.license = license;
		this.clientId = clientId;
		this.user = user;
		this.host = host;
		this.permissions = permissions;
		this.properties = properties;
		loginDate = new Date();
		coreServer.addSession(this);
		coreServer.log(Log.CONNECTION_MADE, user, host, "License " + license.getId());
	}

	public CoreServerImpl getCoreServer() {
		return coreServer;
	}

	/** The client list entry of this session. */
	Map getClientInfo() {
		Map info = new HashMap();
		info.put("USER ID", user);
		info.put("LICENSE_ID", license.getId());
		info.put("PERMISSIONS", permissions);
		info.put("HOST", host);
		info.put("LOGIN_DATE", loginDate);
		return info;
	}

	/** The file's content as a file on this machine (a copy when it is not local). */
	public File getLocalFile(DocumentFile file) throws Exception {
		return file.getLocalFile();
	}

	public synchronized Document2 openDocument(Properties documentProperties) throws RemoteException {
		// The document's properties go in after the session's, so a key present in both takes the
		// document's value.
		Properties all = new Properties();
		all.putAll(properties);
		all.putAll(documentProperties);
		try {
			DocumentHandler handler = coreServer.createDocumentHandler(all, this);
			// The handler is recorded before its files are read, so close still closes it when the
			// open fails later on.
			documentHandlers.add(handler);
			documentHandler = handler;
			DocumentFile[] originals = handler.getOriginalFiles();
			String[] fileNames = new String[originals.length];
			Properties[] fileProperties = new Properties[originals.length];
			for (int i = 0; i < originals.length; i++) {
				fileNames[i] = getLocalFile(originals[i]).getAbsolutePath();
				docHolder.put(fileNames[i], originals[i]);
				fileProperties[i] = originals[i].getProperties();
			}
			Properties loadProperties = handler.getLoadProperties();
			boolean useCache = handler.useCache();
			// One holder serves every bridge, so the file format ids are asked for only once per
			// open.
			DocumentTypeHolder typeHolder = new DocumentTypeHolder();
			DocumentBridge[] bridges = coreServer.getBridges();
			for (int i = 0; i < bridges.length; i++) {
				Document2 document = bridges[i].createDocument(all, loadProperties, fileNames, fileProperties,
					coreServer.getEdition(), false, useCache, typeHolder, docHolder, handler, null);
				// The first bridge that returns a document wins, so the order of getBridges
				// decides which bridge opens files that several could take.
				if (document != null)
					return document;
			}
		} catch (RemoteException e) {
			// Rethrown unchanged so that it is not wrapped in the generic message below.
			throw e;
		} catch (Exception e) {
			throw new RemoteException("Could not open the document", e);
		}
		// Reached when every bridge returned null, which includes the case of no bridges at all.
		throw new RemoteException("No document bridge takes " + documentProperties.getProperty("OriginalFiles"));
	}

	public synchronized RemoteSymbolCache getSymbolCache() throws RemoteException {
		if (documentHandler == null)
			throw new RemoteException("No document is open in this session");
		// The cache is rebuilt after a newer document is opened; the old one is force-unexported
		// first so that it stops answering calls.
		if (symbolCache == null || symbolCacheHandler != documentHandler) {
			if (symbolCache != null)
				UnicastRemoteObject.unexportObject(symbolCache, true);
			symbolCache = new RemoteSymbolCacheImpl(documentHandler, this);
			symbolCacheHandler = documentHandler;
		}
		return symbolCache;
	}

	public synchronized RemoteFontServer getFontServer() throws RemoteException {
		if (fontServer == null)
			fontServer = new NativeFontServer();
		return fontServer;
	}

	/** Closes the documents, frees the license and logs DISCONNECTION. */
	public synchronized void close() throws RemoteException {
		// A second close does nothing, so the license is never freed twice.
		if (closed)
			return;
		closed = true;
		for (int i = 0; i < documentHandlers.size(); i++) {
			try {
				((DocumentHandler)documentHandlers.get(i)).closeDocument();
			} catch (Exception e) {
				// A failure is logged and the loop goes on, so the remaining handlers are still
				// closed and the license is still freed.
				coreServer.log(Log.MESSAGE, user, host, "Closing a document failed: " + e);
			}
		}
		coreServer.removeSession(this);
		coreServer.freeLicense(license, clientId);
		coreServer.log(Log.DISCONNECTION, user, host, "License " + license.getId());
		if (symbolCache != null)
			UnicastRemoteObject.unexportObject(symbolCache, true);
		if (fontServer != null)
			UnicastRemoteObject.unexportObject(fontServer, true);
		// The session itself is unexported last, after its helpers.
		UnicastRemoteObject.unexportObject(this, true);
	}

	/** A line from one of this session's document handlers. */
	public void event(String text) throws RemoteException {
		coreServer.log(Log.MESSAGE, user, host, text);
	}
}
