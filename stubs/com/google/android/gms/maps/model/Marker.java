/* Stands in for Google Maps (com.google.android.gms.maps, play-services-maps), whose maps need the Play services app that this build has not: a plain map that keeps the markers, tile overlays and camera it is given. */
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A marker kept by a map, made from the options it was added with. */
public final class Marker {

    private final Collection<Marker> mOwner;
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final BitmapDescriptor mIcon;

    public Marker(Collection<Marker> owner, MarkerOptions options) {
        mOwner = owner;
        mPosition = options.position;
        mTitle = options.title;
        mSnippet = options.snippet;
        mIcon = options.icon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /** Takes the marker off its map. */
    public void remove() {
        mOwner.remove(this);
    }
}
