package com.alvozo.doc2d.layer.raster;

import java.awt.image.BufferedImage;

/**
 * A tile of RGB pixels: three bytes per pixel, or the bytes of an encoded image (JPEG).
 */
public class ByteRasterTile extends RasterTile {
    public ByteRasterTile(byte[] data, int width, int height) {
        super(data, width, height);
    }

    public BufferedImage createImage(RasterColorModel colorModel) {
        return rgbImage(data, width, height);
    }
}
