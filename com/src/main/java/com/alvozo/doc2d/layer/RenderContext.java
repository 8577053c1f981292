package com.alvozo.doc2d.layer;

import java.util.Properties;

/**
 * What a layer is drawn for: the layer, the properties of its page, and whether the drawing
 * may show a layer still loading as far as it has come (false: load it all first).
 */
public class RenderContext {
    Layer layer;
    Properties pageProperties;
    boolean incremental;

    public RenderContext(Layer layer, Properties pageProperties, boolean incremental) {
        this.layer = layer;
        this.pageProperties = pageProperties;
        this.incremental = incremental;
    }

    public boolean isIncremental() {
        return incremental;
    }
}
