/*
 * Registers the tracker's networkListener for network-provider updates, marks networkActive, and
 * seeds the tracker's current and network fixes from the provider's last known location, all under
 * the tracker's lock. onTick posts it to the tracker's main-thread handler. Exceptions are
 * swallowed.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.core.SdkCore;

public class NetworkLocationTask implements Runnable {
    public final LocationTracker tracker;

    public NetworkLocationTask(LocationTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        synchronized (tracker.lock) {
            try {
                tracker.app.profiler.beginEvent("LowPowerGPS");
                LocationManager locationManager = (LocationManager) SdkCore.instance.context.getSystemService(Context.LOCATION_SERVICE);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 5.0F, tracker.networkListener);
                tracker.networkActive = true;
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (tracker.isBetterLocation(tracker.currentLocation, location)) {
                    tracker.currentLocation = location;
                }

                if (tracker.isBetterLocation(tracker.networkLocation, location)) {
                    tracker.networkLocation = location;
                }
            } catch (Exception e) {
            }
        }
    }

}
