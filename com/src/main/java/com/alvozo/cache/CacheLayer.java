package com.alvozo.cache;

import com.alvozo.doc.bridge.RasterInfo;

import java.awt.geom.Rectangle2D;
import java.util.Properties;

/**
 * What the 2D cache producer keeps of one layer: its type (1 vector, 2 raster) and properties,
 * the DS2 data of a vector layer, and for a raster layer the ID of its raster, the raster's
 * information and palette and the layer's bounds.
 */
public class CacheLayer implements Cacheable
{
	String layerId;
	int type;
	Properties properties;
	byte[] data;
	String rasterId;
	RasterInfo rasterInfo;
	Rectangle2D bounds;
	byte[] red;
	byte[] green;
	byte[] blue;

	public CacheLayer(String layerId,Properties properties,byte[] data)
	{
		this.layerId = layerId;
		this.type = 1;
		this.properties = properties;
		this.data = data;
	}

	public CacheLayer(String layerId,Properties properties,String rasterId,RasterInfo rasterInfo,Rectangle2D bounds,
		byte[] red,byte[] green,byte[] blue)
	{
		this.layerId = layerId;
		this.type = 2;
		this.properties = properties;
		this.rasterId = rasterId;
		this.rasterInfo = rasterInfo;
		this.bounds = bounds;
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public int getType()
	{
		return type;
	}

	public Properties getProperties()
	{
		return properties;
	}

	public byte[] getData()
	{
		return data;
	}

	public String getRasterId()
	{
		return rasterId;
	}

	public RasterInfo getRasterInfo()
	{
		return rasterInfo;
	}

	public Rectangle2D getBounds()
	{
		return bounds;
	}

	public byte[] getRed()
	{
		return red;
	}

	public byte[] getGreen()
	{
		return green;
	}

	public byte[] getBlue()
	{
		return blue;
	}
}
