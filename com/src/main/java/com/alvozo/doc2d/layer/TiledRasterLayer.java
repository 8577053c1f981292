/*
 * Draws a large raster from its tile cache rather than as one image. paintImage is called by
 * RasterLayer.paintInto with the graphics already moved to the raster's unrotated box. It picks a
 * reduction level from the current device scale, cuts the raster area down to the clip, and draws
 * only the grid cells that cover what is left. tileImage turns each tile into an image, logging
 * and skipping tiles that cannot be read, and with caching 1 keeps those images in a transient map
 * keyed by tile id.
 */
package com.alvozo.doc2d.layer;

import com.alvozo.doc2d.layer.raster.RasterColorModel;
import com.alvozo.doc2d.layer.raster.RasterException;
import com.alvozo.doc2d.layer.raster.RasterTile;
import com.alvozo.doc2d.layer.raster.RasterTileId;
import com.alvozo.doc2d.layer.raster.TileCache;
import com.alvozo.util.Status;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * A raster too large to hold whole: drawn from the tiles of its tile cache, at the coarsest
 * level that still gives at least one raster pixel per device pixel, and only the tiles in
 * view. With caching 1 the images made from tiles are kept for the next paint.
 */
public class TiledRasterLayer extends RasterLayer {
    TileCache tiles;
    byte caching;
    Color fillColor;
    transient Map images;

    public TiledRasterLayer(short channels, Rectangle2D bounds, double angle, boolean negated, TileCache tiles,
                            RasterColorModel colorModel, byte caching, Color fillColor) {
        super(channels, bounds, angle, negated, colorModel);
        this.tiles = tiles;
        this.caching = caching;
        this.fillColor = fillColor;
    }

    public TileCache getTileCache() {
        return tiles;
    }

    /**
     * paintImage is overridden below and never calls this.
     */
    protected BufferedImage createImage() {
        throw new UnsupportedOperationException("A tiled raster is drawn tile by tile");
    }

    protected void paintImage(Graphics2D g, double w, double h, RenderContext context) {
        // Filled first, so cells whose tile is missing or unreadable show this colour.
        if (fillColor != null) {
            g.setColor(fillColor);
            g.fill(new Rectangle2D.Double(0, 0, w, h));
        }
        int[] reductions = tiles.getTileIndices();
        double sx = w / tiles.getWidth();
        double sy = h / tiles.getHeight();
        AffineTransform toDevice = new AffineTransform(g.getTransform());
        toDevice.scale(sx, sy);
        // Device pixels per raster pixel: the coarsest level whose reduction does not exceed
        // the raster pixels a device pixel covers.
        double devicePerPixel = Math.sqrt(Math.abs(toDevice.getDeterminant()));
        int level = 0;
        while (level + 1 < reductions.length && reductions[level + 1] * devicePerPixel <= 1.0)
            level++;
        int reduction = reductions[level];
        Rectangle2D view = new Rectangle2D.Double(0, 0, tiles.getWidth(), tiles.getHeight());
        Shape clip = g.getClip();
        if (clip != null) {
            try {
                // The clip is mapped back into full-resolution raster pixels; a transform that
                // cannot be inverted, such as a zero scale, leaves nothing visible, so nothing is
                // drawn.
                Rectangle2D clipped = toDevice.createInverse().createTransformedShape(clip).getBounds2D();
                Rectangle2D.intersect(view, clipped, view);
            } catch (NoninvertibleTransformException e) {
                return;
            }
        }
        if (view.isEmpty())
            return;
        int tw = tiles.getTileWidth(level);
        int th = tiles.getTileHeight(level);
        // The view is divided by the reduction to get pixels at this level, then by the tile size
        // to get cells. For example, with tw 256, reduction 2 and x from 600 to 1200, columns 1
        // (300/256) to 2 (599/256) are drawn.
        int c0 = (int) (view.getMinX() / reduction) / tw;
        int c1 = (int) Math.ceil(view.getMaxX() / reduction - 1) / tw;
        int r0 = (int) (view.getMinY() / reduction) / th;
        int r1 = (int) Math.ceil(view.getMaxY() / reduction - 1) / th;
        Graphics2D g2 = (Graphics2D) g.create();
        // After this scale one unit is one pixel at the chosen level, so the tile in column c
        // starts at c×tw.
        g2.scale(sx * reduction, sy * reduction);
        for (int row = r0; row <= r1; row++)
            for (int column = c0; column <= c1; column++) {
                RasterTileId id = new RasterTileId(level, column, row);
                BufferedImage image = tileImage(id);
                if (image != null)
                    g2.drawImage(image, column * tw, row * th, null);
            }
        g2.dispose();
    }

    BufferedImage tileImage(RasterTileId id) {
        if (caching == 1 && images != null && images.containsKey(id))
            return (BufferedImage) images.get(id);
        BufferedImage image;
        try {
            RasterTile tile = tiles.getTile(id);
            image = tile.createImage(colorModel);
        } catch (RasterException e) {
            // An unreadable tile is logged and yields null; paintImage skips it and the fill
            // colour, if any, shows through.
            Status.log(3, "Tile " + id + " not drawn: " + e.getMessage());
            return null;
        }
        if (caching == 1) {
            if (images == null)
                images = new HashMap();
            images.put(id, image);
        }
        return image;
    }
}
