package com.alvozo.doc2d.layer;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * The fonts a layer draws its text with: glyphs come from a font server and are kept where the
 * layer is drawn.
 */
public class FontRegistry implements Serializable {
    RemoteFontServer server;
    transient GlyphCache glyphs;

    public FontRegistry(RemoteFontServer server) {
        this.server = server;
    }

    public synchronized Glyph[] getGlyphs(String fontName, short pointSize, short[] codes) throws RemoteException, FontLoadException {
        if (glyphs == null)
            glyphs = new GlyphCache(new GlyphSource() {
                public Glyph[] fetchGlyphs(String name, short size, short[] missing) throws RemoteException, FontLoadException {
                    return server.getGlyphs(name, size, missing);
                }
            });
        return glyphs.getGlyphs(fontName, pointSize, codes);
    }
}
