/*
 * Drives TileCache against an in-memory tile source that records each read. The tests check the
 * order and count of reads during a preload. They also check that a "stopLoadingTile" property
 * change sent during a read ends the load. The source reports every tile as present and returns a
 * 1x1 tile.
 */
package com.alvozo.doc2d.layer.raster;

import static org.junit.Assert.*;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The tile cache's rules: tiles are read once, a preload reads every level coarsest first, and
 * "stopLoadingTile" stops a load that is running.
 */
public class TileCacheTest {

    /** 100 x 60 pixels in 40-pixel tiles at reductions 1 and 2; level 1 is one tile. */
    static class Source implements RasterTileSource {
        /**
         * Tile ids in the order getTile was called, which the tests count and index into.
         */
        List read = new ArrayList();
        /**
         * When this is set, each read sends "stopLoadingTile" to this cache from inside the load.
         */
        TileCache stopAfterFirst;

        public int getTileWidth(int level) { return level == 0 ? 40 : 50; }
        public int getTileHeight(int level) { return level == 0 ? 40 : 30; }
        public int[] getTileIndices() { return new int[] { 1, 2 }; }
        public int getWidth() { return 100; }
        public int getHeight() { return 60; }
        public boolean hasTile(RasterTileId id) { return true; }

        public RasterTile getTile(RasterTileId id) {
            read.add(id);
            if (stopAfterFirst != null)
                stopAfterFirst.propertyChange(new PropertyChangeEvent(this, "stopLoadingTile", Boolean.FALSE, Boolean.TRUE));
            return new ByteRasterTile(new byte[3], 1, 1);
        }
    }

    @Test
    public void preloadReadsEveryTileOnceCoarsestFirst() throws Exception {
        Source source = new Source();
        TileCache cache = new TileCache(source, false, true, false);
        cache.startLoading();
        // Level 1 is one 50x30 tile, and level 0 is 3 columns (100/40 rounded up) by 2 rows (60/40
        // rounded up), so there are seven reads.
        assertEquals(1 + 3 * 2, source.read.size());
        assertEquals(new RasterTileId(1, 0, 0), source.read.get(0));
        // The seventh and last read is RasterTileId(0, 2, 1), the highest indices at level 0.
        assertEquals(new RasterTileId(0, 2, 1), source.read.get(6));
        // A preloaded tile comes back as the same object, and the read count below shows it is not
        // read again.
        assertSame(cache.getTile(new RasterTileId(0, 1, 1)), cache.getTile(new RasterTileId(0, 1, 1)));
        assertEquals(7, source.read.size());
    }

    @Test
    public void stopLoadingTileStopsTheLoad() {
        Source source = new Source();
        // With these flags startLoading reads nothing, so the stop hook can be set before loadAll
        // starts reading.
        TileCache cache = new TileCache(source, true, false, false);
        cache.startLoading();
        assertEquals(0, source.read.size());
        source.stopAfterFirst = cache;
        cache.loadAll();
        // The stop sent during the first read keeps the load from reading any further tile.
        assertEquals(1, source.read.size());
        assertTrue(cache.isStopped());
    }
}
