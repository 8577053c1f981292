/*
 * Keeps a whole raster as one tile and turns it into an image on first draw. The inherited
 * RasterLayer painting then scales that image into the layer's bounds.
 */
package com.alvozo.doc2d.layer;

import com.alvozo.doc2d.layer.raster.RasterColorModel;
import com.alvozo.doc2d.layer.raster.RasterTile;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A raster held whole in memory (RGB or indexed pixels).
 */
public class ImageRasterLayer extends RasterLayer {
    RasterTile raster;
    transient BufferedImage image;

    public ImageRasterLayer(short channels, Rectangle2D bounds, double angle, boolean negated,
                            RasterColorModel colorModel, RasterTile raster) {
        super(channels, bounds, angle, negated, colorModel);
        this.raster = raster;
    }

    /**
     * The image is transient, so it is null again after deserialization and is rebuilt here from
     * the tile and colour model.
     */
    protected BufferedImage createImage() {
        if (image == null)
            image = raster.createImage(colorModel);
        return image;
    }
}
