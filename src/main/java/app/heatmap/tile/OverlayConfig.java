/*
 * Pairs a point source with tile options for applyConfig to install.
 */
package app.heatmap.tile;

public interface OverlayConfig {
  public TilePointSource getSource();
  public TileOptions getOptions();

}
