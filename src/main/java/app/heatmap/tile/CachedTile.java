/*
 * Pairs a map tile with its "x.y.zoom" cache key, the format every cache lookup rebuilds.
 */
package app.heatmap.tile;

import com.google.android.gms.maps.model.Tile;

public class CachedTile {
  public String key;
  public Tile tile;

  public CachedTile(int x, int y, int zoom, Tile tile) {
    this.tile = tile;
    key = x + "." + y + "." + zoom;
  }
}
