/*
 * Reads raster records from a DrawingReader stream and turns their image bytes into raster layers.
 * Both read methods try a LegacyRasterDecoder first, then a direct JPEG decode for JFIF data, and
 * finally load the bytes into the native bridge and ask Doc2DProducerImpl to build the layer.
 * readPicture handles a picture record with its placement box, rotation, colours and transparency;
 * readImageTile handles a grid tile with default placement and wraps the result in an
 * ImageTileLayer. Both read sequentially from the shared source, so each must be called with the
 * stream at the matching record.
 */
package com.alvozo.doc2d.bridge;

import com.alvozo.doc.bridge.NativeBridge;
import com.alvozo.doc2d.layer.DecodedRasterLayer;
import com.alvozo.doc2d.layer.ImageTileLayer;
import com.alvozo.doc2d.layer.RasterLayer;
import com.alvozo.doc2d.layer.TileContext;
import com.alvozo.doc2d.layer.raster.ByteRasterTile;
import com.alvozo.doc2d.layer.raster.RasterColorModel;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public class RasterReader {

    /**
     * Byte length above which a garbage collection is requested after raster data is handled.
     */
    private final int gcThreshold = 50000;

    private DrawingReader source = null;
    private Doc2DProducerImpl producer = null;
    private LegacyRasterDecoder decoder = null;

    /**
     * Leaves source, producer and decoder null; the read methods use them, so only the
     * two-argument constructor gives a reader that can read.
     */
    public RasterReader() {
    }

    public RasterReader(DrawingReader newSource, Doc2DProducerImpl newProducer) {
        source = newSource;
        producer = newProducer;
        decoder = new LegacyRasterDecoder();
    }

    public RasterLayer readPicture(short layerId) throws IOException {
        RasterLayer raster = null;

        Point2D[] box = new Point2D[2];
        Rectangle2D.Double extents = new Rectangle2D.Double();

        // Files with a version below 75 carry extra bytes here and at the two later version
        // checks, and these bytes are skipped unread.
        if (source.version < 75) {
            source.skip(16);
        }

        box[0] = source.readPoint();
        box[1] = source.readPoint();

        // setFrameFromDiagonal normalises the rectangle, so extents is the same whichever corner
        // comes first; the corner order is kept separately as flip and rotation state.
        extents.setFrameFromDiagonal(box[0], box[1]);

        boolean flipped = false;
        if (box[0].getX() > box[1].getX()) {
            flipped = true;
        }

        double rotation = -source.readAngle();
        Rectangle2D boundingBox = extents;

        // The stored angle was negated; a non-zero rotation turns extents about its minimum
        // corner, and the bounds of the turned shape become the layer's bounding box.
        if (rotation != 0.0) {
            AffineTransform at = new AffineTransform();
            at.rotate(rotation, extents.getMinX(), extents.getMinY());
            boundingBox = at.createTransformedShape(extents).getBounds2D();
        }

        // Reversing y toggles the flip and adds half a turn, so a box with both x and y reversed
        // ends up unflipped, with its rotation increased by pi.
        if (box[0].getY() > box[1].getY()) {
            flipped = !flipped;
            rotation += Math.PI;
        }

        if (source.version < 75) {
            source.skip(1);
        }

        source.skip(2);
        Color fillColor = source.readColor();

        if (source.version < 75) {
            source.skip(4);
        }

        int alpha = 255;
        // A transparency flag of 1 gives alpha 0 to the colour made by makeColor; any other value
        // keeps alpha at 255.
        if (source.readTransparencyFlag() == 1) {
            alpha = 0;
        }

        Color transColor = source.makeColor(alpha);

        // Only an image record with a positive length produces a layer; otherwise the method
        // returns null.
        if (source.readRecordType() == DrawingReader.IMAGE) { // image record

            int dataLength = source.readLength();

            if (dataLength > 0) {
                byte[] tileData = new byte[dataLength];
                source.readBytes(tileData);

                try {
                    // The legacy decoder is tried only below this size, and the JPEG path has its
                    // own smaller limit; data at or above both limits goes straight to the native
                    // loader.
                    if (tileData.length < 921600) {
                        raster = new LegacyRasterDecoder().decode(tileData, layerId, boundingBox,
                                                           rotation, flipped, fillColor);
                    }	// JFIF JPEG data can be decoded directly

                    // Any exception while decoding, including an index error during this header
                    // check on data shorter than eleven bytes, leaves raster null so that the
                    // native path is tried.
                    if ((raster == null)
                         && ((byte) 0xff == tileData[0])
                         && ((byte) 0xd8 == tileData[1])
                         &&

                            // APP0 record length 16
                            ((byte) 0xff == tileData[2]) && ((byte) 0xe0 == tileData[3])
                         && (0 == tileData[4]) && (16 == tileData[5])
                         &&

                            // 'JFIF\0' -- standard APP0 marker segment identifier

                            ((byte) 0x4a == tileData[6]) && ((byte) 0x46 == tileData[7])
                         && ((byte) 0x49 == tileData[8]) && ((byte) 0x46 == tileData[9])
                         && (0 == tileData[10]) && (tileData.length < 92160)) {
                          JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(new ByteArrayInputStream(tileData));
                        BufferedImage image = decoder.decodeAsBufferedImage();

                        image.getRaster();

                        ByteRasterTile jpegRaster = new ByteRasterTile(tileData, image.getWidth(), image.getHeight());
                        // The masks pick the high, middle and low byte of each 24-bit pixel.
                        RasterColorModel colourModel = RasterColorModel.createDirect(24, 0xff << (8 * 2), 0xff << (8 * 1), 0xff << (8 * 0), false);

                        raster = new DecodedRasterLayer(layerId, boundingBox, rotation, flipped, colourModel, jpegRaster);
                    }

                } catch (Exception e) {
                    raster = null;
                }


                if ((raster == null)) {
                    // Both the native handle and the raw bytes go to the producer, which builds
                    // the layer; if it throws, this method returns null.
                    long rasterHandle = NativeBridge.loadRaster(tileData);


                    if (dataLength > gcThreshold) {
                        System.gc();
                    }

                    try {
                        raster = producer.createRasterLayer(rasterHandle, layerId, boundingBox,
							 rotation, flipped, fillColor, transColor, tileData, dataLength, false);

                    } catch (Exception e) {
                        raster = null;
                    }
                }

                tileData = null;

                if (dataLength > gcThreshold) {
                    System.gc();
                }
            }
        }
        return raster;
    }

    /**
     * Reads one grid tile with no placement data, so decoding uses an empty bounding box, no
     * rotation, no flip and a black fill.
     */
    public ImageTileLayer readImageTile(short layerId, TileContext tileId) throws IOException {
        ImageTileLayer tileLayer = null;

        int dataLength = source.readLength();
        BufferedImage image = null;

        if (dataLength > 0) {
            int gridPosition = source.readGridPosition();
            // The buffer is one byte shorter than the length read, and it is read after the grid
            // position.
            byte[] tileData = new byte[dataLength - 1];
            source.readBytes(tileData);

            double rotation = 0.0;
            Rectangle2D.Double boundingBox = new Rectangle2D.Double();
            boolean flipped = false;
            Color fillColor = new Color(0, 0, 0);
            Color transColor = null;

            RasterLayer raster;
            try {
                raster = decoder.decode(tileData, layerId, boundingBox,
					 rotation, flipped, fillColor);

                // JFIF JPEG data can be decoded directly
                if ((raster == null)
                     && ((byte) 0xff == tileData[0])
                     && ((byte) 0xd8 == tileData[1])
                     &&

                        // APP0 record length 16
                        ((byte) 0xff == tileData[2]) && ((byte) 0xe0 == tileData[3])
                     && (0 == tileData[4]) && (16 == tileData[5])
                     &&

                        // 'JFIF\0' -- standard APP0 marker segment identifier

                        ((byte) 0x4a == tileData[6]) && ((byte) 0x46 == tileData[7])
                     && ((byte) 0x49 == tileData[8]) && ((byte) 0x46 == tileData[9])
                     && (0 == tileData[10]) && (tileData.length < 30720)) {

                    JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(new ByteArrayInputStream(tileData));
                    image = decoder.decodeAsBufferedImage();

                    image.getRaster();
                    ByteRasterTile jpegRaster = new ByteRasterTile(tileData, image.getWidth(),
							 image.getHeight());
                    RasterColorModel colourModel = RasterColorModel.createDirect(24, 0xff << (8 * 2),
							 0xff << (8 * 1), 0xff << (8 * 0), false);

                    raster = new DecodedRasterLayer(layerId, boundingBox, rotation,
					 flipped, colourModel, jpegRaster);
                }

            } catch (Exception e) {
                raster = null;
            }

            if ((raster == null)) {
                long rasterHandle = NativeBridge.loadRaster(tileData);

                if (dataLength > gcThreshold) {
                    System.gc();
                }

                try {
                    // Only the native path sets a transparent colour, which is white.
                    transColor = new Color(255, 255, 255);

                    raster = producer.createRasterLayer(rasterHandle, layerId, boundingBox,
							 rotation, flipped, fillColor, transColor, tileData, dataLength, false);
                } catch (Exception e) {
                    raster = null;
                }
            }

            // A JPEG-decoded tile keeps its BufferedImage and raw bytes, and any other result is
            // wrapped with its raster and tile context. Returning here skips the cleanup below,
            // which therefore runs only when no layer was built.
            if (raster != null) {

                if (image != null) {
                    tileLayer = new ImageTileLayer(gridPosition, image, tileData);
                } else {
                    tileLayer = new ImageTileLayer(gridPosition, raster, tileId);
                }
                return tileLayer;
            }

            tileData = null;

            if (dataLength > gcThreshold) {
                System.gc();
            }
        }

        return tileLayer;
    }

}
