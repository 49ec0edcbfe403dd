package feedback.send.position;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.analytics.CommonUtils;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Map fragment that starts high-accuracy location updates once the map is ready. It keeps the
 * latest fix in lastLocation.
 */
public class MapPickerFragment extends SupportMapFragment implements OnMapReadyCallback {

	public Location lastLocation;

	public d.c.a.b.j.b_2 locationClient;
	public LocationRequest locationRequest;
	public d.c.a.b.j.c_2 locationCallback;
	public boolean hasCentered = false;
	public LatLng lastLatLng = null;


	/**
	 * The map options are put into the arguments in the constructor, under "MapOptions", so they
	 * are in place before the fragment is attached.
	 */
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
		super.setArguments(bundle);
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		googleMap.clear();

		// The application context keeps the location client from holding on to the activity.
		final Context applicationContext = getActivity().getApplicationContext();
		final d.c.a.b.f.i.a_2<d.c.a.b.f.i.a_2.d_2.c_2> api = d.c.a.b.j.e_2.a;
		locationClient = new d.c.a.b.j.b_2(applicationContext);

		locationCallback = new LocationUpdateCallback(this, googleMap);
		locationRequest = LocationRequest.create();
		locationRequest.b0(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.a0(10000L);
		locationRequest.Z(5000L);

		// Location callbacks arrive on the looper of the thread that received the map.
		locationClient.c(locationRequest, locationCallback, Looper.myLooper());
		if(CommonUtils.hasFineLocationPermission(applicationContext)) {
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


}
