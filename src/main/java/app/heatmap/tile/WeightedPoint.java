/*
 * One heat point. Its position is in microdegrees (x longitude, y latitude) and its magnitude is a
 * longitude span. It carries an intensity for Db mode or an ARGB color for the other modes.
 */
package app.heatmap.tile;

import android.graphics.Point;

public class WeightedPoint {
  public Point point;
  public Double intensity;
  public int magnitude;
  public Integer color;

  public WeightedPoint(Point point, Double intensity, int magnitude) {
    this.point = point;
    this.intensity = intensity;
    this.magnitude = magnitude;
    this.color = null;
  }
  public WeightedPoint(Point point, Double intensity, int magnitude, Integer color) {
    this.point = point;
    this.intensity = intensity;
    this.magnitude = magnitude;
    this.color = color;
  }




}
