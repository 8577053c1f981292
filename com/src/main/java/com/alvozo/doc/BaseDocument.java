package com.alvozo.doc;

import com.alvozo.document.Document2;

import java.util.Map;

/**
 * Common part of the documents the bridges create: the document properties and the render
 * start shared with the producer.
 */
public abstract class BaseDocument implements Document2 {
    protected Map properties;
    protected DocumentRenderStart renderStart;

    protected BaseDocument(Map properties) {
        this.properties = properties;
    }

    public Map getProperties() {
        return properties;
    }

    public void setRenderStart(DocumentRenderStart renderStart) {
        this.renderStart = renderStart;
    }
}
