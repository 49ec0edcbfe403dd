package app.location;

import app.device.PermissionChecker;

import com.google.android.gms.location.LocationServices;


/**
 * Switches the location request back to the low power settings.
 */
public class LocationRestarter implements Runnable {
    public final FusedLocationTracker tracker;

    public LocationRestarter(FusedLocationTracker context) {
        this.tracker = context;
    }

    @Override public void run() {
        synchronized (tracker) {
            // Without a connection, only the updating flag is cleared.
            if (tracker.connected) {
                // Reset the settings to interval update by default
                tracker.resetRequest();

                // If the app has location permissions
                if (tracker.app != null && PermissionChecker.hasLocationPermission(tracker.app.context)) {
                    // Request location updates from services
                    LocationServices.FusedLocationApi.requestLocationUpdates(tracker.apiClient, tracker.locationRequest, tracker);
                }
                else {
                    tracker.stop();
                }
            }

            // Cleared even when not connected, so a later postRequest can raise high accuracy
            // again.
            tracker.updating = false;
        }
    }
}
