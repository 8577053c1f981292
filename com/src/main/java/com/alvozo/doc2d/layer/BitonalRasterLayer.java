package com.alvozo.doc2d.layer;

import com.alvozo.doc2d.layer.raster.BitonalRaster;
import com.alvozo.doc2d.layer.raster.RasterColorModel;

import java.awt.geom.Rectangle2D;

/**
 * A bitonal raster held whole in memory; its two-entry colour model gives the ink colour.
 */
public class BitonalRasterLayer extends ImageRasterLayer {
    public BitonalRasterLayer(short channels, Rectangle2D bounds, double angle, boolean negated,
                              RasterColorModel colorModel, BitonalRaster raster) {
        super(channels, bounds, angle, negated, colorModel, raster);
    }
}
