package com.alvozo.serverapi;

import java.io.Serializable;

/**
 * One record of a document cache index file: the combined file name of the
 * cached documents, the length and modification time of the first original
 * file when it was cached, the cache id and the cache directory.
 */
public class CacheDocumentIndex implements Serializable {

    String fileName;

    long length;

    long lastModified;

    String docCacheID;

    String docCacheDir;

    public CacheDocumentIndex(DocumentFile file, String fileName, String docCacheID, String docCacheDir) {
        this.fileName = fileName;
        this.length = file.getSize();
        this.lastModified = file.getTimeStamp();
        this.docCacheID = docCacheID;
        this.docCacheDir = docCacheDir;
    }

    public String getFileName() {
        return fileName;
    }

    public long length() {
        return length;
    }

    public long lastModified() {
        return lastModified;
    }

    public String getDocCacheID() {
        return docCacheID;
    }

    public String getDocCacheDir() {
        return docCacheDir;
    }
}
