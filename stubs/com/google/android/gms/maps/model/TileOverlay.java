/* Stands in for Google Maps (com.google.android.gms.maps, play-services-maps), whose maps need the Play services app that this build has not: a plain map that keeps the markers, tile overlays and camera it is given. */
package com.google.android.gms.maps.model;

import java.util.Collection;

/** Tiles of a provider over the map; this map draws none, so it holds no tiles to clear. */
public final class TileOverlay {

    private final Collection<TileOverlay> mOwner;
    private final TileProvider mTileProvider;

    public TileOverlay(Collection<TileOverlay> owner, TileOverlayOptions options) {
        mOwner = owner;
        mTileProvider = options.tileProvider;
    }

    public void clearTileCache() {
    }

    /** Takes the overlay off its map. */
    public void remove() {
        mOwner.remove(this);
    }
}
