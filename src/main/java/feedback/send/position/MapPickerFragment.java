package feedback.send.position;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.analytics.CommonUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;

/**
 * Map fragment that starts high-accuracy location updates once the map is ready. It keeps the
 * latest fix in lastLocation.
 */
public class MapPickerFragment extends d.c.a.b.k.i implements d.c.a.b.k.d_2 {

	public Location lastLocation;

	public FusedLocationProviderClient locationClient;
	public LocationRequest locationRequest;
	public LocationCallback locationCallback;
	public boolean hasCentered = false;
	public LatLng lastLatLng = null;


	/**
	 * The map options are put into the arguments in the constructor, under "MapOptions", so they
	 * are in place before the fragment is attached.
	 */
	public MapPickerFragment() {
		super();
		final GoogleMapOptions options = new GoogleMapOptions();
		options.Y(false);
		options.a = true;
		options.b0(false);
		options.a0(false);
		options.e = false;
		final Bundle bundle = new Bundle();
		bundle.putParcelable("MapOptions", options);
		super.setArguments(bundle);
	}

	@Override
	public void f(final d.c.a.b.k.b_2 googleMap) {
		googleMap.d().a(true);
		googleMap.b();

		// The application context keeps the location client from holding on to the activity.
		final Context applicationContext = getActivity().getApplicationContext();
		locationClient = new FusedLocationProviderClient(applicationContext);

		locationCallback = new LocationUpdateCallback(this, googleMap);
		locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(10000L);
		locationRequest.setFastestInterval(5000L);

		// Location callbacks arrive on the looper of the thread that received the map.
		locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
		if(CommonUtils.hasFineLocationPermission(applicationContext)) {
			googleMap.g(true);
		}

		final MapStatusCallback callback = new MapStatusCallback(this, googleMap);

		try {
			googleMap.a.t0(new d.c.a.b.k.b0(callback));
		}
		catch (RemoteException ex) {
			// The checked RemoteException is rethrown unchecked, because this callback method
			// cannot declare it.
			throw new RuntimeRemoteException(ex);
		}

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		k(this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}


}
