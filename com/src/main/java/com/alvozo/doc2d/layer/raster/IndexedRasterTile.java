package com.alvozo.doc2d.layer.raster;

import java.awt.image.BufferedImage;

/**
 * A tile of palette indices, bits (1 or 8) a pixel.
 */
public class IndexedRasterTile extends RasterTile {
    int bits;

    public IndexedRasterTile(byte[] data, int width, int height, int bits) {
        super(data, width, height);
        this.bits = bits;
    }

    public BufferedImage createImage(RasterColorModel colorModel) {
        return indexedImage(data, width, height, bits, colorModel);
    }
}
