/*
 * Serves glyph outlines over RMI, converting glyphs from the native bridge into path-based Glyph
 * objects. Remote calls to getGlyphs go to a GlyphCache whose GlyphSource callback is loadGlyphs,
 * so native loading runs through that cache's callback.
 */
package com.alvozo.doc2d.bridge;

import com.alvozo.doc.bridge.GlyphData;
import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc2d.layer.RemoteFontServer;
import com.alvozo.util.GeneralPathDouble;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class NativeFontServer
    extends UnicastRemoteObject
    implements RemoteFontServer {

    com.alvozo.doc2d.layer.GlyphCache glyphLoader;

    /**
     * Extending UnicastRemoteObject exports the object when it is constructed, which is why this
     * constructor can throw RemoteException.
     */
    public NativeFontServer() throws RemoteException{
	glyphLoader = new com.alvozo.doc2d.layer.GlyphCache(
	                                                      new com.alvozo.doc2d.layer.GlyphSource() {
        public com.alvozo.doc2d.layer.Glyph[] fetchGlyphs(String
                                                                 fontName,
                                                                 short pointSize,
                                                                 short[] glyphs) throws RemoteException, com.alvozo.doc2d.layer.FontLoadException {
            return loadGlyphs(fontName,
                                   pointSize, glyphs);
        }
    }

	);
   }

   public com.alvozo.doc2d.layer.Glyph[] getGlyphs(String fontName, short pointSize,
                                                            short[] glyphs)
    	throws RemoteException, com.alvozo.doc2d.layer.FontLoadException {

    return glyphLoader.getGlyphs(fontName, pointSize, glyphs);
   }

    com.alvozo.doc2d.layer.Glyph[] loadGlyphs(String fontName, short pointSize,
                                                            short[] glyphs)
    	throws RemoteException, com.alvozo.doc2d.layer.FontLoadException {

	// A null result from the native call means the font could not be loaded, and it becomes a
	// FontLoadException.
	GlyphData[] nativeGlyphs = NativeBridge.getGlyphs(fontName, pointSize, glyphs);

	if (nativeGlyphs == null) {
		throw new com.alvozo.doc2d.layer.FontLoadException("Error loading font " + fontName);
	}

	com.alvozo.doc2d.layer.Glyph[] layerGlyphs = new com.alvozo.doc2d.layer.Glyph[nativeGlyphs.length];
	for (int i=0; i<layerGlyphs.length; i++) {
		// Counts all points across the glyph's sub-paths to size the path up front; for sub-paths
		// of 4 and 3 points, the path is created with room for 7.
		int points = 0;
		double[][][] subPaths = nativeGlyphs[i].paths;

		for (int j=0; j<subPaths.length; j++) {
			points += subPaths[j].length;
		}

        GeneralPathDouble path = new GeneralPathDouble(1, points);
		// Each sub-path is an array of x,y pairs: its first point starts a new sub-path and the
		// rest are joined by straight lines, so every sub-path needs at least one point.
		for (int j=0; j<subPaths.length; j++) {
			path.moveTo(subPaths[j][0][0], subPaths[j][0][1]);

			for (int k=1; k<subPaths[j].length; k++) {
				path.lineTo(subPaths[j][k][0], subPaths[j][k][1]);
			}
		}

		layerGlyphs[i] = new com.alvozo.doc2d.layer.Glyph(path, nativeGlyphs[i].advance);
	}

	return layerGlyphs;
   }
}
