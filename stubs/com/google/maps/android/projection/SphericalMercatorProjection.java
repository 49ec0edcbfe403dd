/* Stands in for the Google Maps Android utility library 0.5 (com.google.maps.android), whose clusters show on a Google map only: a plain manager that runs the app's own algorithm and renderer on the stand-in map. */
package com.google.maps.android.projection;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geometry.Point;

/** Web Mercator onto a square of side worldWidth: x grows east, y grows south. */
public class SphericalMercatorProjection {

    private final double mWorldWidth;

    public SphericalMercatorProjection(double worldWidth) {
        mWorldWidth = worldWidth;
    }

    public Point toPoint(LatLng latLng) {
        double x = latLng.longitude / 360 + 0.5;
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return new Point(x * mWorldWidth, y * mWorldWidth);
    }
}
