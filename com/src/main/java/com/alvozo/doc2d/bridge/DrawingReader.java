package com.alvozo.doc2d.bridge;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads DS2, the project's vector layer data, as the renderer hands it over for a vector layer.
 * <p>
 * Layout (all numbers big-endian; a point is two signed 32-bit integers x, y in 1/1200 inch,
 * x to the right and y down from the top left of the page; a colour is three bytes R, G, B):
 * <pre>
 * u16 version                         (75 now; below 75 the picture record has reserved bytes)
 * records, each a u16 record type and its body, up to the end of the data or record type 0:
 *   2201 polyline    colour, u32 point count, the points
 *   2300 picture     [version &lt; 75: 16 reserved bytes]
 *                    point, point         two opposite corners of the picture; x of the
 *                                         first above x of the second mirrors it, y likewise
 *                    f64 angle            rotation in degrees, counter-clockwise
 *                    [version &lt; 75: 1 reserved byte]
 *                    2 reserved bytes, colour (the fill colour: ink of a bitonal image)
 *                    [version &lt; 75: 4 reserved bytes]
 *                    u8 transparency      1 = the picture's background is transparent
 *                    u16 2301, u32 length, the image bytes: a legacy raster (see
 *                    LegacyRasterDecoder), a JFIF JPEG, or any image the renderer loads
 *   2400 tile grid   point, point (corners of the area), u16 columns, u16 rows
 *   2401 image tile  u32 length (1 + image bytes), u8 grid position (row * columns + column),
 *                    the image bytes (as in 2301); placed in its cell of the last tile grid
 * </pre>
 */
public class DrawingReader {
    public static final int END = 0;
    public static final int POLYLINE = 2201;
    public static final int PICTURE = 2300;
    public static final int IMAGE = 2301;
    public static final int TILE_GRID = 2400;
    public static final int IMAGE_TILE = 2401;

    DataInputStream in;
    int version;
    Color lastColor = Color.black;

    public DrawingReader(byte[] data) throws IOException {
        in = new DataInputStream(new ByteArrayInputStream(data));
        version = in.readUnsignedShort();
    }

    /**
     * The next record type, or END at the end of the data.
     */
    public int readRecordType() throws IOException {
        if (in.available() < 2)
            return END;
        return in.readUnsignedShort();
    }

    public int readLength() throws IOException {
        return in.readInt();
    }

    public Point2D readPoint() throws IOException {
        int x = in.readInt();
        int y = in.readInt();
        return new Point2D.Double(x, y);
    }

    /**
     * The angle in radians.
     */
    public double readAngle() throws IOException {
        return Math.toRadians(in.readDouble());
    }

    public Color readColor() throws IOException {
        lastColor = new Color(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
        return lastColor;
    }

    /**
     * The last colour read, with the given alpha (0 transparent, 255 opaque).
     */
    public Color makeColor(int alpha) {
        return new Color(lastColor.getRed(), lastColor.getGreen(), lastColor.getBlue(), alpha);
    }

    public int readTransparencyFlag() throws IOException {
        return in.readUnsignedByte();
    }

    public int readGridPosition() throws IOException {
        return in.readUnsignedByte();
    }

    public int readCount() throws IOException {
        return in.readUnsignedShort();
    }

    public void readBytes(byte[] data) throws IOException {
        in.readFully(data);
    }

    public void skip(int count) throws IOException {
        in.readFully(new byte[count]);
    }
}
