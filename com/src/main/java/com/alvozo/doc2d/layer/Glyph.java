package com.alvozo.doc2d.layer;

import com.alvozo.util.GeneralPathDouble;

import java.awt.geom.Path2D;
import java.io.Serializable;

/**
 * The outline of one character and its advance, in the units of the font size asked for.
 * The outline is kept as a plain Path2D.Double, which goes over the wire.
 */
public class Glyph implements Serializable {
    Path2D.Double path;
    double advance;

    public Glyph(GeneralPathDouble path, double advance) {
        this.path = new Path2D.Double(path);
        this.advance = advance;
    }

    public Path2D.Double getPath() {
        return path;
    }

    public double getAdvance() {
        return advance;
    }
}
