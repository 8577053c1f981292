/*
 * Points the document handler's static settings at a fresh temporary folder for each test. Before
 * a test, the current config, the forcePath flag and the forced property list are copied. The
 * config is then replaced with paths under the new folder, caching is turned on, forcePath is set
 * and the forced list is emptied. After the test, the copies are put back and the folder is
 * deleted. These settings are static, so without the restore one test's values would reach the
 * next. Helpers build paths, write and read files, and create handlers from an OriginalFiles value
 * plus key/value pairs.
 */
package com.alvozo.serverapi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;

/**
 * Points the handler's settings (read once from DocumentHandler.properties) at a fresh folder.
 */
public abstract class HandlerTestBase {

    /**
     * The temporary folder for the current test; every configured path lies under it.
     */
    File root;

    /**
     * Copy of the config as it was before the test, put back afterwards.
     */
    Properties shipped;

    boolean shippedForcePath;

    java.util.Vector shippedForced;

    @Before
    public void configure() throws IOException {
        root = Files.createTempDirectory("dh").toFile();
        Properties config = StandardDocumentHandler.config;
        // Copied before clear, because clear changes the shared object that the restore reads
        // from.
        shipped = (Properties) config.clone();
        shippedForcePath = StandardDocumentHandler.forcePath;
        shippedForced = (java.util.Vector) StandardDocumentHandler.forcedProperties.clone();
        config.clear();
        config.setProperty("OriginalFilePath", path("docs"));
        config.setProperty("MarkupFilePath", path("markups"));
        config.setProperty("NewMarkupSaveDir", path("saved"));
        config.setProperty("XRefPath", path("xrefs"));
        config.setProperty("SymbolFilePath", path("symbols"));
        config.setProperty("ThumbnailCacheDir", path("Cache/Thumbnails"));
        config.setProperty("DocumentCacheDir", path("Cache/Documents"));
        config.setProperty("FontCacheDir", path("Cache/Fonts"));
        config.setProperty("CacheThumbnails", "true");
        config.setProperty("CacheDocumentsAndFonts", "true");
        StandardDocumentHandler.forcePath = true;
        StandardDocumentHandler.forcedProperties.clear();
        // Only the save folder is made here; the other folders appear when a test writes a file
        // into them.
        new File(root, "saved").mkdirs();
    }

    @After
    public void removeFolder() {
        StandardDocumentHandler.config.clear();
        StandardDocumentHandler.config.putAll(shipped);
        StandardDocumentHandler.forcePath = shippedForcePath;
        StandardDocumentHandler.forcedProperties.clear();
        StandardDocumentHandler.forcedProperties.addAll(shippedForced);
        // The folder's contents are deleted first, since root.delete only removes an empty folder.
        StandardDocumentHandler.DeleteFiles(root);
        root.delete();
    }

    String path(String name) {
        return new File(root, name).getPath();
    }

    File write(String name, String content) throws IOException {
        File file = new File(root, name);
        // Creates any missing parent folders, so a test can write to a nested path in one call.
        file.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(file);
        os.write(content.getBytes("UTF-8"));
        os.close();
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * pairs holds keys and values alternately; an odd count throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    StandardDocumentHandler handler(String originalFiles, String... pairs) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("OriginalFiles", originalFiles);
        for (int i = 0; i < pairs.length; i += 2)
            properties.setProperty(pairs[i], pairs[i + 1]);
        return new StandardDocumentHandler(properties, null, null);
    }
}
