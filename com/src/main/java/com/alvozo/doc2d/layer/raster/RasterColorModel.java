package com.alvozo.doc2d.layer.raster;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.io.Serializable;

/**
 * The colours of a raster's pixel values, kept in a form that goes over the wire; the AWT
 * colour model is built from it where the raster is drawn.
 */
public class RasterColorModel implements Serializable {
    int bits;
    int redMask, greenMask, blueMask;
    byte[] red, green, blue, alpha;
    int transparentIndex = -1;
    boolean direct;
    transient ColorModel colorModel;

    /**
     * Direct colour: each pixel holds its red, green and blue under the given masks.
     */
    public static RasterColorModel createDirect(int bits, int redMask, int greenMask, int blueMask, boolean hasAlpha) {
        RasterColorModel model = new RasterColorModel();
        model.direct = true;
        model.bits = bits;
        model.redMask = redMask;
        model.greenMask = greenMask;
        model.blueMask = blueMask;
        return model;
    }

    /**
     * Indexed colour with size entries; when transparent is true, entry transparentIndex is drawn
     * transparent (a null alpha table means every other entry is opaque).
     */
    public static RasterColorModel createIndexed(int bits, int size, byte[] red, byte[] green, byte[] blue,
                                                 byte[] alpha, int transparentIndex, boolean transparent) {
        RasterColorModel model = new RasterColorModel();
        model.bits = bits;
        model.red = copy(red, size);
        model.green = copy(green, size);
        model.blue = copy(blue, size);
        model.alpha = alpha == null ? null : copy(alpha, size);
        model.transparentIndex = transparent ? transparentIndex : -1;
        return model;
    }

    /**
     * Indexed colour from a raster's palette; when transparent is true entry 0 is transparent.
     */
    public static RasterColorModel createFromPalette(int bits, int size, byte[] red, byte[] green, byte[] blue,
                                                     boolean transparent) {
        return createIndexed(bits, size, red, green, blue, null, 0, transparent);
    }

    static byte[] copy(byte[] values, int size) {
        byte[] result = new byte[size];
        System.arraycopy(values, 0, result, 0, Math.min(size, values.length));
        return result;
    }

    public ColorModel getColorModel() {
        if (colorModel == null) {
            if (direct)
                colorModel = new DirectColorModel(bits, redMask, greenMask, blueMask);
            else if (alpha != null)
                colorModel = new IndexColorModel(bits, red.length, red, green, blue, alpha);
            else
                colorModel = new IndexColorModel(bits, red.length, red, green, blue, transparentIndex);
        }
        return colorModel;
    }
}
