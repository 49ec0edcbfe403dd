/* Stands in for Google Maps (com.google.android.gms.maps, play-services-maps), whose maps need the Play services app that this build has not: a plain map that keeps the markers, tile overlays and camera it is given. */
package com.google.android.gms.maps.model;

/** An image of width x height pixels, encoded (e.g. PNG). */
public final class Tile {

    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
