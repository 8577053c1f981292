package com.alvozo.doc2d.layer.raster;

/**
 * Where the tiles of a tiled raster come from. Level n is the raster reduced by
 * getTileIndices()[n]; tiles are numbered by column and row from the top left.
 */
public interface RasterTileSource {
    int getTileWidth(int tileLevel);

    int getTileHeight(int tileLevel);

    int[] getTileIndices();

    int getWidth();

    int getHeight();

    RasterTile getTile(RasterTileId rasterTileId) throws RasterException;

    boolean hasTile(RasterTileId rasterTileId);
}
