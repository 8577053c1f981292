package com.alvozo.doc.bridge;

import static org.junit.Assert.*;

import com.alvozo.doc2d.Loaded2DDocInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The renderer (the vcbridge stand-in library) reached through NativeBridge and its worker
 * thread, as the document code reaches it.
 */
public class NativeBridgeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() {
        assertTrue(NativeBridge.startup(new Properties()));
    }

    long rasterOfOnlyPage(File image) {
        Loaded2DDocInfo info = NativeBridge.loadDocument(new Properties(), new String[] {image.getPath()}, new Properties[1], null);
        assertEquals(1, info.getPageCount());
        long[] layers = NativeBridge.getLayers(info.getDocId(), 1);
        assertEquals(1, layers.length);
        assertEquals(1, NativeBridge.getLayerType(info.getDocId(), layers[0]));
        return NativeBridge.getLayerAsRaster(info.getDocId(), layers[0]);
    }

    @Test
    public void formatsAndRgbRasterAtReduction() throws Exception {
        BufferedImage img = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 6; x++)
                img.setRGB(x, y, x < 3 ? 0xff0000 : 0x0000ff);
        File png = tmp.newFile("rgb.png");
        ImageIO.write(img, "png", png);
        File text = tmp.newFile("notes.txt");
        FileOutputStream out = new FileOutputStream(text);
        out.write("not a drawing".getBytes("US-ASCII"));
        out.close();

        assertEquals(1, NativeBridge.getFileFormat(png.getPath()));
        assertEquals(-1, NativeBridge.getFileFormat(text.getPath()));

        long raster = rasterOfOnlyPage(png);
        RasterInfo info = NativeBridge.getRasterInfo(raster);
        assertEquals(6, info.width);
        assertEquals(4, info.length);
        assertEquals(0, info.rasterType);
        // at reduction 2 the image is 3 x 2; its middle column averages one red and one blue column
        byte[] rgb = NativeBridge.getRasterRegion(raster, 2, 0, 0, 3, 2, 0, false);
        assertEquals(3 * 2 * 3, rgb.length);
        assertArrayEquals(new byte[] {(byte) 255, 0, 0, 127, 0, 127, 0, 0, (byte) 255}, java.util.Arrays.copyOf(rgb, 9));
        NativeBridge.unloadRaster(raster);
    }

    @Test
    public void bitonalRegionIsPackedInkBitsAndReductionKeepsThinLines() throws Exception {
        BufferedImage img = new BufferedImage(10, 4, BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 4; y++)
                img.setRGB(x, y, 0xffffff);
        img.setRGB(9, 1, 0);                       // one black pixel in the last column
        File png = tmp.newFile("bw.png");
        ImageIO.write(img, "png", png);

        long raster = rasterOfOnlyPage(png);
        assertEquals(1, NativeBridge.getRasterInfo(raster).rasterType);
        Palette palette = NativeBridge.getPalette(raster);
        assertEquals(0, palette.red[0]);           // entry 0: the ink colour
        byte[] bits = NativeBridge.getRasterRegion(raster, 1, 0, 0, 10, 4, 2, false);
        assertArrayEquals(new byte[] {0, 0, 0, 0x40, 0, 0, 0, 0}, bits);
        byte[] reduced = NativeBridge.getRasterRegion(raster, 4, 0, 0, 3, 1, 2, false);
        assertArrayEquals(new byte[] {0x20}, reduced);
    }

    @Test
    public void rendererErrorReachesTheCallerAndTheWorkerGoesOn() throws Exception {
        File png = tmp.newFile("one.png");
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        Loaded2DDocInfo doc = NativeBridge.loadDocument(new Properties(), new String[] {png.getPath()}, new Properties[1], null);
        try {
            NativeBridge.getPageProperties(doc.getDocId(), 2);
            fail("page 2 of a one-page document");
        } catch (IllegalArgumentException expected) {
        }
        try {
            NativeBridge.loadDocument(new Properties(), new String[] {new File(tmp.getRoot(), "gone.png").getPath()}, new Properties[1], null);
            fail("missing file");
        } catch (RuntimeException expected) {
        }
        assertEquals("one.png", NativeBridge.getPageProperties(doc.getDocId(), 1).getProperty("PageName"));
        NativeBridge.unloadDocument(doc.getDocId());
    }
}
