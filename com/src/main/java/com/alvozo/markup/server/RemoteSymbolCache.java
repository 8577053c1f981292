/*
 * Remote interface through which a client stores a CachedSymbol and looks symbols up by SymbolKey,
 * file name or int file id.
 */
package com.alvozo.markup.server;

import com.alvozo.markup.SymbolInfo;
import com.alvozo.util.SymbolKey;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The symbol cache a session offers its client.
 */
public interface RemoteSymbolCache extends Remote {
	public void setSymbol(CachedSymbol symbol) throws RemoteException;
	/**
	 * retrieveSymbol returns the CachedSymbol with its SymbolData; getSymbol returns a SymbolInfo,
	 * which carries a Layer instead.
	 */
	public CachedSymbol retrieveSymbol(SymbolKey symKey) throws RemoteException;
	public SymbolInfo getSymbol(SymbolKey symKey) throws RemoteException;
	public SymbolInfo getSymbol(String fileName) throws RemoteException;
	public SymbolInfo getSymbol(int fileId) throws RemoteException;
	public SymbolKey retrieveKey(String fileName) throws RemoteException;
	public SymbolKey retrieveKey(int fileId) throws RemoteException;
}
