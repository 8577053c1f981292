package com.alvozo.doc2d.layer.raster;

import java.io.Serializable;

/**
 * Names one tile of a tiled raster: the level (an index into the raster's reductions) and the
 * tile's column and row at that level.
 */
public class RasterTileId implements Serializable {
    public int level;
    public int column;
    public int row;

    public RasterTileId(int level, int column, int row) {
        this.level = level;
        this.column = column;
        this.row = row;
    }

    public boolean equals(Object o) {
        if (!(o instanceof RasterTileId))
            return false;
        RasterTileId id = (RasterTileId) o;
        return id.level == level && id.column == column && id.row == row;
    }

    public int hashCode() {
        return (level * 31 + column) * 31 + row;
    }

    public String toString() {
        return level + "." + column + "." + row;
    }
}
