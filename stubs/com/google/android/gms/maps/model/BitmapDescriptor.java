/* Stands in for Google Maps (com.google.android.gms.maps, play-services-maps), whose maps need the Play services app that this build has not: a plain map that keeps the markers, tile overlays and camera it is given. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image: a drawable resource or a bitmap. */
public final class BitmapDescriptor {

    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
