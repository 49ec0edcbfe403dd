/*
 * Marker type for render options; renderTile casts it to BlankTile.
 */
package app.heatmap.tile;

public interface TileOptions {
}
