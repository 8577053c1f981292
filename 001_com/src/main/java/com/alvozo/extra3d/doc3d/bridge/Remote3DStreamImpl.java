package com.alvozo.extra3d.doc3d.bridge;

import com.alvozo.serverapi.RemoteStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * A remote stream of 3D model data, read by the client in chunks. The compressed flag tells the
 * client whether the data is zlib-compressed (ZGL) or plain XGL.
 */
public class Remote3DStreamImpl extends UnicastRemoteObject implements RemoteStream
{
	private static final int MAX_CHUNK_SIZE = 262144;
	InputStream inputStream;
	boolean compressed;

	public Remote3DStreamImpl(InputStream inputStream,boolean compressed) throws RemoteException
	{
		this.inputStream = inputStream;
		this.compressed = compressed;
	}

	public boolean isCompressed()
	{
		return compressed;
	}

	public void open() throws RemoteException, IOException
	{
		// The model stream is open from the start.
	}

	public byte[] read(int length) throws RemoteException, IOException
	{
		if(length<0)
			throw new IllegalArgumentException("negative length: "+length);
		byte[] buffer = new byte[Math.min(length,MAX_CHUNK_SIZE)];
		int read = inputStream.read(buffer);
		if(read==-1)
			throw new EOFException();
		if(read<buffer.length) {
			byte[] result = new byte[read];
			System.arraycopy(buffer,0,result,0,read);
			return result;
		}
		return buffer;
	}

	public void close() throws IOException
	{
		inputStream.close();
	}
}
