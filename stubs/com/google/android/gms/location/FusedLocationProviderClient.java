/* Stands in for the fused location provider of Google Play services (com.google.android.gms.location, play-services-location), whose fixes need the Play services app that this build has not: a plain provider that passes on the fixes of the device's LocationManager. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/** Each request asks the device's LocationManager for the provider that its priority names, and hands on every fix. */
public class FusedLocationProviderClient {

    private final LocationManager mLocationManager;
    private final Map<Object, android.location.LocationListener> mRequests = new HashMap<Object, android.location.LocationListener>();

    public FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        requestUpdates(request, callback, new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }
        }, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        removeUpdates(callback);
    }

    /** A second request of the same receiver replaces its first. */
    synchronized void requestUpdates(LocationRequest request, Object receiver, android.location.LocationListener listener, Looper looper) {
        removeUpdates(receiver);
        mRequests.put(receiver, listener);
        mLocationManager.requestLocationUpdates(request.provider(), request.interval, request.smallestDisplacement, listener, looper);
    }

    synchronized void removeUpdates(Object receiver) {
        android.location.LocationListener listener = mRequests.remove(receiver);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
    }
}
