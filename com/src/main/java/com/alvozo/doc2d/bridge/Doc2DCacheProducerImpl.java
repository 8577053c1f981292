package com.alvozo.doc2d.bridge;

import com.alvozo.cache.CacheDoc;
import com.alvozo.cache.CacheException;
import com.alvozo.cache.CacheLayer;
import com.alvozo.cache.CacheRaster;
import com.alvozo.cache.CacheUtilities;
import com.alvozo.cache.Cacheable;
import com.alvozo.coreserver.XrefResolver;
import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc.bridge.Palette;
import com.alvozo.doc.bridge.RasterInfo;
import com.alvozo.doc2d.Loaded2DDocInfo;
import com.alvozo.doc2d.Page;
import com.alvozo.doc2d.layer.Layer;
import com.alvozo.doc2d.layer.TiledRasterLayer;
import com.alvozo.doc2d.layer.raster.RasterColorModel;
import com.alvozo.doc2d.layer.raster.RasterTileId;
import com.alvozo.doc2d.layer.raster.RemoteTileSource;
import com.alvozo.doc2d.layer.raster.RgbRaster;
import com.alvozo.doc2d.layer.raster.TileCache;
import com.alvozo.serverapi.DocumentHandler;
import com.alvozo.util.MutexLock;
import com.alvozo.util.Status;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * A 2D producer that keeps the document in the DocumentHandler's document cache.
 * <p>
 * On the first open of a file the native document is loaded and the document cache is written:
 * the document types, the properties, and each page with its bounds and resolution (a CacheDoc
 * under the document cache ID). Each layer is written when it is first asked for (a CacheLayer:
 * the DS2 data of a vector layer, or the information, palette and bounds of a raster layer). A
 * raster is tiled through a CachedTiledRaster, which keeps each tile it renders, while a
 * TileRenderThread writes the whole raster (a CacheRaster) in the background.
 * <p>
 * On a later open of the unchanged file (the handler drops the cache when the file changes) the
 * pages and layers come from the cache and the native document is loaded only when something
 * is not in the cache.
 */
public class Doc2DCacheProducerImpl extends Doc2DProducerImpl {

    protected String docCacheId;
    protected String docCacheName;
    protected CacheDoc cacheDoc;
    protected Properties docProperties;
    protected String[] docFiles;
    protected Properties[] subDocProperties;
    protected XrefResolver xrefResolver;
    int[] docTypes;
    /** IDs of the rasters a TileRenderThread is writing to the cache. */
    Set pendingTileIds = Collections.synchronizedSet(new HashSet());
    /** True while a layer is taken from the native document; TileRenderThreads wait meanwhile. */
    volatile boolean renderBusy = false;
    /** The rasters (with their tile IDs) not yet written whole to the cache, kept under registryKey. */
    CacheDoc tileRegistry = new CacheDoc();
    String registryKey;
    /** Native handles and palettes of the rasters taken from the native document by this producer. */
    Map rasterHandles = new Hashtable();
    Map rasterPalettes = new Hashtable();

    /**
     * @param first When false the document cache is not opened here (a subclass opens it).
     * @param docTypes The document types, kept in the document cache.
     */
    public Doc2DCacheProducerImpl(Properties additionalProps,
                                  String[] filenames,
                                  Properties[] fileProperties,
                                  XrefResolver xrefResolver,
                                  boolean first,
                                  int[] docTypes,
                                  Map documentFiles,
                                  DocumentHandler documentHandler) throws Exception {
        super(additionalProps, filenames, fileProperties, xrefResolver, false, documentFiles, documentHandler);
        this.docProperties = additionalProps;
        this.docFiles = filenames;
        this.subDocProperties = fileProperties;
        this.xrefResolver = xrefResolver;
        this.docTypes = docTypes;
        if (!first)
            return;
        docCacheId = documentHandler.getDocCacheID(0L, null, false);
        if (CacheUtilities.verifyPrefix(docCacheId, CacheUtilities.DOC_PREFIX)) {
            Cacheable cacheObj = CacheUtilities.readCacheObject(docCacheId, CacheUtilities.DOC_TYPE, documentHandler);
            if (cacheObj instanceof CacheDoc)
                cacheDoc = (CacheDoc)cacheObj;
        }
        if (cacheDoc == null || !cacheDoc.hasPages()) {
            createDocCache();
            loadDocument();
            fillDocCache();
        } else {
            docCacheName = CacheUtilities.stripPrefix(docCacheId);
            registryKey = CacheUtilities.REGISTRY_PREFIX + docCacheName;
            Cacheable registry = CacheUtilities.readCacheObject(registryKey, CacheUtilities.REGISTRY_TYPE, documentHandler);
            if (registry instanceof CacheDoc)
                tileRegistry = (CacheDoc)registry;
            pageCount = cacheDoc.getPageCount();
            firstPages = cacheDoc.getFirstPages();
            Status.log(3, "Document " + filenames[0] + " opened from cache " + docCacheId);
        }
    }

    /**
     * Starts a new document cache holding the document types.
     */
    protected void createDocCache() throws Exception {
        docCacheId = documentHandler.getDocCacheID(new File(docFiles[0]).lastModified(), CacheUtilities.DOC_PREFIX, true);
        docCacheName = CacheUtilities.stripPrefix(docCacheId);
        registryKey = CacheUtilities.REGISTRY_PREFIX + docCacheName;
        tileRegistry = new CacheDoc();
        cacheDoc = new CacheDoc();
        cacheDoc.setDocumentTypes(docTypes);
        CacheUtilities.writeCacheObject(cacheDoc, docCacheId, CacheUtilities.DOC_TYPE, documentHandler);
    }

    /**
     * Loads the native document. When the pages come from the cache, their layer IDs are mapped
     * to the native layers, page by page in order.
     */
    protected void loadDocument() {
        Status.log(3, "Loading document " + docFiles[0] + " in the renderer");
        Loaded2DDocInfo loaded2DDocInfo = NativeBridge.loadDocument(docProperties, docFiles, subDocProperties, xrefResolver);
        docId = loaded2DDocInfo.getDocId();
        pageCount = loaded2DDocInfo.getPageCount();
        firstPages = loaded2DDocInfo.getFirstPages();
        if (cacheDoc != null && cacheDoc.hasPages()) {
            for (int i = 1; i <= pageCount && i <= cacheDoc.getPageCount(); i++) {
                List layers = cacheDoc.getPage(i).getLayers();
                long[] layerIds = NativeBridge.getLayers(docId, i);
                for (int j = 0; j < layerIds.length && j < layers.size(); j++)
                    cacheIdToRasterId.put(layers.get(j), new Long(layerIds[j]));
            }
        }
    }

    /**
     * Writes the properties and the pages of the loaded document to the document cache. Layer IDs
     * are kept without their prefix.
     */
    void fillDocCache() throws Exception {
        cacheDoc.setDocument(pageCount, firstPages, super.getProperties());
        for (int i = 1; i <= pageCount; i++) {
            Page page = super.getPage(i);
            List layers = page.getLayers();
            for (int j = 0; j < layers.size(); j++) {
                String layerId = CacheUtilities.stripPrefix((String)layers.get(j));
                cacheIdToRasterId.put(layerId, cacheIdToRasterId.remove(layers.get(j)));
                layers.set(j, layerId);
            }
            cacheDoc.setPage(i, page, super.getPageBounds(i), super.getPageResolution(i));
        }
        writeCache(cacheDoc, docCacheId, CacheUtilities.DOC_TYPE);
    }

    void writeCache(Cacheable object, String name, int type) {
        try {
            synchronized (object) {
                CacheUtilities.writeCacheObject(object, name, type, documentHandler);
            }
        } catch (CacheException ce) {
            Status.log(2, "Problem writing object to cache: " + ce);
        }
    }

    public Map getProperties() throws Exception {
        if (cacheDoc != null && cacheDoc.hasPages())
            return new HashMap(cacheDoc.getProperties());
        return super.getProperties();
    }

    public Page getPage(int pageIndex) throws Exception {
        if (cacheDoc != null && cacheDoc.hasPages())
            return cacheDoc.getPage(pageIndex);
        return super.getPage(pageIndex);
    }

    public Rectangle2D getPageBounds(int pageIndex) throws java.rmi.RemoteException {
        if (cacheDoc != null && cacheDoc.hasPages())
            return cacheDoc.getPageBounds(pageIndex);
        return super.getPageBounds(pageIndex);
    }

    public double[] getPageResolution(int pageIndex) {
        if (cacheDoc != null && cacheDoc.hasPages())
            return cacheDoc.getPageResolution(pageIndex);
        return super.getPageResolution(pageIndex);
    }

    /**
     * The native document is loaded for a thumbnail only when the renderer draws it and the
     * handler has none kept.
     */
    public RgbRaster getPageThumbnail(int pageIndex, int rotation) throws Exception {
        if (docId <= 0 && useImageServerForThumbnails) {
            byte[] image = null;
            try {
                image = documentHandler.getPageAsThumbnail(pageIndex, thumbnailWidth, thumbnailHeight);
            } catch (Exception e) {}
            if (image == null)
                loadDocument();
        }
        return super.getPageThumbnail(pageIndex, rotation);
    }

    /**
     * A layer comes from the cache when it is kept there (a raster layer only while its whole
     * raster is kept or this producer holds its native raster); otherwise it is taken from the
     * native document and written to the cache first.
     */
    Layer loadLayer(String layerId, boolean scroll) throws Exception {
        Layer layer = (Layer)layerCache.get(layerId);
        if (layer != null && !layer.isStale())
            return super.loadLayer(layerId, scroll);
        CacheLayer cacheLayer = null;
        try {
            Cacheable cacheObj = CacheUtilities.readCacheObject(CacheUtilities.LAYER_PREFIX + layerId, CacheUtilities.LAYER_TYPE, documentHandler);
            if (cacheObj instanceof CacheLayer)
                cacheLayer = (CacheLayer)cacheObj;
            if (cacheLayer != null && cacheLayer.getType() == 2 && !rasterHandles.containsKey(cacheLayer.getRasterId())
                && !CacheUtilities.checkCacheObject(CacheUtilities.RASTER_PREFIX + cacheLayer.getRasterId(), documentHandler))
                cacheLayer = null;
        } catch (CacheException ce) {
            Status.log(2, "Problem reading layer from cache: " + ce);
        }
        if (cacheLayer == null)
            cacheLayer = cacheNativeLayer(layerId);
        MutexLock progress = layerWorkerMutex.obtain();
        try {
            if (cacheLayer.getType() == 1) {
                vector = true;
                Long nativeId = (Long)cacheIdToRasterId.get(layerId);
                layer = new LayerLoader(cacheLayer.getData(), this, nativeId == null ? 0 : nativeId.longValue()).load(layerId);
                layer.setType(1);
                layer.getContents().completeLoad();
                layer.setFonts(systemFonts);
            } else {
                layer = new Layer(layerId);
                layer.setType(2);
                layer.getContents().addRaster(createCachedRasterLayer(cacheLayer));
            }
            setLayerProperties(layer, layerId, cacheLayer.getProperties());
            layerCache.put(layerId, layer);
        } finally {
            progress.release();
        }
        if (startDocRender != null)
            layer.setStartDocRender(startDocRender);
        return layer;
    }

    /**
     * Takes a layer from the native document (loading it if needed) and writes it to the cache.
     */
    CacheLayer cacheNativeLayer(String layerId) throws Exception {
        if (docId <= 0)
            loadDocument();
        Long nativeId = (Long)cacheIdToRasterId.get(layerId);
        if (nativeId == null)
            throw new Exception("Unknown layer " + layerId);
        long id = nativeId.longValue();
        CacheLayer cacheLayer;
        renderBusy = true;
        try {
            Properties properties = NativeBridge.getLayerProperties(docId, id);
            int layerType = NativeBridge.getLayerType(docId, id);
            if (layerType == 0) {
                cacheLayer = new CacheLayer(layerId, properties, NativeBridge.getLayerAsDS2(docId, id));
            } else if (layerType == 1) {
                long handle = NativeBridge.getLayerAsRaster(docId, id);
                RasterInfo rasterInfo = NativeBridge.getRasterInfo(handle);
                String rasterId = CacheUtilities.stripPrefix(documentHandler.getNewCacheID(handle, CacheUtilities.RASTER_PREFIX));
                Palette palette = null;
                if (rasterInfo.rasterType != 0) {
                    palette = NativeBridge.getPalette(handle);
                    rasterPalettes.put(rasterId, palette);
                }
                rasterHandles.put(rasterId, new Long(handle));
                cacheLayer = new CacheLayer(layerId, properties, rasterId, rasterInfo, rasterBounds(rasterInfo),
                    palette == null ? null : palette.red, palette == null ? null : palette.green, palette == null ? null : palette.blue);
            } else
                throw new Exception("Unknown layer type");
        } finally {
            renderBusy = false;
        }
        writeCache(cacheLayer, CacheUtilities.LAYER_PREFIX + layerId, CacheUtilities.LAYER_TYPE);
        synchronized (cacheDoc) {
            cacheDoc.setLayerType(layerId, cacheLayer.getType());
            if (cacheLayer.getType() == 2)
                cacheDoc.setLayerRaster(layerId, cacheLayer.getRasterId());
        }
        writeCache(cacheDoc, docCacheId, CacheUtilities.DOC_TYPE);
        return cacheLayer;
    }

    /**
     * Builds the tiled layer of a cached raster. With the native raster at hand its tile IDs are
     * kept and a TileRenderThread writes the whole raster to the cache; without it, tiles come
     * from the cache or from the cached raster.
     */
    TiledRasterLayer createCachedRasterLayer(CacheLayer cacheLayer) throws Exception {
        RasterInfo rasterInfo = cacheLayer.getRasterInfo();
        String rasterId = cacheLayer.getRasterId();
        int type = rasterInfo.rasterType;
        int size = (type == 0) ? 1024 : 2048;
        int[] reductions = keptReductions(type, rasterInfo, size, size);
        Object[] additionalProperties = new Object[] { this };
        Long handle = (Long)rasterHandles.get(rasterId);
        CachedTiledRaster tiledRaster;
        if (handle != null) {
            tiledRaster = new CachedTiledRaster(rasterId, documentHandler, handle.longValue(), size, size, reductions, reductions.length - 1, rasterInfo, additionalProperties);
            Vector tileIds = new Vector();
            for (int level = 0; level < reductions.length; level ++) {
                int columns = TiledRaster.ceilDiv(TiledRaster.ceilDiv(rasterInfo.width, reductions[level]), tiledRaster.getTileWidth(level));
                int rows = TiledRaster.ceilDiv(TiledRaster.ceilDiv(rasterInfo.length, reductions[level]), tiledRaster.getTileHeight(level));
                for (int column = 0; column < columns; column ++)
                    for (int row = 0; row < rows; row ++)
                        tileIds.add(new RasterTileId(level, column, row));
            }
            synchronized (cacheDoc) {
                cacheDoc.setRasterTileIds(rasterId, tileIds);
            }
            writeCache(cacheDoc, docCacheId, CacheUtilities.DOC_TYPE);
            if (!pendingTileIds.contains(rasterId)) {
                synchronized (tileRegistry) {
                    tileRegistry.setRasterTileIds(rasterId, tileIds);
                }
                writeCache(tileRegistry, registryKey, CacheUtilities.REGISTRY_TYPE);
                new TileRenderThread(this, handle.longValue(), rasterId, rasterInfo).start();
            }
        } else
            tiledRaster = new CachedTiledRaster(rasterId, documentHandler, size, size, reductions, reductions.length - 1, rasterInfo, additionalProperties);
        TileCache tileRaster = new TileCache(tiledRaster, config.getBoolean("ServerTiles.SoftRef"), config.getBoolean("ServerTiles.PreLoad"), true);
        propertyChangeSupport.addPropertyChangeListener(tileRaster);
        tileRaster.startLoading();
        RemoteTileSource rem = new RemoteTileSource(tileRaster);
        rasterTiles.add(rem);
        RasterColorModel colorModel;
        if (type == 1)
            colorModel = RasterColorModel.createIndexed(8, 2, new byte[] { 0, cacheLayer.getRed()[0] },
                new byte[] { 0, cacheLayer.getGreen()[0] }, new byte[] { 0, cacheLayer.getBlue()[0] }, null, 0, true);
        else if (type == 0)
            colorModel = RasterColorModel.createDirect(24, 0x00ff0000, 0x0000ff00, 0x000000ff, false);
        else if (type == 2)
            colorModel = RasterColorModel.createFromPalette(8, cacheLayer.getRed().length, cacheLayer.getRed(),
                cacheLayer.getGreen(), cacheLayer.getBlue(), false);
        else
            throw new Exception("Raster type " + type + " not supported");
        clientTiles = new TileCache(rem, config.getBoolean("ClientTiles.SoftRef"), config.getBoolean("ClientTiles.PreLoad"), true);
        propertyChangeSupport.addPropertyChangeListener(clientTiles);
        return new TiledRasterLayer((short)-1, cacheLayer.getBounds(), Math.toRadians(rasterInfo.rotation), rasterInfo.mirror,
            clientTiles, colorModel, (byte)((type == 1) ? 1 : 0), null);
    }

    /**
     * Writes a whole raster to the cache as a PNG image the renderer loads again: RGB bytes
     * (raster type 0), bits with a set bit for ink (type 1) or 8-bit palette indices (type 2) as
     * getRasterRegion hands them over.
     */
    static void writeRasterToCache(Doc2DCacheProducerImpl producer, String rasterId, RasterInfo rasterInfo, byte[] data) throws Exception {
        int width = rasterInfo.width;
        int height = rasterInfo.length;
        BufferedImage image;
        if (rasterInfo.rasterType == 0) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int p = 0;
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++, p += 3)
                    image.setRGB(x, y, ((data[p] & 0xff) << 16) | ((data[p + 1] & 0xff) << 8) | (data[p + 2] & 0xff));
        } else {
            Palette palette = (Palette)producer.rasterPalettes.get(rasterId);
            IndexColorModel model;
            SampleModel sampleModel;
            if (rasterInfo.rasterType == 1) {
                // the renderer's palette has the ink first; here a set bit (index 1) is ink
                model = new IndexColorModel(1, 2, new byte[] { palette.red[1], palette.red[0] },
                    new byte[] { palette.green[1], palette.green[0] }, new byte[] { palette.blue[1], palette.blue[0] });
                sampleModel = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, width, height, 1);
            } else {
                model = new IndexColorModel(8, palette.red.length, palette.red, palette.green, palette.blue);
                sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, 1, width, new int[] { 0 });
            }
            image = new BufferedImage(model, Raster.createWritableRaster(sampleModel, new DataBufferByte(data, data.length), null), false, null);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        CacheUtilities.writeCacheObject(new CacheRaster(rasterId, rasterInfo, png.toByteArray()),
            CacheUtilities.RASTER_PREFIX + rasterId, CacheUtilities.RASTER_TYPE, producer.documentHandler);
    }
}
