package com.alvozo.extra3d.doc3d.bridge;

import com.alvozo.serverapi.RemoteStreamImpl;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

/**
 * A remote stream of 3D model data, read by the client in chunks. The compressed flag tells the
 * client whether the data is zlib-compressed (ZGL) or plain XGL.
 */
public class Remote3DStreamImpl extends RemoteStreamImpl
{
	boolean compressed;

	public Remote3DStreamImpl(InputStream inputStream,boolean compressed) throws RemoteException
	{
		super(inputStream);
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
}
