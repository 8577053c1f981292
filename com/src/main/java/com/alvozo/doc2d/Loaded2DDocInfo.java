package com.alvozo.doc2d;

/**
 * Class <code>Loaded2DDocInfo</code> is what the renderer hands back when it loads a document:
 * the document handle, the number of pages and, for each file, the number of its first page.
 * Pages are numbered from 1.
 *
 * @see com.alvozo.doc.bridge.NativeBridge#loadDocument
 */
public class Loaded2DDocInfo {
    long docId;
    int pageCount;
    int[] firstPages;

    public Loaded2DDocInfo(long docId, int pageCount, int[] firstPages) {
        this.docId = docId;
        this.pageCount = pageCount;
        this.firstPages = firstPages;
    }

    public long getDocId() {
        return docId;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int[] getFirstPages() {
        return firstPages;
    }
}
