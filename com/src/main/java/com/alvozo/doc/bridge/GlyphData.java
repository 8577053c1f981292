package com.alvozo.doc.bridge;

/**
 * Class <code>GlyphData</code> contains all data elements
 * required to represent one character within a font as
 * an outline.
 */
public class GlyphData {
    /**
     * Outline coordinates, grouped by path.<br>
     * paths[pathNo][pointNo][0] = coordinate[x]<br>
     * paths[pathNo][pointNo][1] = coordinate[y]
     */
    public double[][][] paths;
    /**
     * Character width measured in text space.
     */
    public double advance;

    /**
     * Construct GlyphData from raw data supplied.
     *
     * @param coords Flat array of coordinate pairs (x, y) for all paths.
     * @param counts Array containing number of coordinate pairs for
     *               each path.
     * @param adv    Font character width in text space units.
     */
    public GlyphData(double[] coords, int[] counts, double adv) {
        // coord walks the flat coords array, and each vertex consumes two entries (x, then y).
        // Counts {3, 2} therefore read coords[0..9]. If coords holds fewer than twice the sum of
        // counts, an ArrayIndexOutOfBoundsException is thrown. An empty counts array gives zero
        // paths.
        this.advance = adv;
        int coord = 0;
        paths = new double[counts.length][][];
        for (int pathNo = 0; pathNo < counts.length; ++pathNo) {
            paths[pathNo] = new double[counts[pathNo]][2];
            for (int vertex = 0; vertex < counts[pathNo]; ++vertex) {
                paths[pathNo][vertex][0] = coords[coord++];
                paths[pathNo][vertex][1] = coords[coord++];
            }
        }
    }

    /**
     * Construct GlyphData with specific data.
     *
     * @param paths   Array of paths comprising coordinate pairs.
     * @param advance Font character width in text space units.
     */
    public GlyphData(double[][][] paths, double advance) {
        // The array is stored as given. Later changes the caller makes to it show through this
        // object.
        this.paths = paths;
        this.advance = advance;
    }
}
