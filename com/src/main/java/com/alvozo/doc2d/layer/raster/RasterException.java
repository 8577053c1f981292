package com.alvozo.doc2d.layer.raster;

/**
 * A tile or raster could not be produced.
 */
public class RasterException extends Exception {
    public RasterException(String message) {
        super(message);
    }
}
