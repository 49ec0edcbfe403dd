package app.map.overlay.item;

import com.google.android.gms.maps.model.LatLng;

/**
 * getTitle in CycleReportMarker reads timestamp as epoch milliseconds.
 */
public abstract class ReportMarker implements d.c.e.a.b.b_2 {

	public long timestamp;
	public LatLng position;

	@Override
	public LatLng b() {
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
