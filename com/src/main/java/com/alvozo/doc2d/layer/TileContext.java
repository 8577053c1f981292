package com.alvozo.doc2d.layer;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A grid of image tiles over an area of a layer: columns by rows cells, numbered row by row.
 */
public class TileContext implements Serializable {
    Rectangle2D bounds;
    int columns;
    int rows;

    public TileContext(Rectangle2D bounds, int columns, int rows) {
        this.bounds = bounds;
        this.columns = columns;
        this.rows = rows;
    }

    public Rectangle2D getCell(int gridPosition) {
        double w = bounds.getWidth() / columns;
        double h = bounds.getHeight() / rows;
        return new Rectangle2D.Double(bounds.getX() + (gridPosition % columns) * w,
                                      bounds.getY() + (gridPosition / columns) * h, w, h);
    }
}
