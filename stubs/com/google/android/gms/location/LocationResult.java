/* Stands in for the fused location provider of Google Play services (com.google.android.gms.location, play-services-location), whose fixes need the Play services app that this build has not: a plain provider that passes on the fixes of the device's LocationManager. */
package com.google.android.gms.location;

import android.location.Location;

/** The fix that the device delivered. */
public final class LocationResult {

    private final Location mLocation;

    LocationResult(Location location) {
        mLocation = location;
    }

    public Location getLastLocation() {
        return mLocation;
    }
}
