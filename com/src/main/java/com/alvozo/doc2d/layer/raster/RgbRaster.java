package com.alvozo.doc2d.layer.raster;

/**
 * A whole raster of RGB pixels (or an encoded image of the given size, as thumbnails come).
 * The bytes are checked here, so data that cannot make the raster is refused at once.
 */
public class RgbRaster extends ByteRasterTile {
    public RgbRaster(byte[] data, int width, int height) {
        super(data, width, height);
        if (data.length != width * height * 3)
            rgbImage(data, width, height);
    }
}
