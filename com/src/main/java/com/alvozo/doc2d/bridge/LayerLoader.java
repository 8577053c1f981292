/*
 * Builds a layer by walking the DS2 records of one byte array in order through a DrawingReader,
 * adding each polyline, picture and image tile to the layer's contents. Picture and tile records
 * are read through a RasterReader sharing that DrawingReader, so each record's body must be
 * consumed fully before the next record type is read. A tile grid record only sets state: it
 * becomes the grid for every image tile after it, until the next tile grid replaces it. Record
 * types not handled here end the load with an IOException.
 */
package com.alvozo.doc2d.bridge;

import com.alvozo.doc2d.layer.ImageTileLayer;
import com.alvozo.doc2d.layer.Layer;
import com.alvozo.doc2d.layer.LayerContents;
import com.alvozo.doc2d.layer.RasterLayer;
import com.alvozo.doc2d.layer.TileContext;

import java.awt.Color;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * Builds a layer from its DS2 data (see DrawingReader for the layout). Pictures whose image only
 * the renderer reads need the producer; without one (symbols) such a picture is left out.
 */
public class LayerLoader {
    byte[] data;
    Doc2DProducerImpl producer;
    long nativeId;

    public LayerLoader(byte[] data, Doc2DProducerImpl producer, long nativeId) {
        this.data = data;
        this.producer = producer;
        this.nativeId = nativeId;
    }

    public Layer load(String layerId) throws IOException {
        Layer layer = new Layer(layerId);
        LayerContents contents = layer.getContents();
        DrawingReader reader = new DrawingReader(data);
        RasterReader rasters = new RasterReader(reader, producer);
        TileContext grid = null;
        // The cast keeps only the low 16 bits of nativeId, so for example 65537 gives channel 1.
        short channel = (short) nativeId;
        // The loop stops at a record type of 0 or once fewer than two bytes remain.
        for (int type = reader.readRecordType(); type != DrawingReader.END; type = reader.readRecordType()) {
            switch (type) {
            case DrawingReader.POLYLINE:
                Color color = reader.readColor();
                int count = reader.readLength();
                // The count is read as a signed int, so it may be 0 or negative; the capacity is
                // kept at least 1 and the loop then reads no points.
                Path2D.Double path = new Path2D.Double(Path2D.WIND_NON_ZERO, Math.max(count, 1));
                for (int i = 0; i < count; i++) {
                    Point2D p = reader.readPoint();
                    if (i == 0)
                        path.moveTo(p.getX(), p.getY());
                    else
                        path.lineTo(p.getX(), p.getY());
                }
                // A polyline without points adds nothing, though its colour was still read and is
                // now the reader's last colour.
                if (count > 0)
                    contents.addLine(path, color);
                break;
            case DrawingReader.PICTURE:
                RasterLayer picture = rasters.readPicture(channel);
                if (picture != null)
                    contents.addRaster(picture);
                break;
            case DrawingReader.TILE_GRID:
                Rectangle2D area = new Rectangle2D.Double();
                // setFrameFromDiagonal orders the corners itself, so (100, 50) then (0, 0) gives x
                // 0, y 0, width 100, height 50.
                area.setFrameFromDiagonal(reader.readPoint(), reader.readPoint());
                // Arguments are evaluated left to right, so the first count read is the columns
                // and the second the rows, as in the layout.
                grid = new TileContext(area, reader.readCount(), reader.readCount());
                break;
            case DrawingReader.IMAGE_TILE:
                if (grid == null)
                    throw new IOException("Image tile before any tile grid");
                ImageTileLayer tile = rasters.readImageTile(channel, grid);
                if (tile != null) {
                    tile.setTileContext(grid);
                    contents.addTile(tile);
                }
                break;
            default:
                // A record body's length is not known here, so an unknown type cannot be skipped
                // and the load stops.
                throw new IOException("Unknown DS2 record type " + type);
            }
        }
        return layer;
    }
}
