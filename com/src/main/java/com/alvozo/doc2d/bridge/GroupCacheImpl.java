package com.alvozo.doc2d.bridge;

import com.alvozo.doc2d.layer.GroupCache;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds, on the server, the pieces of a vector layer that its scrollable copy fetches.
 */
public class GroupCacheImpl extends UnicastRemoteObject implements GroupCache {
    List pieces = new ArrayList();

    public GroupCacheImpl() throws RemoteException {
    }

    public synchronized void addPiece(List elements) {
        pieces.add(elements);
    }

    public synchronized List getPiece(int index) {
        return (List) pieces.get(index);
    }
}
