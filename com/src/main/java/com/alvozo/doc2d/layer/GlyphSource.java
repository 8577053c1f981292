package com.alvozo.doc2d.layer;

import java.rmi.RemoteException;

/**
 * Where a glyph cache reads the glyphs it does not hold yet.
 */
public interface GlyphSource {
    Glyph[] fetchGlyphs(String fontName, short pointSize, short[] glyphs) throws RemoteException, FontLoadException;
}
