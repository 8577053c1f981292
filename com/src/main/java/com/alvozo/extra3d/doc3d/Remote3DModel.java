package com.alvozo.extra3d.doc3d;

import com.alvozo.extra3d.doc3d.bridge.Remote3DStreamImpl;
import com.alvozo.serverapi.RemoteInputStream;
import com.alvozo.serverapi.RemoteStream;

import java.io.Serializable;

/**
 * The 3D model data a producer hands to a client. It carries the remote stream (as its stub once
 * sent over RMI) and whether the data is zlib-compressed.
 */
public class Remote3DModel implements Serializable
{
	RemoteStream stream;
	boolean compressed;

	public Remote3DModel(Remote3DStreamImpl stream)
	{
		this.stream = stream;
		compressed = stream.isCompressed();
	}

	public boolean isCompressed()
	{
		return compressed;
	}

	/**
	 * @return The model data as read from the producer's side; a read at the end of the data
	 * gives -1, and writeToOutputStream copies all of it.
	 */
	public RemoteInputStream getInputStream()
	{
		return new RemoteInputStream(stream);
	}
}
