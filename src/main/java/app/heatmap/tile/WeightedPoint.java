package app.heatmap.tile;

import app.sdk.core.base.heatmap.model.PixelPoint;

/**
 * intensity is used in Db mode and color, an ARGB int, in the other modes; magnitude sets the
 * circle radius.
 */
public class WeightedPoint {
  public PixelPoint point;
  public Double intensity;
  public int magnitude;
  public Integer color;

  public WeightedPoint(PixelPoint point, Double intensity, int magnitude) {
    this.point = point;
    this.intensity = intensity;
    this.magnitude = magnitude;
    this.color = null;
  }
  public WeightedPoint(PixelPoint point, Double intensity, int magnitude, Integer color) {
    this.point = point;
    this.intensity = intensity;
    this.magnitude = magnitude;
    this.color = color;
  }




}
