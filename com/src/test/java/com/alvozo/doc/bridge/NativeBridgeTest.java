package com.alvozo.doc.bridge;

import static org.junit.Assert.*;

import com.alvozo.doc2d.Loaded2DDocInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NativeBridge and its worker thread, as the document code reaches the renderer: a renderer
 * error reaches the caller and the worker keeps serving calls.
 */
public class NativeBridgeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() {
        assertTrue(NativeBridge.startup(new Properties()));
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

    /** A native the renderer lacks fails with a link error; the caller gets it and the worker goes on. */
    @Test(timeout = 10000)
    public void linkErrorReachesTheCallerAndTheWorkerGoesOn() {
        try {
            NativeBridge.getImageLibVer();
            fail("the renderer has no image library version");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof UnsatisfiedLinkError);
        }
        assertEquals(-1, NativeBridge.getFileFormat(new File(tmp.getRoot(), "gone.png").getPath()));
    }
}
