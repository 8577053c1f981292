/*
 * Holds one rendered raster tile together with its raster's ID and its level, column and row, as a
 * Cacheable that CacheUtilities can store.
 */
package com.alvozo.cache;

import com.alvozo.doc2d.layer.raster.RasterTile;
import com.alvozo.doc2d.layer.raster.RasterTileId;

/**
 * One rendered tile of a raster.
 */
public class CacheTile implements Cacheable
{
	String rasterId;
	RasterTileId tileId;
	RasterTile tile;

	public CacheTile(String rasterId,RasterTileId tileId,RasterTile tile)
	{
		this.rasterId = rasterId;
		this.tileId = tileId;
		this.tile = tile;
	}

	public String getRasterId()
	{
		return rasterId;
	}

	public RasterTileId getTileId()
	{
		return tileId;
	}

	public RasterTile getTile()
	{
		return tile;
	}
}
