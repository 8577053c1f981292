/*
 * Caches glyphs per font name, point size and character code, and fills a request by taking held
 * glyphs from the map and asking the source, in a single call, for the rest. Fetched glyphs are
 * stored before the result is completed, so later requests find them. The method is synchronized,
 * so the lock is held across the source call.
 */
package com.alvozo.doc2d.layer;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the glyphs read from a source by font, size and character; only the characters not
 * held yet are asked of the source, in one call.
 */
public class GlyphCache {
    GlyphSource source;
    Map glyphs = new HashMap();

    public GlyphCache(GlyphSource source) {
        this.source = source;
    }

    public synchronized Glyph[] getGlyphs(String fontName, short pointSize, short[] codes) throws RemoteException, FontLoadException {
        Glyph[] result = new Glyph[codes.length];
        int missing = 0;
        for (int i = 0; i < codes.length; i++) {
            result[i] = (Glyph) glyphs.get(key(fontName, pointSize, codes[i]));
            if (result[i] == null)
                missing++;
        }
        if (missing == 0)
            return result;
        short[] toFetch = new short[missing];
        for (int i = 0, j = 0; i < codes.length; i++)
            if (result[i] == null)
                toFetch[j++] = codes[i];
        // The fetched array is read by the same index as toFetch; a code listed twice in one
        // request is fetched twice.
        Glyph[] fetched = source.fetchGlyphs(fontName, pointSize, toFetch);
        for (int j = 0; j < toFetch.length; j++)
            glyphs.put(key(fontName, pointSize, toFetch[j]), fetched[j]);
        // Gaps are filled from the map, because indices in result and fetched differ.
        for (int i = 0; i < codes.length; i++)
            if (result[i] == null)
                result[i] = (Glyph) glyphs.get(key(fontName, pointSize, codes[i]));
        return result;
    }

    /**
     * For example font "Serif", size 12 and code 65 give the key "Serif/12/65".
     */
    static String key(String fontName, short pointSize, short code) {
        return fontName + "/" + pointSize + "/" + code;
    }
}
