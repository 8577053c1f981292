/*
 * Collects a layer's drawable elements (lines, rasters and image tiles) in one list and keeps the
 * union of their bounds; paint draws a snapshot of that list in order. In the base class
 * everything is added up front, and completeLoad only sets the complete flag. The Scrollable
 * subclass starts empty with fixed bounds and pulls one piece per continueLoad from its owner
 * layer's group cache. Its owner must therefore be set, by attach or from the render context,
 * before it loads.
 */
package com.alvozo.doc2d.layer;

import com.alvozo.util.Status;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * What a layer draws, in drawing order: vector lines, rasters and image tiles. Loading runs in
 * stages (beginLoad, continueLoad, completeLoad); contents read whole are marked complete by
 * completeLoad, a scrollable layer's contents fetch one piece from the group cache per continueLoad.
 */
public class LayerContents implements Serializable {

    /**
     * A line of the drawing in its colour.
     */
    public static class Line implements Serializable {
        Shape path;
        Color color;

        public Line(Shape path, Color color) {
            this.path = path;
            this.color = color;
        }
    }

    /**
     * Holds only Line, RasterLayer or ImageTileLayer objects; boundsOf and paint cast any other
     * type to ImageTileLayer, so any other type fails with ClassCastException.
     */
    List elements = new ArrayList();
    Rectangle2D bounds;
    /**
     * Transient: null after deserialization until attach is called again or Scrollable.paint takes
     * the layer from the render context.
     */
    transient Layer owner;
    boolean complete;

    public void attach(Layer layer) {
        owner = layer;
    }

    public synchronized void addLine(Shape path, Color color) {
        add(new Line(path, color));
    }

    public synchronized void addRaster(RasterLayer raster) {
        add(raster);
    }

    public synchronized void addTile(ImageTileLayer tile) {
        add(tile);
    }

    synchronized void add(Object element) {
        elements.add(element);
        Rectangle2D b = boundsOf(element);
        // The first bounds are cloned so later unions never change the element's own rectangle;
        // for example (0,0,10,10) then (5,5,10,10) gives (0,0,15,15).
        if (bounds == null)
            bounds = (Rectangle2D) b.clone();
        else
            Rectangle2D.union(bounds, b, bounds);
    }

    static Rectangle2D boundsOf(Object element) {
        if (element instanceof Line)
            return ((Line) element).path.getBounds2D();
        if (element instanceof RasterLayer)
            return ((RasterLayer) element).getBounds();
        return ((ImageTileLayer) element).getBounds();
    }

    public synchronized Rectangle2D getBounds() {
        // Empty contents report a zero-size rectangle at the origin instead of null; otherwise the
        // live bounds object is returned.
        return bounds == null ? new Rectangle2D.Double() : bounds;
    }

    public synchronized List getElements() {
        // A copy, so paint can walk the list while another thread adds elements.
        return new ArrayList(elements);
    }

    public boolean isComplete() {
        return complete;
    }

    public void beginLoad() throws Exception {
    }

    public void continueLoad() throws Exception {
    }

    public void completeLoad() throws Exception {
        complete = true;
    }

    /**
     * Stops a load before it is complete.
     */
    public void stopLoad() {
    }

    public void paint(Graphics2D g, RenderContext context) throws Exception {
        List toPaint = getElements();
        for (int i = 0; i < toPaint.size(); i++) {
            Object element = toPaint.get(i);
            if (element instanceof Line) {
                Line line = (Line) element;
                g.setColor(line.color);
                // A zero-width stroke draws the thinnest line the device can show, whatever the
                // current scale.
                g.setStroke(new BasicStroke(0f));
                g.draw(line.path);
            } else if (element instanceof RasterLayer)
                ((RasterLayer) element).paint(g, context);
            else
                ((ImageTileLayer) element).paint(g, context);
        }
    }

    /**
     * Contents of a scrollable layer: its pieces are fetched from the group cache one by one.
     */
    static class Scrollable extends LayerContents {
        int loaded;
        int pieceCount;
        volatile boolean stopped;

        Scrollable(Rectangle2D bounds, int pieceCount) {
            this.bounds = bounds;
            this.pieceCount = pieceCount;
        }

        /**
         * Pieces leave the bounds given at construction unchanged, so an unfinished load already
         * reports the full area.
         */
        synchronized void add(Object element) {
            elements.add(element);
        }

        public void beginLoad() {
            stopped = false;
        }

        public void continueLoad() throws RemoteException {
            // Piece indexes run 0 to pieceCount-1 in the order Layer.createScrollableLayer added
            // them; the fetch happens outside the lock so painting is not blocked by the remote
            // call.
            if (loaded < pieceCount && !stopped) {
                List piece = owner.groupCache.getPiece(loaded);
                synchronized (this) {
                    elements.addAll(piece);
                }
                loaded++;
            }
            // With pieceCount 0 the contents count as complete on the first call, without
            // fetching.
            complete = loaded >= pieceCount;
        }

        public void completeLoad() throws RemoteException {
            // Runs until every piece is in, or stopLoad on another thread sets the volatile
            // stopped flag, which ends the loop after the current fetch.
            while (!complete && !stopped)
                continueLoad();
        }

        public void stopLoad() {
            stopped = true;
        }

        public void paint(Graphics2D g, RenderContext context) throws Exception {
            if (owner == null)
                owner = context.layer;
            // Incremental drawing loads one more piece per paint, so four pieces appear over four
            // paints; otherwise every remaining piece is fetched before drawing.
            if (context.isIncremental())
                continueLoad();
            else
                completeLoad();
            super.paint(g, context);
            Status.log(9, "Scrollable layer painted " + loaded + " of " + pieceCount + " pieces");
        }
    }
}
