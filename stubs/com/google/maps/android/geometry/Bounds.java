/* Stands in for the Google Maps Android utility library 0.5 (com.google.maps.android), whose clusters show on a Google map only: a plain manager that runs the app's own algorithm and renderer on the stand-in map. */
package com.google.maps.android.geometry;

public class Bounds {

    public final double minX;
    public final double maxX;
    public final double minY;
    public final double maxY;

    public Bounds(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public boolean contains(Point p) {
        return p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY;
    }
}
