/*
 * Presents a RemoteStream as an InputStream: each read or skip becomes one remote read call, and a
 * copy becomes a loop of them, each call returning at most RemoteStreamImpl's chunk size. An
 * EOFException marks the end and becomes -1 or 0; other failures become IOException. Being
 * Serializable, the wrapper can itself be passed in remote calls.
 */
package com.alvozo.serverapi;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;

public class RemoteInputStream extends InputStream implements Serializable
{
    RemoteStream remoteStream;
    
    public RemoteInputStream(final RemoteStream remoteStream) {
        this.remoteStream = remoteStream;
    }
    
    public void open() throws IOException {
        try {
            this.remoteStream.open();
        }
        catch (RemoteException e) {
            throw new IOException(e.toString());
        }
    }
    
    @Override
    public int read() throws IOException {
        byte[] read;
        try {
            read = this.remoteStream.read(1);
        }
        catch (EOFException e) {
            // The end of data gives -1.
            return -1;
        }
        catch (IOException e) {
            // Other IOExceptions pass through unchanged; any other exception is reduced to its
            // text.
            throw e;
        }
        catch (Exception e) {
            throw new IOException(e.toString());
        }
        // Masks the byte to 0..255, so a byte of value -1 returns 255 and is not mistaken for the
        // end marker.
        return read[0] & 0xFF;
    }
    
    // Copies the remote stream until it signals its end with an EOFException.
    public void writeToOutputStream(final OutputStream outputStream) throws IOException, RemoteException {
        try {
            while (true) {
                // Each pass asks for up to 262144 bytes; with full chunks, 600000 bytes arrive as
                // 262144, 262144 and 75712, and then an EOFException ends the loop.
                outputStream.write(this.remoteStream.read(RemoteStreamImpl.MAX_CHUNK_SIZE));
            }
        }
        catch (EOFException e) {
            this.remoteStream.close();
            return;
        }
    }
    
    @Override
    public void close() throws IOException {
        this.remoteStream.close();
    }
    
    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        byte[] read;
        try {
            // The remote side may return fewer than length bytes, so the returned count, not
            // length, tells how many were stored.
            read = this.remoteStream.read(length);
        }
        catch (EOFException e) {
            return -1;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IOException(e.toString());
        }
        System.arraycopy(read, 0, buffer, offset, read.length);
        return read.length;
    }
    
    @Override
    public int read(final byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }
    
    @Override
    public long skip(final long count) throws IOException {
        try {
            // Reads and discards the bytes, so one call skips at most one chunk; a negative count
            // is rejected by RemoteStreamImpl and surfaces as IOException.
            return this.remoteStream.read((int)Math.min(count, Integer.MAX_VALUE)).length;
        }
        catch (EOFException e) {
            return 0;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IOException(e.toString());
        }
    }
}
