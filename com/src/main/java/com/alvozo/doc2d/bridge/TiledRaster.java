/*
 * Supplies raster tiles for a multi-level image by reading regions from a native raster handle.
 * Each level's entry in tileIndices is passed to the native call and divides the image size for
 * that level. Levels below singleTileIndex are cut into fixed tileWidth by tileHeight tiles, while
 * levels at or above it have one tile that covers the whole scaled image. Width, height and
 * tileType come from RasterInfo; with the five-argument constructor they stay 0 until a subclass
 * sets them.
 */
package com.alvozo.doc2d.bridge;

import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc.bridge.RasterInfo;
import com.alvozo.doc2d.layer.raster.ByteRasterTile;
import com.alvozo.doc2d.layer.raster.IndexedRasterTile;
import com.alvozo.doc2d.layer.raster.RasterException;
import com.alvozo.doc2d.layer.raster.RasterTile;
import com.alvozo.doc2d.layer.raster.RasterTileId;
import com.alvozo.doc2d.layer.raster.RasterTileSource;
import com.alvozo.doc2d.layer.raster.RgbRasterTile;

import java.awt.Rectangle;

class TiledRaster
    implements RasterTileSource {

    int tileWidth, tileHeight;
    int width, height;
    int[] tileIndices;
    /**
     * Raster type: 0 gives byte tiles, 1 gives RGB tiles and 2 gives 8-bit indexed tiles; getTile
     * rejects any other value.
     */
    int tileType;
    /**
     * Native raster handle; only values above zero are unloaded on finalization.
     */
    long nativeHandle;
    int singleTileIndex;
    Object[] extraData;

    public TiledRaster(int tileWidth, int tileHeight, int[] tileIndices, int singleTileIndex, Object[] extraData) {
	this.extraData = extraData;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tileIndices = tileIndices;
	this.singleTileIndex = singleTileIndex;
    }

    public TiledRaster(int tileWidth, int tileHeight, int[] tileIndices, int singleTileIndex, RasterInfo info, Object[] extraData) {
	this(tileWidth, tileHeight, tileIndices, singleTileIndex, extraData);
	width = info.width;
	height = info.length;
	tileType = info.rasterType;
    }

    public TiledRaster(long nativeHandle, int tileWidth, int tileHeight, int[] tileIndices, int singleTileIndex, RasterInfo info, Object[] extraData) {
	this(tileWidth, tileHeight, tileIndices, singleTileIndex, extraData);
	this.nativeHandle = nativeHandle;
	width = info.width;
	height = info.length;
	tileType = info.rasterType;
    }

    public int getTileWidth(int tileLevel) {
        // A single-tile level reports the whole scaled width, so width 1000 at divisor 4 gives
        // 250; other levels use the fixed tile width.
        return (tileLevel >= singleTileIndex) ?	ceilDiv(width, tileIndices[tileLevel]) : tileWidth;
    }

    public int getTileHeight(int tileLevel) {
        return (tileLevel >= singleTileIndex) ? ceilDiv(height, tileIndices[tileLevel]) : tileHeight;
    }

    public int[] getTileIndices() {
        return tileIndices;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public RasterTile getTile(RasterTileId rasterTileId) throws RasterException {
        RasterTile tile = null;
	int tileInfoIndex = tileIndices[rasterTileId.level];

        //handle single-tile levels
        Rectangle imageCoords;
        if (rasterTileId.level >= singleTileIndex) {
            // Only tile 0,0 exists on a single-tile level.
            if ((rasterTileId.column > 0) || (rasterTileId.row > 0)) {
                throw new RasterException("Single tile layer has only one tile");
            }
            imageCoords = new Rectangle(0, 0, getTileWidth(rasterTileId.level), getTileHeight(rasterTileId.level));
        } else {
            imageCoords = new Rectangle(rasterTileId.column * tileWidth, rasterTileId.row * tileHeight, tileWidth, tileHeight);
            // Clips edge tiles to the scaled image. Width 1000 at divisor 2 scales to 500, so
            // column 1 with tileWidth 256 starts at 256 and is cut to 244 wide.
            if (imageCoords.x + imageCoords.width > ceilDiv(width, tileInfoIndex)) {
                imageCoords.width = ceilDiv(width, tileInfoIndex) - imageCoords.x;
            }
            if (imageCoords.y + imageCoords.height > ceilDiv(height, tileInfoIndex)) {
                imageCoords.height = ceilDiv(height, tileInfoIndex) - imageCoords.y;
            }
        }

        // The native format code differs from the type: type 1 requests code 2, and type 2
        // requests code 1.
        switch (tileType) {

	case 0:
	    byte[] rgbData = NativeBridge.getRasterRegion(nativeHandle, tileInfoIndex,
			imageCoords.x, imageCoords.y, imageCoords.width, imageCoords.height,
			0, false);
            tile = new ByteRasterTile(rgbData, imageCoords.width, imageCoords.height);
	    break;

	case 1:
	    byte[] bitData = NativeBridge.getRasterRegion(nativeHandle,
			tileInfoIndex, imageCoords.x, imageCoords.y, imageCoords.width,
			imageCoords.height, 2, false);
	    tile = new RgbRasterTile(bitData, imageCoords.width, imageCoords.height, rasterTileId.column, rasterTileId.row);
	    break;

	case 2: // 8-bit indexed
	    byte[] pctData = NativeBridge.getRasterRegion(nativeHandle, tileInfoIndex,
			imageCoords.x, imageCoords.y, imageCoords.width, imageCoords.height,
			1, false);
            tile = new IndexedRasterTile(pctData, imageCoords.width, imageCoords.height, 8);
	    break;

        default:
            throw new RasterException("Unsupported type");
        }

        return tile;
    }

    public boolean hasTile(RasterTileId rasterTileId) {
	// Reports every tile as available without checking the id.
	return true;
    }

    public void finalize() {
	// A handle of 0, left by the constructors without a handle, and -1, used by CachedTiledRaster,
	// are both left loaded.
	if (nativeHandle > 0) {
	    NativeBridge.unloadRaster(nativeHandle);
	}

	try {
	    super.finalize();
	} catch (Throwable t) {}
    }

    /**
     * Integer division rounded up, so 1001 divided by 4 gives 251; the divisor must be non-zero.
     */
    static int ceilDiv(int number, int divisor) {
        return (number + divisor - 1) / divisor;
    }

}
