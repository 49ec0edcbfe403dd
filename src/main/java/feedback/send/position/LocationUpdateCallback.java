/*
 * Receives fused location updates for the map picker. Every fix updates the fragment's last
 * location, and only the first one moves the camera, because the fragment's hasCentered flag is
 * set after it.
 */
package feedback.send.position;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public class LocationUpdateCallback extends LocationCallback {
	public final GoogleMap map;
	public final MapPickerFragment owner;

	public LocationUpdateCallback(MapPickerFragment owner, GoogleMap map) {
		this.owner = owner;
		this.map = map;
	}

	@Override
	public void onLocationResult(final LocationResult result) {
		// lastLocation keeps updating after centring, so it always holds the newest fix.
		owner.lastLocation = result.getLastLocation();

		// Center the map on the first received location only
		if(!owner.hasCentered) {
			double lat = owner.lastLocation.getLatitude();
			double lon = owner.lastLocation.getLongitude();
			LatLng moveTo = new LatLng(lat, lon);
			// Zoom level 15 frames the surroundings at street scale.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(moveTo, 15.0f));
			owner.hasCentered = true;
		}
	}
}
