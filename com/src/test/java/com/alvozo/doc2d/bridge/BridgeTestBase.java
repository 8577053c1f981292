/*
 * Gives tests that open documents through the bridges a renderer and a document handler that
 * points into the test's own temporary folder. The renderer is started once per class. Before each
 * test, the static config Properties of StandardDocumentHandler is read by reflection and
 * rewritten in place, and after the test it is put back. Handlers that a test creates between
 * those two steps therefore see the folder paths and the caching choice that the subclass passed
 * to the constructor.
 */
package com.alvozo.doc2d.bridge;

import static org.junit.Assert.assertTrue;

import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.serverapi.DocumentHandler;
import com.alvozo.serverapi.StandardServerAPI;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Documents opened through the bridges as a session opens them: the renderer started and the
 * document handler's settings pointed at a fresh folder (originals in docs/, caches under Cache/).
 */
public abstract class BridgeTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final boolean cacheDocuments;
    private Properties config;
    private Properties savedConfig;

    /** @param cacheDocuments the handler's CacheDocumentsAndFonts */
    protected BridgeTestBase(boolean cacheDocuments) {
        this.cacheDocuments = cacheDocuments;
    }

    @BeforeClass
    public static void startRenderer() {
        assertTrue(NativeBridge.startup(new Properties()));
    }

    @Before
    public void pointHandlerAtFolder() throws Exception {
        Field field = Class.forName("com.alvozo.serverapi.StandardDocumentHandler").getDeclaredField("config");
        field.setAccessible(true);
        config = (Properties) field.get(null);
        // The clone is what restoreConfig copies back, so every key comes back as it was before
        // the test.
        savedConfig = (Properties) config.clone();
        config.setProperty("OriginalFilePath", new File(tmp.getRoot(), "docs").getPath());
        config.setProperty("DocumentCacheDir", new File(tmp.getRoot(), "Cache/Documents").getPath());
        config.setProperty("ThumbnailCacheDir", new File(tmp.getRoot(), "Cache/Thumbnails").getPath());
        config.setProperty("CacheThumbnails", "true");
        config.setProperty("CacheDocumentsAndFonts", String.valueOf(cacheDocuments));
        // Tests write their originals into docs/ and pass only the bare file name to handler().
        new File(tmp.getRoot(), "docs").mkdirs();
    }

    @After
    public void restoreConfig() {
        // Clearing before putAll also drops any key a test added, and the shared object stays the
        // same, so the static field still refers to it.
        config.clear();
        config.putAll(savedConfig);
    }

    /**
     * The only property the new handler gets is OriginalFiles, set to the given name.
     */
    protected DocumentHandler handler(String file) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("OriginalFiles", file);
        return new StandardServerAPI().createDocumentHandler(properties, null);
    }
}
