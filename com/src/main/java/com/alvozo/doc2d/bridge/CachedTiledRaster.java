package com.alvozo.doc2d.bridge;

import com.alvozo.cache.CacheException;
import com.alvozo.cache.CacheRaster;
import com.alvozo.cache.CacheTile;
import com.alvozo.cache.CacheUtilities;
import com.alvozo.cache.Cacheable;
import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc.bridge.RasterInfo;
import com.alvozo.doc2d.layer.raster.RasterException;
import com.alvozo.doc2d.layer.raster.RasterTile;
import com.alvozo.doc2d.layer.raster.RasterTileId;
import com.alvozo.serverapi.DocumentHandler;
import com.alvozo.util.Status;

public class CachedTiledRaster extends TiledRaster {
  String rasterId;
  DocumentHandler handler;
    
  /**
   * Constructor with a native handle to the raster
   */
  public CachedTiledRaster(String rasterId, DocumentHandler handler, long nativeHandle, int tileWidth, int tileHeight, int[] tileIndices, int singleTileIndex, RasterInfo info, Object[] extraData) {
      super(nativeHandle, tileWidth, tileHeight, tileIndices, singleTileIndex, info, extraData);
      this.rasterId = rasterId;
      this.handler = handler;
  }
    
  /**
   * Constructor without a native handle; the raster is loaded from the cache when a tile is needed
   */
  public CachedTiledRaster(String rasterId, DocumentHandler handler, int tileWidth, int tileHeight, int[] tileIndices, int singleTileIndex, RasterInfo info, Object[] extraData) {
    super(tileWidth, tileHeight, tileIndices, singleTileIndex, info, extraData);
    this.rasterId = rasterId;
    this.handler = handler;
    this.nativeHandle = -1;
  }
  
  /**
   * Constructor without a native handle or raster info
   */
  public CachedTiledRaster(String rasterId, DocumentHandler handler, int tileWidth, int tileHeight, int[] tileIndices, int singleTileIndex, Object[] extraData) {
    super(tileWidth, tileHeight, tileIndices, singleTileIndex, extraData);
    this.rasterId = rasterId;
    this.handler = handler;
    this.nativeHandle = -1;
  }                
  
  /**
   * First tries to find Tile via RasterId and TileId combination.
   * If not found (or null) tries to find the raster within Cache
   * if available, loads raster, creates handle and calls original getTile method
   */
  public RasterTile getTile(RasterTileId tileId) throws RasterException {
    RasterTile tile;
    //try and load TileRaster from cache
    
    String tilePrefix = CacheUtilities.generateTilePrefix(tileId);
    String tileName = tilePrefix + rasterId;
    try {
      //try to retrieve the CacheTile from the cachemap
      Cacheable cacheObj = CacheUtilities.readCacheObject(tileName, CacheUtilities.TILE_TYPE, handler);
      if ((cacheObj != null) && (cacheObj instanceof CacheTile)) { //CacheType is of expected type
        CacheTile cTile = (CacheTile)cacheObj;
        if (cTile.getRasterId().equals(rasterId) && //check that CacheTile's rasterId matches
        cTile.getTileId().equals(tileId)) { //does the CacheTiles tileId match requested value
          return(cTile.getTile()); //return the valid Tile
        } 
      }  
    } catch (CacheException ce) {
	  Status.log(2, "Problem encoutered getting tile from cache.  Exception is:"+ce.toString());
    }
    
	//cache tile not loaded at this stage...does handle exist?
	if (nativeHandle < 0) { //handle does not yet exist
		try {
			Cacheable cacheObj = CacheUtilities.readCacheObject(CacheUtilities.RASTER_PREFIX+rasterId, CacheUtilities.RASTER_TYPE, handler);
			if ((cacheObj != null) && (cacheObj instanceof CacheRaster)) {
				CacheRaster cRaster = (CacheRaster)cacheObj;
				if (!(cRaster.getRasterId().equals(rasterId))) { //check that CacheRaster's rasterId matches
					cacheObj = null;
					cRaster = null;
					System.gc();
					throw new RasterException("Could not find raster data in Cache. Unable to generate Tile.");
				}
				//Raster exists in cache initialise again
			    RasterInfo info = cRaster.getRasterInfo();
				width = info.width;
				height = info.length;
				tileType = info.rasterType;
			
				nativeHandle = NativeBridge.loadRaster(cRaster.getImage());
				cacheObj = null;
				cRaster = null;
				System.gc();
			}
		} catch (CacheException ce) {
			Status.log(2, "Error encountered retrieving raster data from Cache.  getTile abourted.  Exception is:"+ce.toString());
			throw new RasterException("Error encountered retrieving raster data from Cache.  getTile abourted.");
		}
	}
	
    tile = super.getTile(tileId); //call original method
    //now create object and write to cache
    CacheTile cacheTile = new CacheTile(rasterId, tileId, tile);
    try {
      CacheUtilities.writeCacheObject(cacheTile, tileName, CacheUtilities.TILE_TYPE, handler);
    } catch (CacheException ce) {
	  Status.log(2, "Problem encoutered writing tile to cache.  Exception is:"+ce.toString());
    }
	return(tile);
  }
    
  public void finalize() {
    try {
      super.finalize();
    } catch (Throwable t){}
  }
}
