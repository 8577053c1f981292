/*
 * Remote contract for pulling bytes in chunks: open, then repeated read calls, then close.
 */
package com.alvozo.serverapi;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteStream extends Remote
{
    void open() throws RemoteException, IOException;
    
    byte[] read(final int length) throws RemoteException, IOException;
    
    void close() throws IOException;
}
