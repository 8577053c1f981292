package com.alvozo.doc2d.layer.raster;

import com.alvozo.util.Status;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the tiles read from a tile source. With softRef the tiles are held by soft references,
 * so memory pressure can drop them (they are read again when asked for). With preLoad,
 * startLoading reads every tile ahead of use, coarsest level first. A group cache (the raster of
 * a whole layer) loads on a thread of its own; a picture's cache loads in the calling thread.
 * The property "stopLoadingTile" stops a load that is running.
 */
public class TileCache implements RasterTileSource, PropertyChangeListener, Serializable {
    RasterTileSource source;
    boolean softRef;
    boolean preLoad;
    boolean isGroup;
    transient Map tiles;
    transient volatile boolean stopped;

    public TileCache(RasterTileSource source, boolean softRef, boolean preLoad, boolean isGroup) {
        this.source = source;
        this.softRef = softRef;
        this.preLoad = preLoad;
        this.isGroup = isGroup;
    }

    synchronized Map tiles() {
        if (tiles == null)
            tiles = new HashMap();
        return tiles;
    }

    public RasterTile getTile(RasterTileId id) throws RasterException {
        RasterTile tile = getCachedTile(id);
        if (tile != null)
            return tile;
        tile = source.getTile(id);
        synchronized (this) {
            tiles().put(id, softRef ? (Object) new SoftReference(tile) : tile);
        }
        return tile;
    }

    /**
     * The tile if it is held now, else null.
     */
    public synchronized RasterTile getCachedTile(RasterTileId id) {
        Object held = tiles().get(id);
        if (held instanceof SoftReference)
            held = ((SoftReference) held).get();
        return (RasterTile) held;
    }

    public boolean hasTile(RasterTileId id) {
        return getCachedTile(id) != null || source.hasTile(id);
    }

    public int getTileWidth(int tileLevel) {
        return source.getTileWidth(tileLevel);
    }

    public int getTileHeight(int tileLevel) {
        return source.getTileHeight(tileLevel);
    }

    public int[] getTileIndices() {
        return source.getTileIndices();
    }

    public int getWidth() {
        return source.getWidth();
    }

    public int getHeight() {
        return source.getHeight();
    }

    /**
     * Begins the preload when the cache was made with preLoad.
     */
    public void startLoading() {
        if (preLoad)
            loadAll();
    }

    /**
     * Reads every tile of every level, coarsest first, until done or stopped.
     */
    public void loadAll() {
        stopped = false;
        if (isGroup) {
            Thread loader = new Thread("TileCache loader") {
                public void run() {
                    loadTiles();
                }
            };
            loader.setDaemon(true);
            loader.start();
        } else
            loadTiles();
    }

    void loadTiles() {
        int[] reductions = getTileIndices();
        for (int level = reductions.length - 1; level >= 0; level--) {
            int columns = (ceilDiv(getWidth(), reductions[level]) + getTileWidth(level) - 1) / getTileWidth(level);
            int rows = (ceilDiv(getHeight(), reductions[level]) + getTileHeight(level) - 1) / getTileHeight(level);
            for (int row = 0; row < rows; row++)
                for (int column = 0; column < columns; column++) {
                    if (stopped)
                        return;
                    try {
                        getTile(new RasterTileId(level, column, row));
                    } catch (RasterException e) {
                        Status.log(3, "Tile " + level + "." + column + "." + row + " not loaded: " + e.getMessage());
                    }
                }
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void propertyChange(PropertyChangeEvent event) {
        if ("stopLoadingTile".equals(event.getPropertyName()))
            stopped = true;
    }

    static int ceilDiv(int number, int divisor) {
        return (number + divisor - 1) / divisor;
    }
}
