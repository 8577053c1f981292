package com.alvozo.doc2d;

import com.alvozo.doc.BaseDocument;

import java.util.Map;

/**
 * A 2D document as the client holds it: the document properties and the (remote) producer
 * that serves its pages, layers and thumbnails.
 */
public class Doc2DDocument extends BaseDocument {
    Doc2DProducer producer;

    public Doc2DDocument(Doc2DProducer producer, Map properties) {
        super(properties);
        this.producer = producer;
    }

    public Doc2DProducer getProducer() {
        return producer;
    }
}
