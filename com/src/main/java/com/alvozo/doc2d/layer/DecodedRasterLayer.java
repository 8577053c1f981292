package com.alvozo.doc2d.layer;

import com.alvozo.doc2d.layer.raster.RasterColorModel;
import com.alvozo.doc2d.layer.raster.RasterTile;

import java.awt.geom.Rectangle2D;

/**
 * A picture of a vector layer decoded in Java (no renderer raster behind it).
 */
public class DecodedRasterLayer extends ImageRasterLayer {
    public DecodedRasterLayer(short channels, Rectangle2D bounds, double angle, boolean negated,
                              RasterColorModel colorModel, RasterTile raster) {
        super(channels, bounds, angle, negated, colorModel, raster);
    }
}
