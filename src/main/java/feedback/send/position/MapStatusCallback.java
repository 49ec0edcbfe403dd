package feedback.send.position;

import com.google.android.gms.maps.GoogleMap;

/**
 * Carries the fragment and the map for the callback registered in MapPickerFragment.onMapReady.
 */
public class MapStatusCallback implements GoogleMap.OnCameraIdleListener {
	public final MapPickerFragment listener;
	public final GoogleMap map;

	public MapStatusCallback(MapPickerFragment listener, GoogleMap map) {
		this.listener = listener;
		this.map = map;
	}

	/**
	 * The picked position is the centre of the map where the user left it.
	 */
	@Override
	public void onCameraIdle() {
		listener.lastLatLng = map.getCameraPosition().target;
	}
}
