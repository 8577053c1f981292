package com.alvozo.doc2d.layer;

/**
 * The glyphs of a font could not be loaded.
 */
public class FontLoadException extends Exception {
    public FontLoadException(String message) {
        super(message);
    }
}
