/* Stands in for the fused location provider of Google Play services (com.google.android.gms.location, play-services-location), whose fixes need the Play services app that this build has not: a plain provider that passes on the fixes of the device's LocationManager. */
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
