package com.alvozo.cache;

import com.alvozo.doc2d.Page;

import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The document cache of one document: its document types, its pages (with their bounds and
 * resolutions) and properties, the type of each layer and the raster of each raster layer, the
 * tile IDs of each raster, and for 3D documents the layer IDs, the 3D layer ID and the 4Up flag.
 * Layer and raster IDs are cache IDs without their prefix.
 */
public class CacheDoc implements Cacheable
{
	int[] documentTypes;
	int pageCount = 0;
	int[] firstPages;
	Map properties;
	Hashtable pages = new Hashtable();
	Hashtable pageBounds = new Hashtable();
	Hashtable pageResolutions = new Hashtable();
	Hashtable layerTypes = new Hashtable();
	Hashtable layerRasters = new Hashtable();
	Hashtable rasterTileIds = new Hashtable();
	Vector doc3DLayerIds;
	String layer3DId;
	boolean use4UpSet = false;
	boolean use4Up = false;

	public int[] getDocumentTypes()
	{
		return documentTypes;
	}

	public void setDocumentTypes(int[] documentTypes)
	{
		this.documentTypes = documentTypes;
	}

	/**
	 * @return True once the document and each of its pages are kept.
	 */
	public boolean hasPages()
	{
		return pageCount>0 && pages.size()==pageCount;
	}

	public void setDocument(int pageCount,int[] firstPages,Map properties)
	{
		this.pageCount = pageCount;
		this.firstPages = firstPages;
		this.properties = properties;
	}

	public int getPageCount()
	{
		return pageCount;
	}

	public int[] getFirstPages()
	{
		return firstPages;
	}

	public Map getProperties()
	{
		return properties;
	}

	public void setPage(int pageIndex,Page page,Rectangle2D bounds,double[] resolution)
	{
		Integer key = new Integer(pageIndex);
		pages.put(key,page);
		pageBounds.put(key,bounds);
		pageResolutions.put(key,resolution);
	}

	public Page getPage(int pageIndex)
	{
		return (Page)pages.get(new Integer(pageIndex));
	}

	public Rectangle2D getPageBounds(int pageIndex)
	{
		return (Rectangle2D)pageBounds.get(new Integer(pageIndex));
	}

	public double[] getPageResolution(int pageIndex)
	{
		return (double[])pageResolutions.get(new Integer(pageIndex));
	}

	/**
	 * @return The layer's type, or -1 when it is not kept.
	 */
	public int getLayerType(String layerId)
	{
		Integer type = (Integer)layerTypes.get(layerId);
		return type==null ? -1 : type.intValue();
	}

	public void setLayerType(String layerId,int type)
	{
		layerTypes.put(layerId,new Integer(type));
	}

	public void removeLayerType(String layerId)
	{
		layerTypes.remove(layerId);
	}

	public String getLayerRaster(String layerId)
	{
		return (String)layerRasters.get(layerId);
	}

	public void setLayerRaster(String layerId,String rasterId)
	{
		layerRasters.put(layerId,rasterId);
	}

	public void removeLayerRaster(String layerId)
	{
		layerRasters.remove(layerId);
	}

	/**
	 * @return The RasterTileIds kept for the raster; empty when none are.
	 */
	public List getRasterTileIds(String rasterId)
	{
		List tileIds = (List)rasterTileIds.get(rasterId);
		return tileIds==null ? new Vector() : tileIds;
	}

	public void setRasterTileIds(String rasterId,List tileIds)
	{
		rasterTileIds.put(rasterId,tileIds);
	}

	public void removeRasterTileIds(String rasterId)
	{
		rasterTileIds.remove(rasterId);
	}

	public Vector getDoc3DLayerIds()
	{
		return doc3DLayerIds;
	}

	public void setDoc3DLayerIds(Vector doc3DLayerIds)
	{
		this.doc3DLayerIds = doc3DLayerIds;
	}

	public String getLayer3DId()
	{
		return layer3DId;
	}

	public void setLayer3DId(String layer3DId)
	{
		this.layer3DId = layer3DId;
	}

	public boolean use4UpSet()
	{
		return use4UpSet;
	}

	public boolean getUse4Up()
	{
		return use4Up;
	}

	public void setUse4Up(boolean use4Up)
	{
		this.use4Up = use4Up;
		use4UpSet = true;
	}
}
