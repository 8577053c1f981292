/*
 * Checks the producer that Doc2DBridge gives when the handler caches documents. The first open of
 * a file loads it through the renderer (docId above zero) and leaves the doc, layer, raster and
 * tile objects as .cch files under Cache/Documents. A later open of the unchanged file gets its
 * pages, layers, tiles and document types from those objects with docId 0. When the file's
 * modification time changes, the cache is dropped and the file is loaded again. The raster is
 * written by a background thread, so tests poll for it before they check the cache or open the
 * file a second time.
 */
package com.alvozo.doc2d.bridge;

import static org.junit.Assert.*;

import com.alvozo.cache.CacheUtilities;
import com.alvozo.coreserver.DocumentTypeHolder;
import com.alvozo.doc2d.Doc2DDocument;
import com.alvozo.doc2d.Page;
import com.alvozo.doc2d.layer.Layer;
import com.alvozo.doc2d.layer.raster.RasterTileId;
import com.alvozo.serverapi.DocumentHandler;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Cached 2D documents opened through Doc2DBridge with caching on, against the document handler's
 * document cache in a fresh folder.
 */
public class Doc2DCacheProducerImplTest extends BridgeTestBase {

    /**
     * true turns CacheDocumentsAndFonts on; open() asserts that the handler reports useCache.
     */
    public Doc2DCacheProducerImplTest() {
        super(true);
    }

    /**
     * Builds the document from the handler's local copy of the first original. The cast fails if
     * the bridge did not hand back the caching producer.
     */
    Doc2DCacheProducerImpl open(DocumentHandler handler, DocumentTypeHolder types) throws Exception {
        assertTrue(handler.useCache());
        String[] files = { handler.getOriginalFiles()[0].getLocalFile().getPath() };
        Doc2DDocument doc = (Doc2DDocument) new Doc2DBridge().createDocument(new Properties(), new Properties(), files,
            new Properties[1], "2D", false, handler.useCache(), types, new HashMap(), handler, null);
        return (Doc2DCacheProducerImpl) doc.getProducer();
    }

    Doc2DCacheProducerImpl open(String file) throws Exception {
        return open(handler(file), new DocumentTypeHolder());
    }

    /** A 600 x 400 bitonal PNG with an ink bar. */
    File bitonalPng() throws Exception {
        // Pixels with x from 101 to 149, and all of row 7, are black; the rest is white.
        BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 600; x++)
                img.setRGB(x, y, (x > 100 && x < 150) || y == 7 ? 0x000000 : 0xffffff);
        File file = new File(tmp.getRoot(), "docs/plan.png");
        ImageIO.write(img, "png", file);
        return file;
    }

    /** A DS2 drawing with one red polyline. */
    File ds2() throws Exception {
        // A header short of 75, then one POLYLINE record: three colour bytes (red), a point count
        // of 2, and the int points (1200,1200) and (6000,3600).
        File file = new File(tmp.getRoot(), "docs/line.ds2");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeShort(75);
        out.writeShort(DrawingReader.POLYLINE);
        out.write(new byte[] { (byte) 255, 0, 0 });
        out.writeInt(2);
        out.writeInt(1200); out.writeInt(1200);
        out.writeInt(6000); out.writeInt(3600);
        out.close();
        return file;
    }

    /**
     * Asserts exactly one page with exactly one layer and returns that layer's id.
     */
    String onlyLayer(Doc2DCacheProducerImpl producer) throws Exception {
        assertEquals(1, producer.getPageCount());
        Page page = producer.getPage(1);
        assertEquals(1, page.getLayers().size());
        return (String) page.getLayers().get(0);
    }

    /** Waits for the TileRenderThread to write the whole raster of the layer. */
    String awaitRaster(Doc2DCacheProducerImpl producer, String layerId) throws Exception {
        // Polls at most 200 times at 50 ms (about 10 s) for the raster object. The wait for
        // pendingTileIds to empty has no limit. The final assert fails if the raster never
        // appeared.
        String rasterId = producer.cacheDoc.getLayerRaster(layerId);
        for (int i = 0; i < 200 && !producer.documentHandler.checkCacheObject(CacheUtilities.RASTER_PREFIX + rasterId); i++)
            Thread.sleep(50);
        while (!producer.pendingTileIds.isEmpty())
            Thread.sleep(50);
        assertTrue(producer.documentHandler.checkCacheObject(CacheUtilities.RASTER_PREFIX + rasterId));
        return rasterId;
    }

    byte[] tile(Doc2DCacheProducerImpl producer) throws Exception {
        // Asks for the level-0 tile (0,0,0) through the producer's clientTiles.
        return producer.clientTiles.getTile(new RasterTileId(0, 0, 0)).getData();
    }

    @Test
    public void firstOpenFillsTheCache() throws Exception {
        bitonalPng();
        ds2();
        Doc2DCacheProducerImpl raster = open("plan.png");
        // A docId above zero shows that the renderer loaded the file; opens served from the cache
        // have 0.
        assertTrue(raster.docId > 0);
        assertTrue(raster.docCacheId.startsWith(CacheUtilities.DOC_PREFIX));
        String layerId = onlyLayer(raster);
        raster.getLayer(layerId);
        tile(raster);
        String rasterId = awaitRaster(raster, layerId);
        // For this file the cache folder is the first two letters of its name and then the full
        // name: pl/plan.png.
        File dir = new File(tmp.getRoot(), "Cache/Documents/pl/plan.png");
        for (String name : new String[] { raster.docCacheId, CacheUtilities.LAYER_PREFIX + layerId,
                CacheUtilities.RASTER_PREFIX + rasterId, CacheUtilities.generateTilePrefix(new RasterTileId(0, 0, 0)) + rasterId })
            assertTrue(name, new File(dir, name + ".cch").isFile());
        // Once the raster is written, no tile ids are left registered for it.
        assertFalse(raster.tileRegistry.getRasterTileIds(rasterId).size() > 0);

        Doc2DCacheProducerImpl vector = open("line.ds2");
        String vectorId = onlyLayer(vector);
        vector.getLayer(vectorId);
        // Type 1 is the vector layer type here; the raster layer of plan.png has type 2.
        assertEquals(1, vector.cacheDoc.getLayerType(vectorId));
        assertTrue(new File(tmp.getRoot(), "Cache/Documents/li/line.ds2/" + CacheUtilities.LAYER_PREFIX + vectorId + ".cch").isFile());
    }

    @Test
    public void secondOpenServesPagesLayersAndTilesWithoutTheRenderer() throws Exception {
        bitonalPng();
        ds2();
        Doc2DCacheProducerImpl first = open("plan.png");
        String layerId = onlyLayer(first);
        first.getLayer(layerId);
        byte[] tile = tile(first);
        awaitRaster(first, layerId);
        Doc2DCacheProducerImpl vectorFirst = open("line.ds2");
        Layer vectorLayer = vectorFirst.getLayer(onlyLayer(vectorFirst));

        // The cache was filled above, so this open has to give the same layer id, page bounds,
        // layer type and tile bytes.
        Doc2DCacheProducerImpl second = open("plan.png");
        assertEquals(layerId, onlyLayer(second));
        assertEquals(first.getPageBounds(1), second.getPageBounds(1));
        assertEquals(2, second.getLayer(layerId).getType());
        assertArrayEquals(tile, tile(second));
        Doc2DCacheProducerImpl vectorSecond = open("line.ds2");
        assertEquals(vectorLayer.getBounds(), vectorSecond.getLayer(onlyLayer(vectorSecond)).getBounds());
        assertTrue(vectorSecond.isVector());
        // Both second opens have docId 0, so the renderer loaded neither file.
        assertEquals(0, second.docId);
        assertEquals(0, vectorSecond.docId);
    }

    @Test
    public void changedFileDropsTheCacheAndLoadsAgain() throws Exception {
        File file = ds2();
        Doc2DCacheProducerImpl first = open("line.ds2");
        String layerId = onlyLayer(first);
        first.getLayer(layerId);
        // Moving the modification time back one minute makes the file look changed to the next
        // open.
        file.setLastModified(file.lastModified() - 60000);

        Doc2DCacheProducerImpl second = open("line.ds2");
        // This open reloads through the renderer and writes a new doc object. The first open's
        // layer object is gone, and the layer gets a new id.
        assertTrue(second.docId > 0);
        assertNotEquals(first.docCacheId, second.docCacheId);
        assertFalse(second.documentHandler.checkCacheObject(CacheUtilities.LAYER_PREFIX + layerId));
        assertNotEquals(layerId, onlyLayer(second));
        assertNotNull(second.getLayer(onlyLayer(second)));
    }

    @Test
    public void documentTypesOfTheSecondOpenComeFromTheCache() throws Exception {
        bitonalPng();
        Doc2DCacheProducerImpl first = open("plan.png");
        // The first open records type 1 for the PNG.
        assertArrayEquals(new int[] { 1 }, first.cacheDoc.getDocumentTypes());
        // a BMP type kept in the cache shows that the types are not asked of the renderer again
        first.cacheDoc.setDocumentTypes(new int[] { 4 });
        // Writes the changed doc object back under its id so that the next open reads 4.
        CacheUtilities.writeCacheObject(first.cacheDoc, first.docCacheId, CacheUtilities.DOC_TYPE, first.documentHandler);

        DocumentTypeHolder types = new DocumentTypeHolder();
        Doc2DCacheProducerImpl second = open(handler("plan.png"), types);
        // The second open puts the cached 4 into the caller's holder without loading the file.
        assertArrayEquals(new int[] { 4 }, types.getDocumentTypes());
        assertEquals(0, second.docId);
    }

    @Test
    public void tileMissingFromTheCacheIsCutFromTheCachedRaster() throws Exception {
        bitonalPng();
        Doc2DCacheProducerImpl first = open("plan.png");
        String layerId = onlyLayer(first);
        first.getLayer(layerId);
        byte[] tile = tile(first);
        String rasterId = awaitRaster(first, layerId);
        // With only the level-0 tile deleted, the second open has to rebuild it from the cached
        // raster: the bytes must equal the first open's tile, and docId must stay 0.
        assertTrue(first.documentHandler.deleteCacheObject(CacheUtilities.generateTilePrefix(new RasterTileId(0, 0, 0)) + rasterId));

        Doc2DCacheProducerImpl second = open("plan.png");
        second.getLayer(layerId);
        assertArrayEquals(tile, tile(second));
        assertEquals(0, second.docId);
    }
}
