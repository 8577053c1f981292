/*
 * Opens 2D documents through Doc2DBridge with caching off and checks what the producer builds. PNG
 * and GIF images become one-page raster documents: small images are held whole, larger ones are
 * cut into 1024-pixel tiles at several reduction levels, and bitonal images get their own layer
 * type. DS2 drawings, written by the helper methods record by record, become one vector layer that
 * survives serialisation and can be streamed to a client piece by piece. Other tests cover
 * thumbnails through the handler's thumbnail cache, the producer used over an RMI stub, and files
 * the bridge rejects with null.
 */
package com.alvozo.doc2d.bridge;

import static org.junit.Assert.*;

import com.alvozo.coreserver.DocumentTypeHolder;
import com.alvozo.data.PropertyKey;
import com.alvozo.doc2d.Doc2DDocument;
import com.alvozo.doc2d.Doc2DProducer;
import com.alvozo.doc2d.Page;
import com.alvozo.doc2d.layer.BitonalRasterLayer;
import com.alvozo.doc2d.layer.ImageRasterLayer;
import com.alvozo.doc2d.layer.ImageTileLayer;
import com.alvozo.doc2d.layer.Layer;
import com.alvozo.doc2d.layer.LayerContents;
import com.alvozo.doc2d.layer.RasterLayer;
import com.alvozo.doc2d.layer.TiledRasterLayer;
import com.alvozo.doc2d.layer.raster.RasterException;
import com.alvozo.doc2d.layer.raster.RasterTile;
import com.alvozo.doc2d.layer.raster.RasterTileId;
import com.alvozo.doc2d.layer.raster.RgbRaster;
import com.alvozo.doc2d.layer.raster.TileCache;
import com.alvozo.document.Document2;
import com.alvozo.serverapi.DocumentHandler;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.rmi.MarshalledObject;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/**
 * 2D documents opened through Doc2DBridge without caching, as a session opens them, with the
 * document handler pointed at a fresh folder.
 */
public class Doc2DProducerImplTest extends BridgeTestBase {

    /**
     * false turns CacheDocumentsAndFonts off, so documents come from the plain producer.
     */
    public Doc2DProducerImplTest() {
        super(false);
    }

    /**
     * useImageServerForThumbnails is static. The thumbnail test turns it off, and without this
     * reset the setting would carry over into later tests.
     */
    @After
    public void restoreThumbnailSetting() {
        Doc2DProducerImpl.useImageServerForThumbnails = true;
    }

    /**
     * Returns the bridge's result as it is; it is null for files the bridge does not take, so
     * producer() would throw on those.
     */
    Document2 open(String file, String context) throws Exception {
        DocumentHandler handler = handler(file);
        String[] files = { handler.getOriginalFiles()[0].getLocalFile().getPath() };
        return new Doc2DBridge().createDocument(new Properties(), new Properties(), files, new Properties[1],
            context, false, handler.useCache(), new DocumentTypeHolder(), new HashMap(), handler, null);
    }

    Doc2DProducerImpl producer(String file) throws Exception {
        return (Doc2DProducerImpl) ((Doc2DDocument) open(file, "2D")).getProducer();
    }

    File image(String name, BufferedImage img, String format) throws Exception {
        File file = new File(tmp.getRoot(), "docs/" + name);
        // ImageIO.write returns false when it has no writer for the format, so the assert stops
        // the test before a missing file can confuse it.
        assertTrue(ImageIO.write(img, format, file));
        return file;
    }

    /** Left half red, right half blue. */
    BufferedImage rgb(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, x < w / 2 ? 0xff0000 : 0x0000ff);
        return img;
    }

    /** Ink in the left quarter. */
    BufferedImage bitonal(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, x < w / 4 ? 0x000000 : 0xffffff);
        return img;
    }

    /**
     * Asserts that the layer holds one element and returns it.
     */
    Object onlyElement(Layer layer) {
        List elements = layer.getContents().getElements();
        assertEquals(1, elements.size());
        return elements.get(0);
    }

    Layer onlyLayer(Doc2DProducer producer) throws Exception {
        Page page = producer.getPage(1);
        assertEquals(1, page.getLayers().size());
        return producer.getLayer((String) page.getLayers().get(0));
    }

    int rgbAt(RasterTile tile, int x, int y) {
        // The mask drops the alpha byte so that results compare with plain 0xRRGGBB values.
        return tile.createImage(null).getRGB(x, y) & 0xffffff;
    }

    /** RGB, 8-bit indexed and 1-bit images open as one-page documents with a raster layer. */
    @Test
    public void imagesOpenAsRasterDocuments() throws Exception {
        image("rgb.png", rgb(300, 200), "png");
        BufferedImage gif = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_INDEXED);
        gif.createGraphics().drawImage(rgb(64, 48), 0, 0, null);
        image("indexed.gif", gif, "gif");
        image("bitonal.png", bitonal(80, 40), "png");

        Doc2DProducerImpl rgb = producer("rgb.png");
        assertEquals(1, rgb.getPageCount());
        Page page = rgb.getPage(1);
        assertEquals("rgb.png", page.getProperties().getProperty("PageName"));
        // Each pixel spans six page units here: 300 x 200 pixels give 1800 x 1200.
        assertEquals(new Rectangle2D.Double(0, 0, 1800, 1200), rgb.getPageBounds(1));
        assertEquals(200.0, rgb.getPageResolution(1)[0], 0.0);
        Layer layer = onlyLayer(rgb);
        assertEquals(2, layer.getType());
        assertEquals(new java.awt.Rectangle(0, 0, 1800, 1200), layer.getBounds());
        // 300 x 200 RGB pixels take 180000 bytes: held whole
        assertTrue(onlyElement(layer) instanceof ImageRasterLayer);

        Layer indexed = onlyLayer(producer("indexed.gif"));
        assertTrue(onlyElement(indexed) instanceof ImageRasterLayer);
        // The 64 x 48 GIF times six gives 384 x 288.
        assertEquals(new java.awt.Rectangle(0, 0, 384, 288), indexed.getBounds());

        Layer bits = onlyLayer(producer("bitonal.png"));
        assertTrue(onlyElement(bits) instanceof BitonalRasterLayer);
        // The 80 x 40 bitonal image has bounds 480 x 240, so scaling by 80/480 and 40/240 paints
        // one layer pixel per image pixel. The ink covers x below 20, so x = 5 is black and x = 60
        // is white.
        BufferedImage drawn = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = drawn.createGraphics();
        g.setColor(java.awt.Color.white);
        g.fillRect(0, 0, 80, 40);
        g.scale(80 / 480.0, 40 / 240.0);
        bits.paint(g, new com.alvozo.doc2d.layer.RenderContext(bits, page.getProperties(), false));
        assertEquals(0x000000, drawn.getRGB(5, 20) & 0xffffff);
        assertEquals(0xffffff, drawn.getRGB(60, 20) & 0xffffff);
    }

    /** A large image goes the tiled way; tiles come back at each reduction level. */
    @Test
    public void largeImageIsTiled() throws Exception {
        image("wide.png", rgb(2500, 300), "png");
        Doc2DProducerImpl producer = producer("wide.png");
        Object raster = onlyElement(onlyLayer(producer));
        assertTrue(raster instanceof TiledRasterLayer);
        TileCache tiles = ((TiledRasterLayer) raster).getTileCache();
        // RGB tiles are 1024 pixels; at reduction 2 the raster fits in 2 x 2 tiles, so it is the last level
        assertArrayEquals(new int[] { 1, 2 }, tiles.getTileIndices());
        RasterTile first = tiles.getTile(new RasterTileId(0, 0, 0));
        // Level 0 cuts the 2500-pixel width into columns that start at 0, 1024 and 2048.
        assertEquals(1024, first.getWidth());
        assertEquals(300, first.getHeight());
        assertEquals(0xff0000, rgbAt(first, 10, 10));
        RasterTile last = tiles.getTile(new RasterTileId(0, 2, 0));
        // The third column starts at 2048, so it is 2500 - 2048 = 452 wide and lies inside the
        // blue half (x of 1250 and up).
        assertEquals(2500 - 2048, last.getWidth());
        assertEquals(0x0000ff, rgbAt(last, 10, 10));
        RasterTile whole = tiles.getTile(new RasterTileId(1, 0, 0));
        // Level 1 halves each side, 2500 x 300 to 1250 x 150, in a single tile. The colour split
        // moves to x = 625, so x = 100 is red and x = 1200 is blue.
        assertEquals(1250, whole.getWidth());
        assertEquals(150, whole.getHeight());
        assertEquals(0xff0000, rgbAt(whole, 100, 75));
        assertEquals(0x0000ff, rgbAt(whole, 1200, 75));
        try {
            // Level 1 has no tile in column 1, so the cache throws RasterException.
            tiles.getTile(new RasterTileId(1, 1, 0));
            fail("the single-tile level has one tile");
        } catch (RasterException e) {
        }
    }

    /** An RGB raster's size in bytes is three per pixel: 100000 pixels (300000 bytes) are tiled. */
    @Test
    public void rgbBandSizeCountsThreeBytesPerPixel() throws Exception {
        // 400 x 250 is 100000 pixels; at three bytes each this is more than the 180000 bytes that
        // the 300 x 200 image held whole.
        image("square.png", rgb(400, 250), "png");
        assertTrue(onlyElement(onlyLayer(producer("square.png"))) instanceof TiledRasterLayer);
    }

    /**
     * Encodes an image as PNG bytes, for picture and tile records.
     */
    static byte[] pngBytes(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * A point is two ints, x and then y.
     */
    static void point(DataOutputStream out, int x, int y) throws IOException {
        out.writeInt(x);
        out.writeInt(y);
    }

    /**
     * A PICTURE record: two corner points, a double and two bytes of zero, three colour bytes
     * (blue), a byte of 1, and a nested IMAGE record whose int length comes before its bytes.
     */
    static void picture(DataOutputStream out, int x0, int y0, int x1, int y1, byte[] image) throws IOException {
        out.writeShort(DrawingReader.PICTURE);
        point(out, x0, y0);
        point(out, x1, y1);
        out.writeDouble(0);
        out.write(new byte[2]);
        out.write(new byte[] { 0, 0, (byte) 255 });
        out.writeByte(1);
        out.writeShort(DrawingReader.IMAGE);
        out.writeInt(image.length);
        out.write(image);
    }

    /** A drawing: two polylines, a legacy bitonal picture, a PNG picture and a PNG image tile. */
    static byte[] drawing() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(75);
        out.writeShort(DrawingReader.POLYLINE);
        out.write(new byte[] { (byte) 255, 0, 0 });
        out.writeInt(2);
        point(out, 1200, 1200);
        point(out, 6000, 1200);
        out.writeShort(DrawingReader.POLYLINE);
        out.write(new byte[] { 0, 0, 0 });
        out.writeInt(3);
        point(out, 1200, 2400);
        point(out, 2400, 3600);
        point(out, 1200, 4800);
        // These bytes go into the first picture as they stand; the test expects that picture to
        // load as a bitonal raster.
        byte[] legacy = { 'L', 'R', 1, 0, 16, 0, 2, (byte) 0xff, 0x00, 0x00, (byte) 0xff };
        picture(out, 6000, 6000, 7200, 6600, legacy);
        picture(out, 0, 8400, 2400, 9600, pngBytes(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB)));
        out.writeShort(DrawingReader.TILE_GRID);
        point(out, 0, 10800);
        point(out, 4800, 12000);
        // With the shorts 2 and 1 and the tile's leading byte 1, the test expects the tile to
        // cover 2400 to 4800, the right half of the 4800-wide grid.
        out.writeShort(2);
        out.writeShort(1);
        out.writeShort(DrawingReader.IMAGE_TILE);
        byte[] tile = pngBytes(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB));
        // The length counts the leading byte as well as the PNG bytes.
        out.writeInt(tile.length + 1);
        out.writeByte(1);
        out.write(tile);
        out.close();
        return bytes.toByteArray();
    }

    /** A DS2 drawing opens as a vector layer with its lines, pictures, tile and properties. */
    @Test
    public void ds2OpensAsVectorLayer() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "docs/drawing.ds2"));
        out.write(drawing());
        out.close();
        Doc2DProducerImpl producer = producer("drawing.ds2");
        assertEquals(1, producer.getPageCount());
        String layerId = (String) producer.getPage(1).getLayers().get(0);
        Layer layer = producer.getLayer(layerId);
        assertTrue(producer.isVector());
        assertEquals(1, layer.getType());
        List elements = layer.getContents().getElements();
        // Five elements, one for each record after the header.
        assertEquals(5, elements.size());
        assertTrue(elements.get(0) instanceof LayerContents.Line);
        assertTrue(elements.get(2) instanceof BitonalRasterLayer);
        // The legacy picture takes its bounds from its corners: 6000..7200 by 6000..6600.
        assertEquals(new Rectangle2D.Double(6000, 6000, 1200, 600), ((RasterLayer) elements.get(2)).getBounds());
        assertTrue(elements.get(3) instanceof ImageRasterLayer);
        assertEquals(new Rectangle2D.Double(2400, 10800, 2400, 1200), ((ImageTileLayer) elements.get(4)).getBounds());
        // The layer's bounds join all elements: x runs from 0 (PNG picture) to 7200 (legacy
        // picture), and y from 1200 (first polyline) to 12000 (tile grid bottom), a height of
        // 10800.
        assertEquals(new java.awt.Rectangle(0, 1200, 7200, 10800), layer.getBounds());
        assertEquals(Boolean.TRUE, layer.getProperty(new PropertyKey(layerId, "Visible")));
        assertEquals("drawing.ds2", layer.getProperty(new PropertyKey(layerId, "LayerName")));
        // A second getLayer returns the same object, not a new one.
        assertSame(layer, producer.getLayer(layerId));
        // what a client receives
        Layer sent = (Layer) new MarshalledObject(layer).get();
        assertEquals(layer.getBounds(), sent.getBounds());
        assertEquals(5, sent.getContents().getElements().size());
    }

    /** Progressive vector rendering: a client loads the layer piece by piece; a stopped load is served afresh. */
    @Test
    public void scrollableLayerLoadsInPieces() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "docs/drawing.ds2"));
        out.write(drawing());
        out.close();
        Doc2DProducerImpl producer = producer("drawing.ds2");
        String layerId = (String) producer.getPage(1).getLayers().get(0);
        // loadLayer with true gives a layer whose copy on the client starts with the base bounds
        // but no elements.
        Layer client = (Layer) new MarshalledObject(producer.loadLayer(layerId, true)).get();
        Layer base = (Layer) producer.layerCache.get(layerId);
        assertEquals(base.getBounds(), client.getBounds());
        assertEquals(0, client.getContents().getElements().size());
        java.awt.Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
        // A paint whose context has the last argument true brings one element; the next paint with
        // false brings the other four and marks the contents complete.
        client.paint(g, new com.alvozo.doc2d.layer.RenderContext(client, new Properties(), true));
        assertEquals(1, client.getContents().getElements().size());
        client.paint(g, new com.alvozo.doc2d.layer.RenderContext(client, new Properties(), false));
        assertEquals(5, client.getContents().getElements().size());
        assertTrue(client.getContents().isComplete());

        assertFalse(base.isStale());
        // stopLoad marks the loaded base layer stale. The next loadLayer returns a different
        // object, and afterwards the old base no longer reports stale.
        producer.stopLoad();
        assertTrue(base.isStale());
        Layer again = producer.loadLayer(layerId, true);
        assertNotSame(base, again);
        assertFalse(base.isStale());
    }

    /** A layer load that fails gives its worker place back. */
    @Test
    public void failedLayerLoadReleasesItsWorker() throws Exception {
        image("one.png", rgb(20, 10), "png");
        try {
            // An id that is not one of the document's layers ends in a NullPointerException. The
            // static layer-load count is back at 0 after that, so the failed load did not keep its
            // worker place.
            producer("one.png").getLayer("LF.none");
            fail("not a layer of this document");
        } catch (NullPointerException expected) {
        }
        assertEquals(0, Doc2DProducerImpl.getLayerLoad());
    }

    @Test(expected = IOException.class)
    public void unknownDs2RecordIsRefused() throws Exception {
        // A header short of 75 followed by record code 0x1234, which the loader is expected to
        // reject with IOException.
        new LayerLoader(new byte[] { 0, 75, 0x12, 0x34 }, null, 1).load("LF.x");
    }

    /** Thumbnails from the renderer and painted; the handler's thumbnail cache first. */
    @Test
    public void thumbnailsBothWaysThroughTheHandlerCache() throws Exception {
        image("thumb.png", rgb(400, 400), "png");
        Doc2DProducerImpl producer = producer("thumb.png");
        // A 400 x 400 page gives a thumbnail 100 wide. Pixel (25,50) lies in the red left half,
        // and exactly one thumbnail file is saved under Cache/Thumbnails.
        RgbRaster thumb = producer.getPageThumbnail(1, 0);
        assertEquals(100, thumb.getWidth());
        assertTrue(((thumb.createImage(null).getRGB(25, 50) >> 16) & 0xff) > 240);
        File[] saved = listFiles(new File(tmp.getRoot(), "Cache/Thumbnails"));
        assertEquals(1, saved.length);

        // the cached thumbnail is served before the renderer is asked
        BufferedImage green = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D gg = green.createGraphics();
        gg.setColor(java.awt.Color.green);
        gg.fillRect(0, 0, 100, 100);
        // The saved file is replaced by a green JPEG. Getting green back shows that the cache is
        // read before the renderer is asked; the loose thresholds allow for JPEG loss.
        ImageIO.write(green, "jpeg", saved[0]);
        int cached = producer.getPageThumbnail(1, 0).createImage(null).getRGB(25, 50);
        assertTrue(((cached >> 8) & 0xff) > 200 && ((cached >> 16) & 0xff) < 60);

        // With the flag off, the thumbnail is painted from the layer. The ink quarter makes x = 10
        // dark in blue, x = 80 stays white, and a second thumbnail file is saved.
        Doc2DProducerImpl.useImageServerForThumbnails = false;
        image("painted.png", bitonal(400, 400), "png");
        RgbRaster painted = producer("painted.png").getPageThumbnail(1, 0);
        BufferedImage img = painted.createImage(null);
        assertTrue((img.getRGB(10, 50) & 0xff) < 100);
        assertTrue((img.getRGB(80, 50) & 0xff) > 200);
        assertEquals(2, listFiles(new File(tmp.getRoot(), "Cache/Thumbnails")).length);

        // a tiled raster paints from its tiles at a reduced level
        image("tiled.png", rgb(2500, 300), "png");
        Doc2DProducerImpl tiled = producer("tiled.png");
        img = tiled.getPageThumbnail(1, 0).createImage(null);
        // The page is far wider than it is tall, so row 50 crosses the picture (red near the left,
        // blue near the right) while row 20 stays white.
        assertTrue(((img.getRGB(20, 50) >> 16) & 0xff) > 200 && (img.getRGB(20, 50) & 0xff) < 60);
        assertTrue(((img.getRGB(80, 50) >> 16) & 0xff) < 60 && (img.getRGB(80, 50) & 0xff) > 200);
        assertEquals(0xffffff, img.getRGB(50, 20) & 0xffffff);
    }

    /**
     * Collects every file under dir, at any depth.
     */
    static File[] listFiles(File dir) {
        List found = new java.util.ArrayList();
        collect(dir, found);
        return (File[]) found.toArray(new File[0]);
    }

    static void collect(File dir, List found) {
        File[] files = dir.listFiles();
        // The null check covers a folder that does not exist, since listFiles then gives null.
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].isDirectory())
                collect(files[i], found);
            else
                found.add(files[i]);
    }

    /** A client holding the document calls the producer through its RMI stub. */
    @Test
    public void clientUsesProducerOverRmi() throws Exception {
        image("remote.png", rgb(2500, 300), "png");
        Doc2DDocument server = (Doc2DDocument) open("remote.png", "2D");
        Doc2DProducerImpl impl = (Doc2DProducerImpl) server.getProducer();
        // Reading back the marshalled document gives the client copy. Its producer is a dynamic
        // proxy, so the following calls go through the RMI stub.
        Doc2DDocument client = (Doc2DDocument) new MarshalledObject(server).get();
        Doc2DProducer stub = client.getProducer();
        assertTrue(Proxy.isProxyClass(stub.getClass()));
        assertEquals("Standard", client.getProperties().get("DocumentType"));

        Page page = stub.getPage(1);
        assertEquals("remote.png", page.getProperties().getProperty("PageName"));
        // 2500 x 300 pixels at six units each give 15000 x 1800.
        assertEquals(new Rectangle2D.Double(0, 0, 15000, 1800), stub.getPageBounds(1));
        assertEquals(100, stub.getPageThumbnail(1, 0).getWidth());
        TiledRasterLayer raster = (TiledRasterLayer) onlyElement(stub.getLayer((String) page.getLayers().get(0)));
        assertEquals(0x0000ff, rgbAt(raster.getTileCache().getTile(new RasterTileId(0, 2, 0)), 5, 5));

        // stopLoad on the stub stops the server's clientTiles. loadAllTiles starts them again, and
        // the test polls up to 200 times at 25 ms (about 5 s) for tile (0,1,0) to arrive in the
        // cache.
        stub.stopLoad();
        assertTrue(impl.clientTiles.isStopped());
        stub.loadAllTiles();
        assertFalse(impl.clientTiles.isStopped());
        for (int i = 0; i < 200 && impl.clientTiles.getCachedTile(new RasterTileId(0, 1, 0)) == null; i++)
            Thread.sleep(25);
        assertNotNull(impl.clientTiles.getCachedTile(new RasterTileId(0, 1, 0)));

        // the handler resolves the variable itself (not the page name in its place)
        assertTrue(stub.resolveVariable("remote.png", "Date").matches("\\d{4}\\.\\d{2}\\.\\d{2}"));
    }

    /** Files the 2D bridge does not take give null. */
    @Test
    public void bridgeRefusesModelsAndUnknownFiles() throws Exception {
        // An ASCII STL model and a plain text file; the bridge must return null for the model in
        // both the 2D and 3D+ contexts and for the text file.
        FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "docs/cube.stl"));
        out.write("solid cube\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 1 0 0\nvertex 0 1 0\nendloop\nendfacet\nendsolid cube\n".getBytes("US-ASCII"));
        out.close();
        out = new FileOutputStream(new File(tmp.getRoot(), "docs/notes.txt"));
        out.write("not a drawing".getBytes("US-ASCII"));
        out.close();
        assertNull(open("cube.stl", "2D"));
        assertNull(open("cube.stl", "3D+"));
        assertNull(open("notes.txt", "2D"));
    }
}
