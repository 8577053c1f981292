package com.alvozo.extra3d.doc3d.bridge;

import com.alvozo.cache.CacheLayer3D;
import com.alvozo.cache.CacheStreamFinisher;
import com.alvozo.cache.CacheZGLSaveInputStream;

import java.io.InputStream;
import java.rmi.RemoteException;

/**
 * A remote model stream that stores the data it passes, zlib-compressed, in its CacheLayer3D, and
 * tells its finisher when the client closes it.
 */
public class Remote3DCacheStreamImpl extends Remote3DStreamImpl
{
	public Remote3DCacheStreamImpl(InputStream inputStream,boolean compressed,CacheLayer3D layer3D,CacheStreamFinisher finisher)
		throws RemoteException
	{
		super(new CacheZGLSaveInputStream(inputStream,compressed,layer3D,finisher),compressed);
	}
}
