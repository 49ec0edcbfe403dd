package app.sdk.core.base.heatmap.model;

import android.graphics.Point;

/**
 * A map tile's x and y at a zoom level; equal coordinates make equal keys in sets.
 */
public class TileCoord {
  public final int x;
  public final int y;
  public final int zoom;

  public TileCoord(int x, int y, int zoom) {
    this.x = x;
    this.y = y;
    this.zoom = zoom;
  }

  public TileCoord(Point tile, int zoom) {
    this(tile.x, tile.y, zoom);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof TileCoord)) return false;
    TileCoord other = (TileCoord) obj;
    return x == other.x && y == other.y && zoom == other.zoom;
  }

  @Override
  public int hashCode() {
    return (x * 31 + y) * 31 + zoom;
  }
}
