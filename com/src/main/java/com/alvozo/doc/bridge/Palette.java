package com.alvozo.doc.bridge;

/**
 * Class <code>Palette</code> holds the colour table of a raster, one entry per index in each
 * of the three arrays. For a bitonal raster entry 0 is the colour of the set pixels.
 *
 * @see NativeBridge#getPalette
 */
public class Palette {
    public byte[] red;
    public byte[] green;
    public byte[] blue;

    public Palette(byte[] red, byte[] green, byte[] blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
