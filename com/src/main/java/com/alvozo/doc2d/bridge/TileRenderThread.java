/*
 * Background thread that reads a whole native raster and writes it to the cache for a
 * Doc2DCacheProducerImpl. While it works, its tile id sits in the producer's pendingTileIds. It
 * waits until the producer's renderBusy flag clears, then stores the data, removes the id from the
 * tile registry and persists the registry.
 */
package com.alvozo.doc2d.bridge;

import com.alvozo.cache.CacheUtilities;
import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc.bridge.RasterInfo;

class TileRenderThread extends Thread {

    long handle;
    String tileId;
    RasterInfo info;
    private final Doc2DCacheProducerImpl producer;

    TileRenderThread(Doc2DCacheProducerImpl producer, long handle, String tileId, RasterInfo rasterinfo) {
        this.producer = producer;
        this.handle = handle;
        this.tileId = tileId;
        this.info = rasterinfo;
    }

    /**
     * Cache the tile
     */
    public void run() {
        
        // The id is marked only when the thread starts running, not when it is created.
        producer.pendingTileIds.add(tileId); //mark as in progress to prevent concurrent loading of same raster layer tiles
        
        byte[] tileData = null;
        try {
            // Polls every half second; the loop ends only when renderBusy reads false.
            while (producer.renderBusy) {
                Thread.sleep(500);
            }

            // Maps raster types to the native format codes TiledRaster uses: 0 to 0, 1 to 2, 2 to
            // 1, and any other type to 1. Passing 1 where TiledRaster passes a level's divisor
            // reads the full width and length.
            switch (info.rasterType) {
                case 0:
                    tileData = NativeBridge.getRasterRegion(handle, 1, 0, 0, info.width, info.length, 0, false);
                    break;
                case 2:
                    tileData = NativeBridge.getRasterRegion(handle, 1, 0, 0, info.width, info.length, 1, false);
                    break;
                case 1:
                    tileData = NativeBridge.getRasterRegion(handle, 1, 0, 0, info.width, info.length, 2, false);
                    break;
                default:
                    tileData = NativeBridge.getRasterRegion(handle, 1, 0, 0, info.width, info.length, 1, false);
            }

            Doc2DCacheProducerImpl.writeRasterToCache(producer, tileId, info, tileData); //now write file to cache
            producer.tileRegistry.removeRasterTileIds(tileId);
            CacheUtilities.writeCacheObject(producer.tileRegistry, producer.registryKey, CacheUtilities.REGISTRY_TYPE, producer.documentHandler);

        } catch (Exception ioe) {
            ioe.printStackTrace();
        } finally {
            // Runs on failure too, so a failed id does not stay in pendingTileIds.
            producer.pendingTileIds.remove(tileId); //have finished with generation of id now
            tileData = null;
            System.gc();
        }
    }
}
