package com.alvozo.doc2d.layer;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Holds the pieces of a vector layer that a scrollable layer loads one after another.
 */
public interface GroupCache extends Remote {
    void addPiece(List elements) throws RemoteException;

    List getPiece(int index) throws RemoteException;
}
