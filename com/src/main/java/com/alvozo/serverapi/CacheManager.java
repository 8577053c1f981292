package com.alvozo.serverapi;

import com.alvozo.util.Status;

import java.io.File;
import java.util.TimerTask;

/**
 * Cleans the document and font caches named in DocumentHandler.properties
 * (DocumentCacheDir, FontCacheDir). The first run after the service starts
 * clears both caches completely. The nightly runs remove each cache
 * directory that has not been used for a day (getCacheObject marks a cache
 * directory as used), together with the index file named after it.
 */
public class CacheManager extends TimerTask {

    /**
     * True for the nightly runs, false for the first run which clears all.
     */
    boolean nightly;

    public CacheManager(boolean nightly) {
        this.nightly = nightly;
    }

    public void run() {
        String documentCacheDir = StandardDocumentHandler.config.getProperty("DocumentCacheDir", "Cache/Documents");
        String fontCacheDir = StandardDocumentHandler.config.getProperty("FontCacheDir", "Cache/Fonts");

        if (nightly) {
            long oldest = System.currentTimeMillis() - StandardServerAPI.DAY_IN_MILLISECONDS;
            removeUnused(new File(documentCacheDir), oldest);
            removeUnused(new File(fontCacheDir), oldest);
            Status.log(3, "Removed document and font caches unused for a day");
        } else {
            StandardDocumentHandler.DeleteFiles(new File(documentCacheDir));
            StandardDocumentHandler.DeleteFiles(new File(fontCacheDir));
            Status.log(3, "Cleared the document and font caches");
        }
    }

    /**
     * Removes, below the directory, every cache directory (one holding cache
     * objects) last used before the given time.
     */
    void removeUnused(File directory, long oldest) {
        File[] files = directory.listFiles();

        if (files == null)
            return;

        boolean holdsCacheObjects = false;

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory())
                removeUnused(files[i], oldest);
            else if (files[i].getName().endsWith(".cch"))
                holdsCacheObjects = true;
        }

        if (holdsCacheObjects && directory.lastModified() < oldest) {
            StandardDocumentHandler.DeleteFiles(directory);
            directory.delete();
            new File(directory.getPath() + ".idx").delete();
        }
    }
}
