/*
 * Map fragment that lets the user pick a position by panning. The constructor turns off compass,
 * tilt, rotation and zoom buttons. onCreateView requests the map, and onMapReady starts
 * high-accuracy location updates when fine-location permission is granted. The
 * LocationUpdateCallback centres the map on the first fix. The camera-idle callback stores the map
 * centre in lastLatLng, which the picker dialog reads. onDestroyView stops the updates.
 */
package feedback.send.position;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.analytics.CommonUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

public class MapPickerFragment extends SupportMapFragment implements OnMapReadyCallback {

	public Location lastLocation;

	public FusedLocationProviderClient locationClient;
	public LocationRequest locationRequest;
	public LocationCallback locationCallback;
	/**
	 * Set by LocationUpdateCallback after the first centring, so later fixes don't move the camera
	 * away from the user's panning.
	 */
	public boolean hasCentered = false;
	/**
	 * The map centre at the last camera idle. It stays null until the camera first settles, and a
	 * null value here resets the form to Here.
	 */
	public LatLng lastLatLng = null;


	public MapPickerFragment() {
		super();
		final GoogleMapOptions options = new GoogleMapOptions();
		options.compassEnabled(false);
		options.zOrderOnTop(true);
		options.tiltGesturesEnabled(false);
		options.rotateGesturesEnabled(false);
		options.zoomControlsEnabled(false);
		final Bundle bundle = new Bundle();
		bundle.putParcelable("MapOptions", options);
		// The options travel in the fragment's arguments so the map is built with them.
		super.setArguments(bundle);
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		googleMap.clear();

		final Context applicationContext = getActivity().getApplicationContext();
		locationClient = new FusedLocationProviderClient(applicationContext);

		locationCallback = new LocationUpdateCallback(this, googleMap);
		locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Updates come about every 10 s and never faster than every 5 s.
		locationRequest.setInterval(10000L);
		locationRequest.setFastestInterval(5000L);

		// Without fine-location permission there are no updates and no my-location layer, so the
		// map is never centred automatically.
		if(CommonUtils.hasFineLocationPermission(applicationContext)) {
			locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
			googleMap.setMyLocationEnabled(true);
		}

		final MapStatusCallback callback = new MapStatusCallback(this, googleMap);
		googleMap.setOnCameraIdleListener(callback);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getMapAsync(this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}


	@Override
	public void onDestroyView() {
		// Both fields stay null if the map never became ready, so removal is skipped then.
		if (locationClient != null && locationCallback != null) {
			locationClient.removeLocationUpdates(locationCallback);
		}
		super.onDestroyView();
	}


}
