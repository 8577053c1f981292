package com.alvozo.doc2d.layer.raster;

/**
 * A whole raster of palette indices, bits a pixel.
 */
public class IndexedRaster extends IndexedRasterTile {
    public IndexedRaster(byte[] data, int width, int height, int bits) {
        super(data, width, height, bits);
    }
}
