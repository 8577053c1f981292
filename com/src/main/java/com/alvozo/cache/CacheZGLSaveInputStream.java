package com.alvozo.cache;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Passes model data through unchanged and keeps a ZGL copy of it: data that is already
 * zlib-compressed is kept as read, other data is deflated. On close the rest of the source is read
 * into the copy, the copy goes into the layer, and the finisher is told.
 */
public class CacheZGLSaveInputStream extends FilterInputStream
{
	ByteArrayOutputStream zglBytes = new ByteArrayOutputStream();
	OutputStream copy;
	CacheLayer3D layer3D;
	CacheStreamFinisher finisher;
	boolean closed = false;

	public CacheZGLSaveInputStream(InputStream source,boolean compressed,CacheLayer3D layer3D,CacheStreamFinisher finisher)
	{
		super(source);
		copy = compressed ? zglBytes : new DeflaterOutputStream(zglBytes);
		this.layer3D = layer3D;
		this.finisher = finisher;
	}

	public int read() throws IOException
	{
		int b = in.read();
		if(b!=-1)
			copy.write(b);
		return b;
	}

	public int read(byte[] buffer,int offset,int length) throws IOException
	{
		int count = in.read(buffer,offset,length);
		if(count>0)
			copy.write(buffer,offset,count);
		return count;
	}

	public long skip(long count) throws IOException
	{
		// Skipped data must still reach the copy, so it is read.
		byte[] buffer = new byte[(int)Math.min(count,8192)];
		int read = read(buffer,0,buffer.length);
		return read<0 ? 0 : read;
	}

	public boolean markSupported()
	{
		return false;
	}

	public void close() throws IOException
	{
		if(closed)
			return;
		closed = true;
		byte[] buffer = new byte[8192];
		while(read(buffer,0,buffer.length)>=0)
			;
		in.close();
		copy.close();
		layer3D.setZGLData(zglBytes.toByteArray());
		finisher.streamClosed(layer3D);
	}
}
