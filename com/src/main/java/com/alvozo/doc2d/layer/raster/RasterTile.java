package com.alvozo.doc2d.layer.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import javax.imageio.ImageIO;

/**
 * Pixels of one raster or tile, as the renderer hands them over: rows from the top, no padding
 * between rows except that 1-bit rows start on a byte.
 */
public abstract class RasterTile implements Serializable {
    protected byte[] data;
    protected int width;
    protected int height;

    protected RasterTile(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The pixels as an image, coloured by the given model (a direct-colour tile needs none).
     */
    public abstract BufferedImage createImage(RasterColorModel colorModel);

    /**
     * RGB bytes, three per pixel, or (when the length does not fit) an encoded image such as JPEG.
     */
    static BufferedImage rgbImage(byte[] data, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        if (data.length == width * height * 3) {
            int p = 0;
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++, p += 3)
                    image.setRGB(x, y, ((data[p] & 0xff) << 16) | ((data[p + 1] & 0xff) << 8) | (data[p + 2] & 0xff));
            return image;
        }
        BufferedImage decoded = null;
        try {
            decoded = ImageIO.read(new ByteArrayInputStream(data));
        } catch (Exception e) {
        }
        if (decoded == null)
            throw new IllegalArgumentException("Not a " + width + "x" + height + " RGB raster");
        image.createGraphics().drawImage(decoded, 0, 0, width, height, null);
        return image;
    }

    /**
     * One index per pixel, bits wide (1 or 8), through an indexed colour model.
     */
    static BufferedImage indexedImage(byte[] data, int width, int height, int bits, RasterColorModel colorModel) {
        IndexColorModel model = (IndexColorModel) colorModel.getColorModel();
        DataBufferByte buffer = new DataBufferByte(data, data.length);
        WritableRaster raster;
        if (bits == 8)
            raster = Raster.createWritableRaster(
                new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, 1, width, new int[] {0}), buffer, null);
        else
            raster = Raster.createWritableRaster(
                new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, width, height, bits), buffer, null);
        if (model.getPixelSize() != bits)
            model = new IndexColorModel(bits, Math.min(model.getMapSize(), 1 << bits), reds(model), greens(model), blues(model), model.getTransparentPixel());
        return new BufferedImage(model, raster, false, null);
    }

    static byte[] reds(IndexColorModel m) {
        byte[] b = new byte[m.getMapSize()];
        m.getReds(b);
        return b;
    }

    static byte[] greens(IndexColorModel m) {
        byte[] b = new byte[m.getMapSize()];
        m.getGreens(b);
        return b;
    }

    static byte[] blues(IndexColorModel m) {
        byte[] b = new byte[m.getMapSize()];
        m.getBlues(b);
        return b;
    }
}
