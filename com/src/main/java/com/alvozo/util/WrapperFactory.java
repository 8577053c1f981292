package com.alvozo.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Makes remote wrappers: createWrapper returns a remote object of the same
 * remote interfaces as the wrapped one that forwards every call to it.
 */
public interface WrapperFactory extends Remote {
	public Wrapper createWrapper(String name, Wrapper wrapper) throws RemoteException;
}
