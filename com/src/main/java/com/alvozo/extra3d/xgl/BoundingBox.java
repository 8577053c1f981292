/*
 * Tracks the axis-aligned extent of a set of 3D points: the first include call sets both corners
 * to that point, later calls widen the minimum or maximum on each axis, and reset returns to the
 * empty all-zero state.
 */
package com.alvozo.extra3d.xgl;

class BoundingBox {
  double minX,
    minY,
    minZ,
    maxX,
    maxY,
    maxZ;

  boolean initialized;

  private final WorldConverter owner;

  public BoundingBox( WorldConverter owner ) {
    this.owner = owner;
    minX = 0.0;
    minY = 0.0;
    minZ = 0.0;
    maxX = 0.0;
    maxY = 0.0;
    maxZ = 0.0;
    initialized = false;
  }

  public void reset() {
    maxZ = minZ = maxY = minY = maxX = minX = 0.0;
    initialized = false;
  }

  /**
   * The else-if lets one point move only one bound per axis, which holds because after the first
   * point the minimum never exceeds the maximum.
   */
  public void include( double x, double y, double z) {
    if ( initialized) {
      if (x < minX) {
	minX = x;
      }
      else if (x > maxX) {
	maxX = x;
      }
      if (y < minY) {
	minY = y;
      }
      else if (y > maxY) {
	maxY = y;
      }
      if (z < minZ) {
	minZ = z;
      }
      else if (z > maxZ) {
	maxZ = z;
      }
    }
    else {
      minX = maxX = x;
      minY = maxY = y;
      minZ = maxZ = z;
      initialized = true;
    }
  }

  public double getMinX() {
    return minX;
  }

  public double getMinY() {
    return minY;
  }

  public double getMinZ() {
    return minZ;
  }

  public double getMaxX() {
    return maxX;
  }

  public double getMaxY() {
    return maxY;
  }

  public double getMaxZ() {
    return maxZ;
  }

}
