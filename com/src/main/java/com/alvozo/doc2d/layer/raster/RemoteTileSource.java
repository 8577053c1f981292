/*
 * Wraps a server-side tile source so it can be serialized to a client. The constructor exports an
 * RMI object around the source and copies the raster size, reductions and per-level tile sizes
 * into plain fields. Only getTile and hasTile then cross the network. The exported object stays on
 * the server with its transient source, and the client receives its stub.
 */
package com.alvozo.doc2d.layer.raster;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * A tile source that can be sent to a client: the sizes travel with it, and tiles are read
 * through an exported object from the server-side source it was made on.
 */
public class RemoteTileSource implements RasterTileSource, Serializable {

    /**
     * The remote face of the server-side source.
     */
    public interface Tiles extends Remote {
        RasterTile getTile(RasterTileId id) throws RemoteException, RasterException;

        boolean hasTile(RasterTileId id) throws RemoteException;
    }

    static class ExportedTiles extends UnicastRemoteObject implements Tiles {
        transient RasterTileSource source;

        ExportedTiles(RasterTileSource source) throws RemoteException {
            this.source = source;
        }

        public RasterTile getTile(RasterTileId id) throws RasterException {
            return source.getTile(id);
        }

        public boolean hasTile(RasterTileId id) {
            return source.hasTile(id);
        }
    }

    Tiles tiles;
    int width, height;
    int[] tileIndices;
    int[] tileWidths, tileHeights;

    public RemoteTileSource(RasterTileSource source) throws RemoteException {
        tiles = new ExportedTiles(source);
        width = source.getWidth();
        height = source.getHeight();
        tileIndices = source.getTileIndices();
        // One entry per level, so index i matches getTileIndices()[i].
        tileWidths = new int[tileIndices.length];
        tileHeights = new int[tileIndices.length];
        for (int i = 0; i < tileIndices.length; i++) {
            tileWidths[i] = source.getTileWidth(i);
            tileHeights[i] = source.getTileHeight(i);
        }
    }

    public RasterTile getTile(RasterTileId id) throws RasterException {
        try {
            return tiles.getTile(id);
        } catch (RemoteException e) {
            // A network failure becomes a RasterException, so callers treat it like any other
            // unreadable tile.
            throw new RasterException("Tile " + id + " not read: " + e.getMessage());
        }
    }

    public boolean hasTile(RasterTileId id) {
        try {
            return tiles.hasTile(id);
        } catch (RemoteException e) {
            // A network failure is reported as the tile being absent.
            return false;
        }
    }

    /**
     * A level outside 0 to getTileIndices().length-1 throws ArrayIndexOutOfBoundsException.
     */
    public int getTileWidth(int tileLevel) {
        return tileWidths[tileLevel];
    }

    public int getTileHeight(int tileLevel) {
        return tileHeights[tileLevel];
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this source.
     */
    public int[] getTileIndices() {
        return tileIndices;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
