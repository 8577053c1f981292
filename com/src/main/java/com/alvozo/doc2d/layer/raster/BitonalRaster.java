package com.alvozo.doc2d.layer.raster;

import java.awt.image.BufferedImage;

/**
 * A whole bitonal raster: one bit a pixel, rows start on a byte, 1 = set. column and row place
 * it in a tile grid (0, 0 for a raster held whole).
 */
public class BitonalRaster extends RasterTile {
    int column;
    int row;

    public BitonalRaster(byte[] data, int width, int height, int column, int row) {
        super(data, width, height);
        this.column = column;
        this.row = row;
    }

    public BufferedImage createImage(RasterColorModel colorModel) {
        return indexedImage(data, width, height, 1, colorModel);
    }
}
