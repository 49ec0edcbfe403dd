/* Stands in for Google Maps (com.google.android.gms.maps, play-services-maps), whose maps need the Play services app that this build has not: a plain map that keeps the markers, tile overlays and camera it is given. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}
