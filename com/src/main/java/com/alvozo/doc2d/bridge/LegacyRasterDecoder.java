package com.alvozo.doc2d.bridge;

import com.alvozo.doc2d.layer.BitonalRasterLayer;
import com.alvozo.doc2d.layer.DecodedRasterLayer;
import com.alvozo.doc2d.layer.RasterLayer;
import com.alvozo.doc2d.layer.raster.BitonalRaster;
import com.alvozo.doc2d.layer.raster.ByteRasterTile;
import com.alvozo.doc2d.layer.raster.RasterColorModel;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

/**
 * Decodes the legacy raster of a DS2 picture in Java:
 * <pre>
 * 'L' 'R', u8 type (0 RGB, 1 bitonal), u16 width, u16 height (big-endian), then the pixels:
 * RGB three bytes a pixel; bitonal one bit a pixel, most significant bit first, each row
 * starting on a byte, a set bit drawn in the fill colour and a clear one left transparent.
 * </pre>
 * Other data gives null, for the caller to try other decoders.
 */
public class LegacyRasterDecoder {

    public RasterLayer decode(byte[] data, short layerId, Rectangle2D bounds, double rotation, boolean flipped, Color fillColor) {
        if (data.length < 7 || data[0] != 'L' || data[1] != 'R')
            return null;
        int type = data[2];
        int width = ((data[3] & 0xff) << 8) | (data[4] & 0xff);
        int height = ((data[5] & 0xff) << 8) | (data[6] & 0xff);
        int size = type == 0 ? width * height * 3 : ((width + 7) / 8) * height;
        if ((type != 0 && type != 1) || data.length < 7 + size)
            return null;
        byte[] pixels = new byte[size];
        System.arraycopy(data, 7, pixels, 0, size);
        if (type == 0)
            return new DecodedRasterLayer(layerId, bounds, rotation, flipped,
                RasterColorModel.createDirect(24, 0x00ff0000, 0x0000ff00, 0x000000ff, false),
                new ByteRasterTile(pixels, width, height));
        Color ink = fillColor == null ? Color.black : fillColor;
        RasterColorModel colorModel = RasterColorModel.createIndexed(8, 2,
            new byte[] { 0, (byte) ink.getRed() }, new byte[] { 0, (byte) ink.getGreen() },
            new byte[] { 0, (byte) ink.getBlue() }, null, 0, true);
        return new BitonalRasterLayer(layerId, bounds, rotation, flipped, colorModel,
            new BitonalRaster(pixels, width, height, 0, 0));
    }
}
