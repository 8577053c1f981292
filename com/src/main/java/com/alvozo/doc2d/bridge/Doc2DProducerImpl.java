/*
 * Serves a natively loaded 2D document over RMI as pages, layers and thumbnails, turning native
 * page and layer handles into renderable layer objects. The constructor loads the document through
 * NativeBridge, and getPage must run before a layer can be fetched, because it records each
 * layer's cache ID against its native layer ID in cacheIdToRasterId. loadLayer then reads the
 * native layer under a shared worker mutex. Vector data goes through LayerLoader, while rasters
 * are held in memory or served as tiles through server and client TileCaches. Tile caches and
 * scrollable layers listen on propertyChangeSupport, so stopLoad reaches all of them, and
 * unreferenced clears the layer cache and closes the document handler once RMI holds no remote
 * references.
 */
package com.alvozo.doc2d.bridge;

import com.alvozo.cache.CacheUtilities;
import com.alvozo.coreserver.XrefResolver;
import com.alvozo.data.PropertyKey;
import com.alvozo.doc.DocumentRenderStart;
import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc.bridge.Palette;
import com.alvozo.doc.bridge.RasterInfo;
import com.alvozo.doc2d.Doc2DProducer;
import com.alvozo.doc2d.Loaded2DDocInfo;
import com.alvozo.doc2d.Page;
import com.alvozo.doc2d.layer.FontRegistry;
import com.alvozo.doc2d.layer.raster.TileCache;
import com.alvozo.serverapi.DocumentFile;
import com.alvozo.serverapi.DocumentHandler;
import com.alvozo.util.Config;
import com.alvozo.util.Mutex;
import com.alvozo.util.MutexLock;
import com.alvozo.util.Rectangle2DDouble;
import com.alvozo.util.Status;
import com.alvozo.util.WeakValueHashMap;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class Doc2DProducerImpl extends UnicastRemoteObject implements Doc2DProducer, Unreferenced {

    static Config config = Config.load("Document");
    /**
     * Shared font registry given to every loaded vector layer; if its construction throws, the
     * error is only printed and the field stays null.
     */
    static FontRegistry systemFonts;

    static {
        try { if (systemFonts == null) systemFonts = new FontRegistry(new NativeFontServer()); }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Class-wide default tile size; createRasterLayer declares its own local tileWidth and
     * tileHeight, which hide these within that method.
     */
    static int tileWidth = 512;
    static int tileHeight = 512;
    /**
     * Maps a layer cache ID to its loaded Layer, filled by loadLayer and read by
     * getCachedLayerBounds; unreferenced sets it to null.
     */
    Map layerCache;
    /**
     * Caps how many threads may load layers at once across all producers, with the capacity read
     * from the MaxLayerWorkers setting.
     */
    static Mutex layerWorkerMutex;
    static {
        layerWorkerMutex = new Mutex(config.getInt("MaxLayerWorkers"));
    }
    /**
     * Collects the RemoteTileSource built for each tiled raster layer this producer creates.
     */
    Vector rasterTiles = new Vector();
    static int thumbnailWidth;
    static int thumbnailHeight;
    protected transient DocumentHandler documentHandler;
    Map documentFiles;
    /**
     * Maps the cache ID that getPage hands out for a layer to the native layer ID as a Long; it is
     * synchronized because separate remote calls can run getPage and loadLayer at the same time.
     */
    protected Map cacheIdToRasterId;
    public long docId;
    public int pageCount;
    public int[] firstPages;
    /**
     * Set to true once any vector layer is loaded, and reported by isVector.
     */
    boolean vector = false;
    PropertyChangeSupport propertyChangeSupport;
    /**
     * Listeners that unreferenced detaches from propertyChangeSupport before clearing this list.
     */
    LinkedList listeners = new LinkedList();
    /**
     * Client-side tile cache of the most recent tiled raster layer; each tiled createRasterLayer
     * call replaces it, so loadAllTiles acts only on the last one.
     */
    TileCache clientTiles;
    protected DocumentRenderStart startDocRender;
    static boolean useImageServerForThumbnails;

    static {
        thumbnailWidth = config.getInt("ThumbnailWidth");
        thumbnailHeight = config.getInt("ThumbnailHeight");
        // Thumbnails come from the native renderer by default; when progressive vector rendering
        // is on they always do, whatever UseImageServerForThumbnails says.
        useImageServerForThumbnails = config.getBoolean("UseImageServerForThumbnails", true);
        if (config.getBoolean("ProgressiveVectorRendering", false))
            useImageServerForThumbnails = true;
        // Registers a CleanupThread to run when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new CleanupThread());
    }

    /**
     * Leaves every field unset; the caches, property support and document handler stay null until
     * set some other way.
     */
    protected Doc2DProducerImpl() throws Exception {
    }
    public Doc2DProducerImpl(Properties additionalProps, 
                         String[] filenames, 
                         Properties[] fileProperties, 
                         XrefResolver xrefResolver, 
                         boolean first,
                         Map documentFiles,
                         DocumentHandler documentHandler) throws Exception {
        super();
        // Layer cache, created before anything else so that loadLayer can use it.
        layerCache = new WeakValueHashMap();
        this.documentFiles = documentFiles;
        propertyChangeSupport = new PropertyChangeSupport(this);
        this.documentHandler = documentHandler;
        // Only a producer built with first set to true loads the native document; otherwise docId
        // and pageCount stay 0 and firstPages stays null.
        if (first) {
            Loaded2DDocInfo loaded2DDocInfo = NativeBridge.loadDocument(additionalProps, filenames, fileProperties, xrefResolver);
            docId = loaded2DDocInfo.getDocId();
            pageCount = loaded2DDocInfo.getPageCount();
            firstPages = loaded2DDocInfo.getFirstPages();
        }
        cacheIdToRasterId = java.util.Collections.synchronizedMap(new HashMap());
    }

    public int[] getFirstPages() {
        return firstPages;
    }
    public void setStartDocRender(DocumentRenderStart startDocRender) throws java.rmi.RemoteException {
        this.startDocRender = startDocRender;
    }
    public boolean isVector() {
        return vector;
    }

    /**
     * Copies the native document properties into a new HashMap, so a null result from the native
     * side gives an empty map rather than null.
     */
    public java.util.Map getProperties() throws Exception, java.rmi.RemoteException {
        Map toReturn = new HashMap();
        Properties natives = NativeBridge.getDocumentProperties(docId);
        if (natives != null)
            toReturn.putAll(natives);
        return toReturn;
    }

    public float getLoadFraction() throws Exception, java.rmi.RemoteException {
        return 0;
    }

    public boolean isVariablePage() throws Exception, java.rmi.RemoteException {
        return false;
    }
    public int getPageCount() throws Exception, java.rmi.RemoteException {
        return pageCount;
    }
    /**
     * Builds a Page from the native page properties and gives each native layer a cache ID. The
     * IDs are recorded so that getLayer can later turn them back into native IDs.
     */
    public Page getPage(int pageIndex) throws Exception, java.rmi.RemoteException {
        Properties pageProperties = NativeBridge.getPageProperties(docId, pageIndex);
        String name = pageProperties.getProperty("PageName");
        String fileName = pageProperties.getProperty("FileName");
        // A page with no FileName is looked up under the empty string in documentFiles.
        if (fileName == null)
            fileName = "";
        DocumentFile df = (DocumentFile)documentFiles.get(fileName);
        // When the file is known, the page reports the DocumentFile's name instead of the native
        // file name.
        if (df != null)
            pageProperties.setProperty("FileName",df.getName());
        Status.log(9,"[" + fileName + "|" + pageIndex + "]");
        Page toReturn = new Page(pageIndex, name,pageProperties);
        long[] layerIds = NativeBridge.getLayers(docId, pageIndex);
        int layerCount = layerIds.length;
        String[] layers = new String[layerCount];
        for (int i = 0; i < layerCount; i ++) {
            // Each layer gets its cache ID from the document handler with the layer prefix, and
            // the ID to native ID pair is stored before the ID is added to the page.
            layers[i] = documentHandler.getNewCacheID(layerIds[i], CacheUtilities.LAYER_PREFIX);
            cacheIdToRasterId.put(layers[i],new Long(layerIds[i]));
            toReturn.addLayer(layers[i]);
        }
        return toReturn;
    }
    /**
     * pageName is not used; the variable is resolved by the handler alone, and any exception is
     * printed and turns into a null result.
     */
    public String resolveVariable(String pageName, String variableName)
        throws java.rmi.RemoteException {
        try {
            return documentHandler.resolveVariable(variableName, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Renders the page three times larger than the thumbnail, blurs it, shrinks it by three and
     * encodes it as a JPEG. For a 100x100 thumbnail the work canvas is 300x300 pixels.
     */
    byte[] renderPageThumbnail(int pageIndex) throws Exception {
        int factor = 3;
        double invFactor = 1d / factor;
        BufferedImage img =
            new BufferedImage(
                thumbnailWidth * factor,
                thumbnailHeight * factor,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setClip(0, 0, thumbnailWidth * factor, thumbnailHeight * factor);
        g.setColor(Color.white);
        g.fillRect(0, 0, thumbnailWidth * factor, thumbnailHeight * factor);
        Page page = getPage(pageIndex);
        List layers = page.getLayers();
        // The union of every layer's bounds sets the area to fit; a page with no layers leaves
        // rect null.
        Rectangle2D rect = null;
        for (Iterator it = layers.iterator(); it.hasNext();) {
            String layerName = (String)it.next();
            com.alvozo.doc2d.layer.Layer layer = getLayer(layerName);
            if (rect == null)
                rect = layer.getBounds();
            else
                Rectangle2D.union(rect, layer.getBounds(), rect);
        }
        double scaleFactor, xt, yt;
        // Fits the longer side into the canvas with a 3% margin and centres the shorter side. For
        // a portrait rect of 8500x11000 at x=y=0 and a 300-pixel canvas, scaleFactor is
        // 300/11000*0.97, about 0.02645; the width scales to about 225, so xt is (300-225)/2,
        // about 37.6, and yt is 0.
        if (rect.getWidth() > rect.getHeight()) {
            scaleFactor =
                (thumbnailWidth * factor / rect.getWidth()) * 0.97;
            xt = -rect.getX() * scaleFactor;
            yt =
                ((thumbnailHeight * factor) - (scaleFactor * rect.getHeight())) / 2.0
                    - rect.getY() * scaleFactor;
        } else {
            scaleFactor =
                (thumbnailHeight * factor / rect.getHeight()) * 0.97;
            xt =
                ((thumbnailWidth * factor) - (scaleFactor * rect.getWidth())) / 2.0
                    - rect.getX() * scaleFactor;
            yt = -rect.getY() * scaleFactor;
        }
        g.scale(scaleFactor, scaleFactor);
        // The translation is divided by scaleFactor because it comes after the scale and is
        // therefore given in unscaled page units.
        g.translate(xt / scaleFactor, yt / scaleFactor);
        for (Iterator it = layers.iterator(); it.hasNext();) {
            String layerName = (String) it.next();
            com.alvozo.doc2d.layer.Layer layer = getLayer(layerName);
            layer.paint(g, new com.alvozo.doc2d.layer.RenderContext(layer, page.getProperties(), false));
        }
        //filter it
        float tenth = 1.0f / 10.0f;
        // Centre weight 0.3 and eight neighbours of 0.1 each, so the weights add up to 1.1 rather
        // than 1.
        float[] blurKernel = { tenth, tenth, tenth, tenth, tenth * 3, tenth, tenth, tenth, tenth };
        // EDGE_NO_OP copies the one-pixel border unfiltered, since the 3x3 kernel cannot be
        // centred there.
        ConvolveOp blurFilter = new ConvolveOp(new Kernel(3, 3, blurKernel), ConvolveOp.EDGE_NO_OP, null);
        img = blurFilter.filter(img, null);
        //scale it down
        BufferedImage smImg = new BufferedImage(thumbnailWidth, thumbnailHeight, BufferedImage.TYPE_INT_RGB);
        g = smImg.createGraphics();
        g.setClip(0,0,thumbnailWidth*factor, thumbnailHeight*factor);
        g.setColor(Color.white);
        g.fillRect(0,0,thumbnailWidth*factor, thumbnailHeight*factor);
        // The 1/3 scale together with the identity drawImage transform maps the 3x canvas onto the
        // thumbnail-size image.
        g.scale(invFactor,invFactor);
        g.drawImage(img, new AffineTransform(1.0f,0,0,1.0f,0,0), null);
        // do jpeg
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(bos);
        JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(smImg);
        // Quality 1.0 asks the encoder for its least lossy output.
        param.setQuality(1.0f, false);
        encoder.setJPEGEncodeParam(param);
        encoder.encode(smImg);
        bos.close();
        return bos.toByteArray();
    }
    public String getThumbnailLabel(int pageIndex) throws Exception, java.rmi.RemoteException {
        return documentHandler.getThumbnailLabel(pageIndex);
    }
    /**
     * Tries the handler's stored thumbnail first, then the native renderer or the local renderer.
     * The result is saved back through the handler, even when the handler supplied it, and
     * returned as an RgbRaster.
     */
    public com.alvozo.doc2d.layer.raster.RgbRaster getPageThumbnail(int pageIndex, int rotation) throws Exception, java.rmi.RemoteException {
        byte[] image = null;
        com.alvozo.doc2d.layer.raster.RgbRaster mem = null;
        // A failed handler lookup is ignored and treated as no stored thumbnail.
        try {
            image = documentHandler.getPageAsThumbnail(pageIndex, thumbnailWidth, thumbnailHeight);
        } catch (Exception e) {}
        if (image != null) {
            try{ mem = new com.alvozo.doc2d.layer.raster.RgbRaster(
                image,
                thumbnailWidth,
                thumbnailHeight);
            } catch (Exception e) { image = null; mem = null; }
        }
        if (image == null)
            if (useImageServerForThumbnails)
                image = NativeBridge.getThumbnail(
                        docId,
                        pageIndex,
                        rotation,
                        thumbnailWidth,
                        thumbnailHeight,
                        0);
            else
                image = renderPageThumbnail(pageIndex);
        try {
            // Failures while saving are ignored, so a thumbnail is returned even if it could not
            // be stored.
            documentHandler.savePageThumbnail(image, pageIndex, thumbnailWidth, thumbnailHeight);
        } catch (Exception e) {}
        if (mem == null)
            mem = new com.alvozo.doc2d.layer.raster.RgbRaster(
                    image,
                    thumbnailWidth,
                    thumbnailHeight);
        return mem;
    }
    /**
     * Native bounds come as x0, y0, x1, y1 and are scaled by 1200, the same unit rasterBounds
     * uses; for example, 0, 0, 8.5, 11 gives a rectangle of 10200x13200.
     */
    public java.awt.geom.Rectangle2D getPageBounds(int pageIndex) throws java.rmi.RemoteException {
        double[] bounds = NativeBridge.getPageBounds(docId, pageIndex);  
        return new Rectangle2DDouble(
            bounds[0] * 1200,
            bounds[1] * 1200,
            (bounds[2] - bounds[0]) * 1200,
            (bounds[3] - bounds[1]) * 1200);
    }

    public double[] getPageResolution(int pageIndex) {
        return NativeBridge.getPageResolution(docId, pageIndex);
    }
    /**
     * Reads the raster's native description and passes it on with the caller's extra properties.
     */
    public com.alvozo.doc2d.layer.RasterLayer createRasterLayer(
                long rasterHandle,
                short channels,
                java.awt.geom.Rectangle2D bounds,
                double rotation,
                boolean flip,
                java.awt.Color color,
                Object[] additionalProperties,
                long bandSize,
                boolean isgroup) throws Exception {
        RasterInfo rasterInfo = NativeBridge.getRasterInfo(rasterHandle);
        return createRasterLayer(rasterHandle, channels, bounds, rotation, flip, color, rasterInfo, additionalProperties, bandSize, isgroup); 
    }

    /**
     * Builds the layer with no extra properties, then sets altColor on it when one is given.
     */
    public com.alvozo.doc2d.layer.RasterLayer createRasterLayer(
                long rasterHandle,
                short channels,
                java.awt.geom.Rectangle2D bounds,
                double rotation,
                boolean flip,
                java.awt.Color color,
                java.awt.Color altColor,
                long bandSize,
                boolean isgroup) throws Exception {
        RasterInfo rasterInfo = NativeBridge.getRasterInfo(rasterHandle);
        com.alvozo.doc2d.layer.RasterLayer layer = createRasterLayer(rasterHandle, channels, bounds, rotation, flip, color, rasterInfo, null, bandSize, isgroup);
        if (layer != null && altColor != null)
            layer.setAltColor(altColor);
        return layer;
    }
    /**
     * The byte array is ignored; the call goes on to the altColor form.
     */
    public com.alvozo.doc2d.layer.RasterLayer createRasterLayer(
                long rasterHandle,
                short channels,
                java.awt.geom.Rectangle2D bounds,
                double rotation,
                boolean flip,
                java.awt.Color color,
                java.awt.Color altColor,
                byte[] notUsed,
                long bandSize,
                boolean isgroup) throws Exception {
        return createRasterLayer(rasterHandle, channels, bounds, rotation, flip, color, altColor, bandSize, isgroup);
   }
    /**
     * Combines the caller's rotation and flip with the raster's own, then either loads the whole
     * raster into memory when bandSize is under 256000, or builds a tiled layer. Raster type 1
     * gets a bitonal color model, 2 a palette and 0 direct 24-bit RGB.
     */
    protected com.alvozo.doc2d.layer.RasterLayer createRasterLayer(
                long rasterHandle,
                short channels,
                java.awt.geom.Rectangle2D bounds,
                double rotation,
                boolean flip,
                java.awt.Color color,
                RasterInfo rasterInfo,
                Object[] additionalProperties,
                long bandSize,
                boolean isgroup) throws Exception {
        // The raster's rotation is in degrees and is added to the caller's angle in radians; a
        // flip on both sides cancels out through XOR.
        double angle = rotation + Math.toRadians(rasterInfo.rotation);
        boolean negated = flip ^ rasterInfo.mirror;
        int type = rasterInfo.rasterType;
        // bandSize is the estimated raster size in bytes, set by loadLayer. For example, a 200x200
        // RGB raster is 120000 bytes, which stays in memory, while a 1700x2200 bitonal one is
        // 467500 bytes and is tiled.
        if (bandSize < 256000L) {
            // Type 1 is read as a bitonal in-memory raster.
            if (type == 1) {
                byte[] data =
                    NativeBridge.getRasterRegion(
                        rasterHandle,
                        1,
                        0,
                        0,
                        rasterInfo.width,
                        rasterInfo.length,
                        2,
                        false);
                com.alvozo.doc2d.layer.raster.BitonalRaster raster =
                    new com.alvozo.doc2d.layer.raster.BitonalRaster(
                        data,
                        rasterInfo.width,
                        rasterInfo.length,
                        0,
                        0);
                com.alvozo.doc2d.layer.raster.RasterColorModel colorModel;
                // The two-entry color model makes index 0 black and index 1 either the caller's
                // color or entry 0 of the native palette.
                if (color == null) {
                    Palette palette = NativeBridge.getPalette(rasterHandle);
                    colorModel =
                        com.alvozo.doc2d.layer.raster.RasterColorModel.createIndexed(
                            8,
                            2,
                            new byte[] { 0, palette.red[0]},
                            new byte[] { 0, palette.green[0]},
                            new byte[] { 0, palette.blue[0]},
                            null,
                            0,
                            true);
                } else {

                    colorModel =
                        com.alvozo.doc2d.layer.raster.RasterColorModel.createIndexed(
                            8,
                            2,
                            new byte[] { 0, (byte)color.getRed() },
                            new byte[] { 0, (byte)color.getGreen() },
                            new byte[] { 0, (byte)color.getBlue() },
                            null,
                            0,
                            true);
                }
                // The native raster handle is released once its bytes have been read, and the
                // returned layer is built only from those bytes.
                NativeBridge.unloadRaster(rasterHandle);
                return new com.alvozo.doc2d.layer.BitonalRasterLayer(
                        channels,
                        bounds,
                        angle,
                        negated,
                        colorModel,
                        raster);
            } else if (type == 2) {
                byte[] data =
                    NativeBridge.getRasterRegion(
                        rasterHandle,
                        1,
                        0,
                        0,
                        rasterInfo.width,
                        rasterInfo.length,
                        1,
                        false);
                Palette palette = NativeBridge.getPalette(rasterHandle);
                com.alvozo.doc2d.layer.raster.RasterColorModel colorModel =
                    com.alvozo.doc2d.layer.raster.RasterColorModel.createFromPalette(
                        8,
                        palette.red.length,
                        palette.red,
                        palette.green,
                        palette.blue,
                        false);
                com.alvozo.doc2d.layer.raster.IndexedRaster raster =
                    new com.alvozo.doc2d.layer.raster.IndexedRaster(data, rasterInfo.width, rasterInfo.length, 8);
                NativeBridge.unloadRaster(rasterHandle);
                return new com.alvozo.doc2d.layer.ImageRasterLayer(
                        channels,
                        bounds,
                        angle,
                        negated,
                        colorModel,
                        raster);
            } else if (type == 0) {
                byte[] data =
                    NativeBridge.getRasterRegion(
                        rasterHandle,
                        1,
                        0,
                        0,
                        rasterInfo.width,
                        rasterInfo.length,
                        0,
                        false);
                com.alvozo.doc2d.layer.raster.RgbRaster raster =
                    new com.alvozo.doc2d.layer.raster.RgbRaster(data, rasterInfo.width, rasterInfo.length);
                com.alvozo.doc2d.layer.raster.RasterColorModel colorModel =
                    com.alvozo.doc2d.layer.raster.RasterColorModel.createDirect(
                        24,
                        0x00ff0000,
                        0x0000ff00,
                        0x000000ff,
                        false);
                NativeBridge.unloadRaster(rasterHandle);
                return new com.alvozo.doc2d.layer.ImageRasterLayer(
                        channels,
                        bounds,
                        angle,
                        negated,
                        colorModel,
                        raster);
            }
        }
        // RGB uses 1024-pixel tiles and the other types use 2048.
        int tileWidth = 2048;
        int tileHeight = 2048;
        if (type == 0) {
            tileWidth = 1024;
            tileHeight = 1024;
        }
        // The number of kept reductions decides the TiledRaster's top level, which is the last
        // index of the array.
        int[] reductions = keptReductions(type, rasterInfo, tileWidth, tileHeight);
        TiledRaster tiledRaster =
            new TiledRaster(
                rasterHandle,
                tileWidth,
                tileHeight,
                reductions,
                reductions.length -1,
                rasterInfo,
                additionalProperties);
        // A server-side tile cache over the native tiles; it is registered as a listener so that
        // stopLoad can cancel its tile requests, and it starts loading at once.
        TileCache tileRaster =
            new TileCache(
                    tiledRaster,
                    config.getBoolean("ServerTiles.SoftRef"),
                    config.getBoolean("ServerTiles.PreLoad"),
                    isgroup);
        propertyChangeSupport.addPropertyChangeListener(tileRaster);
        tileRaster.startLoading();
        // The server cache is wrapped as a tile source, and a second, client-side TileCache reads
        // from it with its own SoftRef and PreLoad settings.
        com.alvozo.doc2d.layer.raster.RemoteTileSource rem = new com.alvozo.doc2d.layer.raster.RemoteTileSource(tileRaster);
        rasterTiles.add(rem);
        com.alvozo.doc2d.layer.raster.RasterColorModel colorModel;
        // The tiled layer's color model follows the same rules as the in-memory cases; any other
        // raster type ends in the exception below.
        if (type == 1) {
            if (color == null) {
                Palette palette = NativeBridge.getPalette(rasterHandle);
                colorModel =
                    com.alvozo.doc2d.layer.raster.RasterColorModel.createIndexed(
                        8,
                        2,
                        new byte[] { 0, palette.red[0]},
                        new byte[] { 0, palette.green[0]},
                        new byte[] { 0, palette.blue[0]},
                        null,
                        0,
                        true);
            } else {
                colorModel =
                    com.alvozo.doc2d.layer.raster.RasterColorModel.createIndexed(
                        8,
                        2,
                        new byte[] { 0, (byte)color.getRed() },
                        new byte[] { 0, (byte)color.getGreen() },
                        new byte[] { 0, (byte)color.getBlue() },
                        null,
                        0,
                        true);
            }
        } else if (type == 0) {
            colorModel =
                com.alvozo.doc2d.layer.raster.RasterColorModel.createDirect(
                    24,
                    0x00ff0000,
                    0x0000ff00,
                    0x000000ff,
                    false);
        } else if (type == 2) {
            Palette palette = NativeBridge.getPalette(rasterHandle);
            colorModel =
                com.alvozo.doc2d.layer.raster.RasterColorModel.createFromPalette(
                    8,
                    palette.red.length,
                    palette.red,
                    palette.green,
                    palette.blue,
                    false);
        } else
            throw new Exception(
                "Raster type "
                    + type
                    + " not supported");
        clientTiles =
            new TileCache(
                rem,
                config.getBoolean("ClientTiles.SoftRef"),
                config.getBoolean("ClientTiles.PreLoad"),
                isgroup);
        // Bitonal tiled layers are created with caching 1 and all other types with 0.
        byte caching;
        if (type == 1)
            caching = 1;
        else
            caching = 0;
        propertyChangeSupport.addPropertyChangeListener(clientTiles);
        return new com.alvozo.doc2d.layer.TiledRasterLayer(
                channels,
                bounds,
                angle,
                negated,
                clientTiles,
                colorModel,
                caching,
                null);
    }
    /**
     * Reads the ProgressiveVectorRendering setting on each call to decide whether vector layers
     * come back scrollable.
     */
    public com.alvozo.doc2d.layer.Layer getLayer(String layerId) throws Exception, java.rmi.RemoteException {
        boolean scroll = config.getBoolean("ProgressiveVectorRendering", false);
        return loadLayer(layerId, scroll);
    }
    /**
     * Returns a cached layer that is not stale without taking the worker lock; otherwise it loads
     * the native layer while holding the lock. layerId must have been registered by getPage, or
     * the lookup in cacheIdToRasterId finds nothing.
     */
    com.alvozo.doc2d.layer.Layer loadLayer(String layerId, boolean scroll) throws Exception, java.rmi.RemoteException {
        com.alvozo.doc2d.layer.Layer layer = (com.alvozo.doc2d.layer.Layer)layerCache.get(layerId);
         if (layer != null && !layer.isStale()) {
            if (startDocRender != null)
                layer.setStartDocRender(startDocRender);
            return layer;
        }
        // Blocks until a layer-worker slot is free; the finally block below releases it on every
        // exit, including exceptions.
        MutexLock progress = layerWorkerMutex.obtain();
        try {
            long nativeId = ((Long)cacheIdToRasterId.get(layerId)).longValue();
            int layerType = NativeBridge.getLayerType(docId, nativeId);
            // Layer type 0 is vector data and type 1 is a raster; any other value throws.
            if (layerType == 0) {
                vector = true;
                byte[] data = null;
                // The vector data is only read when nothing was cached; a stale cached layer skips
                // this block and is used as it is.
                if (layer == null) {
                    try {
                        data = NativeBridge.getLayerAsDS2(docId, nativeId);
                    } catch (Exception e) {
                        // A failed vector read unloads the whole native document before rethrowing;
                        // docId 0 marks it unloaded.
                        NativeBridge.unloadDocument(docId);
                        docId = 0;
                        throw e;
                    }
                    // The data is parsed into a layer marked as type 1. In scroll mode its
                    // contents are attached and go through begin, continue and complete; otherwise
                    // only completeLoad runs.
                    LayerLoader loader = new LayerLoader(data, this, nativeId);
                    layer = loader.load(layerId);
                    layer.setType(1);
                    if (scroll) {
                        com.alvozo.doc2d.layer.LayerContents contents = layer.getContents();
                        contents.attach(layer);
                        contents.beginLoad();
                        contents.continueLoad();
                        contents.completeLoad();
                    } else
                         layer.getContents().completeLoad();
                    layer.setFonts(systemFonts);
                    // The full layer is cached before its properties are set; in scroll mode only
                    // this base layer is cached, not the scrollable wrapper.
                    layerCache.put(layerId, layer);
                    setLayerProperties(layer, layerId, NativeBridge.getLayerProperties(docId, nativeId));
                } 
                if (!scroll) {
                    if (startDocRender != null)
                        layer.setStartDocRender(startDocRender);
                    progress.release();
                    return layer;
                }
                // Splits the loaded layer into pieces of groups, with counts from the
                // VectorLoadGranule settings that default to 5 groups per piece and 5 to 20
                // pieces.
                GroupCacheImpl groupCache = new GroupCacheImpl();
                com.alvozo.doc2d.layer.Layer scrollableLayer =
                    layer.createScrollableLayer(
                        groupCache,
                        config.getInt("VectorLoadGranule.NumberOfGroupsPerPiece", 5),
                        config.getInt("VectorLoadGranule.MinNumberOfPieces", 5),
                        config.getInt("VectorLoadGranule.MaxNumberOfPieces", 20));
                // The finally below releases the worker lock on this null return too.
                if (scrollableLayer == null)
                    return null;
                scrollableLayer.setGroupCache(groupCache);
                if (startDocRender != null)
                    scrollableLayer.setStartDocRender(startDocRender);
                progress.release();
                // The scrollable layer is registered so that stopLoad's stopLoadingVector event
                // reaches it.
                propertyChangeSupport.addPropertyChangeListener(scrollableLayer);
                return scrollableLayer;
            }
            else if (layerType == 1) {
                // Opens the raster layer's native handle and reads its size, type, rotation,
                // mirror, negate and resolution.
                long rasterHandle = NativeBridge.getLayerAsRaster(docId, nativeId);
                RasterInfo rasterInfo = NativeBridge.getRasterInfo(rasterHandle);
                if (Status.willLog(9)) {
                    Status.log(9, "length=" + rasterInfo.length);
                    Status.log(9, "width=" + rasterInfo.width);
                    Status.log(9, "rasterType=" + rasterInfo.rasterType);
                    Status.log(9, "rotation=" + rasterInfo.rotation);
                    Status.log(9, "mirror=" + rasterInfo.mirror);
                    Status.log(9, "negate=" + rasterInfo.negate);
                    Status.log(9, "hRes=" + rasterInfo.hRes);
                    Status.log(9, "vRes=" + rasterInfo.vRes);
                }
                Rectangle2D targetRect = rasterBounds(rasterInfo);
                Object[] additionalProperties = new Object[] { this };
                // Estimates the raster's bytes: one per pixel for indexed, one eighth for bitonal
                // and three for RGB. The product is taken as long so that large pages do not
                // overflow int.
                long bandSize = (long)rasterInfo.length * rasterInfo.width;
                if (rasterInfo.rasterType == 1)
                    bandSize /= 8;
                else if (rasterInfo.rasterType == 0)
                    bandSize *= 3;
                // The raster is built with no channel mask (-1), no extra rotation or flip, no
                // override color and this producer as its extra property, inside a type 2 Layer
                // that holds it as content.
                com.alvozo.doc2d.layer.RasterLayer rasterLayer = createRasterLayer(rasterHandle, (short)-1, targetRect, 0, false, null, rasterInfo, additionalProperties, bandSize, true);
                layer = new com.alvozo.doc2d.layer.Layer(layerId);
                layer.setType(2);
                setLayerProperties(layer, layerId, NativeBridge.getLayerProperties(docId, nativeId));
                layer.getContents().addRaster(rasterLayer);
                layerCache.put(layerId, layer);
                if (startDocRender != null)
                    layer.setStartDocRender(startDocRender);
                progress.release();
                return layer;
            } else
                throw new Exception("Unknown layer type");
        } finally {
            progress.release();
        }
    }

    /**
     * The resolution reductions a tiled raster of the given type keeps, with tiles of the given size.
     */
    static int[] keptReductions(int type, RasterInfo rasterInfo, int tileWidth, int tileHeight) {
        // RGB rasters use their own list of reductions.
        int[] resolutionReductions = Doc2DProducer.RESOLUTION_REDUCTIONS;
        if (type == 0)
            resolutionReductions = Doc2DProducer.RGB_RESOLUTION_REDUCTIONS;
        // keep reductions up to the first one at which the raster fits in 2x2 tiles
        int i = 0;
        // Counts tiles per side at each reduction, rounding up. For a 10000x8000 raster with 2048
        // tiles, a reduction of 1 needs 5x4 tiles, 2 needs 3x2 and 4 needs 2x1. With a list
        // starting 1, 2, 4, the first three entries are kept; if no reduction fits, the whole list
        // is kept.
        for (; i < resolutionReductions.length; i ++) {
            int wTiles = ((rasterInfo.width - 1) / (tileWidth * resolutionReductions[i])) + 1;
            int hTiles = ((rasterInfo.length - 1) / (tileHeight * resolutionReductions[i])) + 1;
            int maxTileDim = wTiles > hTiles? wTiles: hTiles;
            if (maxTileDim <= 2) {
                // Incrementing before break makes the reduction that first fits the last one kept.
                i ++;
                break;
            }
        }
        int[] reductions = new int[i];
        System.arraycopy(resolutionReductions, 0, reductions, 0, i);
        return reductions;
    }

    /**
     * The bounds of a raster in 1/1200 inch, turned by the raster's rotation.
     */
    static Rectangle2D rasterBounds(RasterInfo rasterInfo) {
        // A resolution of zero is taken to be 200 pixels per inch.
        double[] res = {rasterInfo.hRes, rasterInfo.vRes};
        if (res[0] == 0.0)
            res[0] = 200.0;
        if (res[1] == 0.0)
            res[1] = 200.0;
        // Pixels times 1200 divided by pixels per inch gives the size in 1/1200 inch; for example,
        // 1700 pixels at 200 gives 10200.
        Rectangle2D targetRect =
            new Rectangle2D.Double(
                0,
                0,
                (rasterInfo.width * 1200) / res[0],
                (rasterInfo.length * 1200) / res[1]);
        if (rasterInfo.rotation != 0) {
            AffineTransform trans = new AffineTransform();
            // Rotates about the centre and takes the bounding box, so 90 degrees turns 10200x13200
            // into 13200x10200; setFrame then moves the box back to the origin.
            trans.rotate(
                Math.toRadians(rasterInfo.rotation),
                targetRect.getWidth() / 2,
                targetRect.getHeight() / 2);
            targetRect = trans.createTransformedShape(targetRect).getBounds2D();
            targetRect.setFrame(0,0,targetRect.getWidth(),targetRect.getHeight());
        }
        return targetRect;
    }

    /**
     * Sets a layer's properties from the renderer's layer properties.
     */
    static void setLayerProperties(com.alvozo.doc2d.layer.Layer layer, String layerId, Properties cacheProperties) {
        if (cacheProperties != null) {
            // propertyNames also lists keys from the Properties defaults.
            Enumeration keys = cacheProperties.propertyNames();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = cacheProperties.getProperty(key);
                // Only the exact strings true and false become Booleans; every other value is
                // stored as a string, keyed by layer ID and property name.
                if (value.equals(new String("true")))        
                    layer.setProperty(new PropertyKey(layerId, key), new Boolean(true));
                else if (value.equals(new String("false")))        
                    layer.setProperty(new PropertyKey(layerId, key), new Boolean(false));
                else 
                    layer.setProperty(new PropertyKey(layerId, key), value);
            }
        }
    }

    /**
     * Looks only in the cache and never loads, so a layer that was never loaded or has left the
     * cache gives null.
     */
    public Rectangle getCachedLayerBounds(String layerName) throws Exception, java.rmi.RemoteException {
        com.alvozo.doc2d.layer.Layer layer =
            (com.alvozo.doc2d.layer.Layer)layerCache.get(layerName);
        if (layer != null)
            return layer.getBounds();
        else
            return null;
    }
    /**
     * The current load of the shared layer-worker mutex, covering every producer.
     */
    public static int getLayerLoad() {
       return layerWorkerMutex.getLoad();
    }
    /**
     * Old value false and new value true make sure the events are actually sent. Tile caches get
     * stopLoadingTile unless CancelUnusedTileRequest is false, and vector layers always get
     * stopLoadingVector.
     */
    public void stopLoad() {
        if (config.getBoolean("CancelUnusedTileRequest", true)) {
            propertyChangeSupport.firePropertyChange("stopLoadingTile", false, true);
        }
        propertyChangeSupport.firePropertyChange("stopLoadingVector", false, true);
    }
    /**
     * Works only after a tiled raster layer has set clientTiles, and only on the latest one.
     */
    public void loadAllTiles() {
        clientTiles.loadAll();
    }
    /**
     * Unloads the native document only while docId is positive, so a producer whose vector read
     * failed, or that never loaded a document, leaves it alone.
     */
    public 	void finalize() {
        if (docId > 0)
            NativeBridge.unloadDocument(docId);
        try {
            super.finalize();
        } catch (Throwable e) {};
    }
	public DocumentHandler getDocumentHandler() {
		return this.documentHandler;
	}
	public void setDocumentHandler(DocumentHandler documentHandler) {
		this.documentHandler = documentHandler;
	}
    /**
     * Called by RMI once no remote client holds this object. It empties the layer cache, asks the
     * handler to close the document and logs any failure, then drops listeners and the property
     * support.
     */
    public void unreferenced() {
        if (this.layerCache != null) {
            this.layerCache.clear();
        }
		if (documentHandler != null) {
			try {
				documentHandler.closeDocument();
			} catch (Exception e) {
				Status.log(3, "Got exception closing doc with DocumentHandler.  Exception is" + e);
			}
		}
        this.layerCache = null;
        // Removes each recorded listener from the property support before the support itself is
        // set to null.
        Iterator listenerIterator = listeners.iterator();
        while (listenerIterator.hasNext()) {
            PropertyChangeListener listener = (PropertyChangeListener)listenerIterator.next();
            this.propertyChangeSupport.removePropertyChangeListener(listener);
        }
        this.listeners.clear();
        this.propertyChangeSupport = null;
    }
}
