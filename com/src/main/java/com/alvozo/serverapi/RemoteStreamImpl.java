/*
 * Exported remote byte source that serves data from a URL, or from an already open InputStream, in
 * chunks of at most 262144 bytes per read call. read opens the URL itself when no stream exists
 * yet, and signals the end of data with EOFException.
 */
package com.alvozo.serverapi;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class RemoteStreamImpl extends UnicastRemoteObject implements RemoteStream
{
    static final int MAX_CHUNK_SIZE = 262144;
    URL url;
    InputStream inputStream;
    
    public RemoteStreamImpl(final URL url) throws RemoteException {
        this.url = url;
    }

    /** A stream over data that is open already; a subclass of this kind has nothing to open. */
    protected RemoteStreamImpl(final InputStream inputStream) throws RemoteException {
        this.inputStream = inputStream;
    }
    
    public void open() throws RemoteException, IOException {
        this.inputStream = this.url.openStream();
    }
    
    public byte[] read(final int length) throws RemoteException, IOException {
        if (length < 0) {
            throw new IllegalArgumentException("negative length: " + length);
        }
        // Lazy open: callers may skip open and start with read; the InputStream constructor sets
        // the stream up front, so this branch is not taken for it.
        if (this.inputStream == null) {
            this.open();
        }
        // A request for 1000000 bytes is cut to 262144; a length of 0 yields an empty array rather
        // than EOF.
        final int chunk = Math.min(length, MAX_CHUNK_SIZE);
        final byte[] buffer = new byte[chunk];
        final int read = this.inputStream.read(buffer);
        if (read == -1) {
            throw new EOFException();
        }
        byte[] result;
        // A short read is copied into an exactly sized array, so 1000 bytes read into a
        // 262144-byte buffer give a 1000-byte result, and callers rely on the result's length.
        if (read < chunk) {
            result = new byte[read];
            System.arraycopy(buffer, 0, result, 0, read);
        }
        else {
            result = buffer;
        }
        return result;
    }
    
    public void close() throws IOException {
        // A stream that was never opened has nothing to close, so close is then a no-op.
        if (this.inputStream != null) {
            this.inputStream.close();
        }
    }
}
