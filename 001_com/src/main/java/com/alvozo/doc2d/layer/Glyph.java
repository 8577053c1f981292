package com.alvozo.doc2d.layer;

import com.alvozo.util.GeneralPathDouble;

import java.io.Serializable;

/**
 * The outline of one character and its advance, in the units of the font size asked for.
 */
public class Glyph implements Serializable {
    GeneralPathDouble path;
    double advance;

    public Glyph(GeneralPathDouble path, double advance) {
        this.path = path;
        this.advance = advance;
    }

    public GeneralPathDouble getPath() {
        return path;
    }

    public double getAdvance() {
        return advance;
    }
}
