package com.alvozo.doc2d.layer.raster;

import java.awt.image.BufferedImage;

/**
 * A tile at its column and row of a level. Holds RGB bytes when the data is three bytes a
 * pixel; otherwise one bit a pixel (rows start on a byte), coloured by a two-entry model.
 */
public class RgbRasterTile extends RasterTile {
    int column;
    int row;

    public RgbRasterTile(byte[] data, int width, int height, int column, int row) {
        super(data, width, height);
        this.column = column;
        this.row = row;
    }

    public BufferedImage createImage(RasterColorModel colorModel) {
        if (data.length == width * height * 3)
            return rgbImage(data, width, height);
        return indexedImage(data, width, height, 1, colorModel);
    }
}
