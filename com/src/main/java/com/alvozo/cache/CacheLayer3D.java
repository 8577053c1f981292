package com.alvozo.cache;

import java.io.Serializable;

/**
 * The cached form of a 3D layer: its model data in ZGL form (zlib-compressed XGL), the size of
 * the model data, whether the original data was compressed, and whether the data is the published
 * form of the model.
 */
public class CacheLayer3D implements Cacheable, Serializable
{
	String layerId;
	byte[] zglData = null;
	long dataSize = -1;
	boolean compressedSet = false;
	boolean isCompressed = false;
	boolean published = false;

	public CacheLayer3D(String layerId)
	{
		this.layerId = layerId;
	}

	public String getLayerId()
	{
		return layerId;
	}

	public byte[] getZGLData()
	{
		return zglData;
	}

	public void setZGLData(byte[] zglData)
	{
		this.zglData = zglData;
	}

	/**
	 * @return The size of the model data, or -1 while it is unknown.
	 */
	public long getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(long dataSize)
	{
		this.dataSize = dataSize;
	}

	public boolean isCompressedSet()
	{
		return compressedSet;
	}

	public boolean getIsCompressed()
	{
		return isCompressed;
	}

	public void setIsCompressed(boolean isCompressed)
	{
		this.isCompressed = isCompressed;
		compressedSet = true;
	}

	public boolean isDataPublished()
	{
		return published;
	}

	public void dataIsPublished()
	{
		published = true;
	}
}
