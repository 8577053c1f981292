package com.alvozo.doc2d.layer;

import com.alvozo.doc2d.layer.raster.RasterColorModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * A raster placed on a layer: bounds (1/1200 inch) of the raster as it lies on the page, its
 * rotation in radians about the centre of the bounds, whether it is mirrored, its colours and,
 * when set, an alternative colour filled behind it.
 */
public abstract class RasterLayer implements Serializable {
    protected short channels;
    protected Rectangle2D bounds;
    protected double angle;
    protected boolean negated;
    protected RasterColorModel colorModel;
    protected Color altColor;

    protected RasterLayer(short channels, Rectangle2D bounds, double angle, boolean negated, RasterColorModel colorModel) {
        this.channels = channels;
        this.bounds = bounds;
        this.angle = angle;
        this.negated = negated;
        this.colorModel = colorModel;
    }

    public void setAltColor(Color altColor) {
        this.altColor = altColor;
    }

    public Rectangle2D getBounds() {
        return bounds;
    }

    public void paint(Graphics2D g, RenderContext context) {
        paintInto(g, bounds, context);
    }

    /**
     * Draws the raster into the given area (instead of its own bounds).
     */
    public void paintInto(Graphics2D g, Rectangle2D area, RenderContext context) {
        if (area.isEmpty())
            return;
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // The unrotated size: a quarter turn either way swaps the sides of the bounds.
            boolean turned = Math.abs(Math.sin(angle)) > Math.abs(Math.cos(angle));
            double w = turned ? area.getHeight() : area.getWidth();
            double h = turned ? area.getWidth() : area.getHeight();
            g2.translate(area.getCenterX(), area.getCenterY());
            g2.rotate(angle);
            if (negated)
                g2.scale(-1, 1);
            g2.translate(-w / 2, -h / 2);
            if (altColor != null) {
                g2.setColor(altColor);
                g2.fill(new Rectangle2D.Double(0, 0, w, h));
            }
            paintImage(g2, w, h, context);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Draws the raster over (0, 0, w, h) of the given graphics.
     */
    protected void paintImage(Graphics2D g, double w, double h, RenderContext context) {
        BufferedImage image = createImage();
        g.drawImage(image, AffineTransform.getScaleInstance(w / image.getWidth(), h / image.getHeight()), null);
    }

    protected abstract BufferedImage createImage();
}
