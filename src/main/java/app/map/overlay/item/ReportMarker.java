/*
 * Abstract map cluster item holding a LatLng built once from the given latitude and longitude,
 * plus a timestamp that CycleReportMarker formats into its title.
 */
package app.map.overlay.item;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public abstract class ReportMarker implements ClusterItem {

	public long timestamp;
	public LatLng position;

	@Override
	public LatLng getPosition() {
		return position;
	}
	
	/**
	 * Latitude and Longitude are stored in the position object.
	 */
	public ReportMarker(double latitude, double longitude, long timestamp) {
		this.position = new LatLng(latitude, longitude);
		this.timestamp = timestamp;
	}
}
