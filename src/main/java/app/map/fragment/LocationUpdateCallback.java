/*
 * Keeps the map fragment's last known device location up to date from each location result. On the
 * first result, it centres the camera there at zoom 15 and sets dataReady.
 * MapFragment.applyOverlay waits for that flag before it draws any overlay.
 */
package app.map.fragment;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public class LocationUpdateCallback extends LocationCallback {

    public final ReportMapFragment mapFragment;

    public LocationUpdateCallback(ReportMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        mapFragment.lastLocation = locationResult.getLastLocation();

        // Center the camera on the first received location only
        if (!mapFragment.dataReady) {
            double latitude = mapFragment.lastLocation.getLatitude();
            double longitude = mapFragment.lastLocation.getLongitude();
            LatLng position = new LatLng(latitude, longitude);
            GoogleMap googleMap = mapFragment.googleMap;
            // If the map is not created yet, the camera is not moved, but dataReady is still set,
            // so no later location fix will centre the camera.
            if (googleMap != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0F));
            }
            mapFragment.dataReady = true;
        }
    }
}
