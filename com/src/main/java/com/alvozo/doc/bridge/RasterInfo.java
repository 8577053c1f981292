package com.alvozo.doc.bridge;

/**
 * Class <code>RasterInfo</code> describes a raster the renderer holds under a raster handle:
 * its size in pixels, its pixel type, its own rotation and mirroring, and its resolution.
 * Cached rasters keep it with their image data, so it is serializable.
 *
 * @see NativeBridge#getRasterInfo
 */
public class RasterInfo implements java.io.Serializable {
    /**
     * Width in pixels.
     */
    public int width;
    /**
     * Height in pixels (rows).
     */
    public int length;
    /**
     * 0 = RGB, 1 = bitonal, 2 = 8-bit indexed.
     */
    public int rasterType;
    /**
     * Rotation of the raster on its page, in degrees.
     */
    public int rotation;
    public boolean mirror;
    public boolean negate;
    /**
     * Resolution in dots per inch; 0 when the raster does not say.
     */
    public double hRes;
    public double vRes;

    public RasterInfo(int width, int length, int rasterType, int rotation, boolean mirror,
                      boolean negate, double hRes, double vRes) {
        this.width = width;
        this.length = length;
        this.rasterType = rasterType;
        this.rotation = rotation;
        this.mirror = mirror;
        this.negate = negate;
        this.hRes = hRes;
        this.vRes = vRes;
    }
}
