/*
 * Supplies weighted points per tile request; a null list makes the provider return no tile.
 */
package app.heatmap.tile;

import java.util.List;

public interface TilePointSource {

  public boolean isReady();

  public List<WeightedPoint> fetchPoints(int x, int y, int z, long timeStamp, HeatMapTileProvider.TileRequestListener listener);

  public void stop();

}
