package com.alvozo.doc2d.layer;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import javax.imageio.ImageIO;

/**
 * One image tile of a vector layer, drawn in its cell of the layer's tile grid: either an image
 * decoded from its bytes (kept as the bytes, decoded again where drawn) or a raster.
 */
public class ImageTileLayer implements Serializable {
    int gridPosition;
    byte[] tileData;
    transient BufferedImage image;
    RasterLayer raster;
    TileContext context;

    public ImageTileLayer(int gridPosition, BufferedImage image, byte[] tileData) {
        this.gridPosition = gridPosition;
        this.image = image;
        this.tileData = tileData;
    }

    public ImageTileLayer(int gridPosition, RasterLayer raster, TileContext context) {
        this.gridPosition = gridPosition;
        this.raster = raster;
        this.context = context;
    }

    public void setTileContext(TileContext context) {
        this.context = context;
    }

    public Rectangle2D getBounds() {
        return context.getCell(gridPosition);
    }

    public void paint(Graphics2D g, RenderContext renderContext) throws IOException {
        Rectangle2D cell = getBounds();
        if (raster != null) {
            raster.paintInto(g, cell, renderContext);
            return;
        }
        if (image == null)
            image = ImageIO.read(new ByteArrayInputStream(tileData));
        AffineTransform at = AffineTransform.getTranslateInstance(cell.getX(), cell.getY());
        at.scale(cell.getWidth() / image.getWidth(), cell.getHeight() / image.getHeight());
        g.drawImage(image, at, null);
    }
}
