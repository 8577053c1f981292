package com.alvozo.doc2d.layer;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Serves glyph outlines of the fonts a drawing names.
 */
public interface RemoteFontServer extends Remote {
    Glyph[] getGlyphs(String fontName, short pointSize, short[] glyphs) throws RemoteException, FontLoadException;
}
