/* Stands in for Google Maps (com.google.android.gms.maps, play-services-maps), whose maps need the Play services app that this build has not: a plain map that keeps the markers, tile overlays and camera it is given. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(0, image);
    }
}
