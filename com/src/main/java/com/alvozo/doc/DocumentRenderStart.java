package com.alvozo.doc;

import java.io.Serializable;

/**
 * Marks when the render of a document started. The bridge creates one per document and hands
 * it to the producer, which passes it on to every layer it serves.
 */
public class DocumentRenderStart implements Serializable {
    long startTime = System.currentTimeMillis();
}
