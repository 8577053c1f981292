package com.alvozo.cache;

import com.alvozo.doc.bridge.RasterInfo;

/**
 * A whole raster: its information and its pixels as an image file (PNG) that the renderer loads
 * with loadRaster.
 */
public class CacheRaster implements Cacheable
{
	String rasterId;
	RasterInfo rasterInfo;
	byte[] image;

	public CacheRaster(String rasterId,RasterInfo rasterInfo,byte[] image)
	{
		this.rasterId = rasterId;
		this.rasterInfo = rasterInfo;
		this.image = image;
	}

	public String getRasterId()
	{
		return rasterId;
	}

	public RasterInfo getRasterInfo()
	{
		return rasterInfo;
	}

	public byte[] getImage()
	{
		return image;
	}
}
