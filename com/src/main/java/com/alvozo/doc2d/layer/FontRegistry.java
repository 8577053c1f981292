package com.alvozo.doc2d.layer;

import java.io.Serializable;

/**
 * The font server a layer's fonts come from.
 */
public class FontRegistry implements Serializable {
    RemoteFontServer server;

    public FontRegistry(RemoteFontServer server) {
        this.server = server;
    }
}
