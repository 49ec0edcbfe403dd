package ch.dorlevan.meltemex.lib;

/**
 * Position of a report or feedback. Any of the three values may be null.
 */
public class Location {

	private final Double latitude;
	private final Double longitude;
	private final Double accuracy;

	public Location(Double latitude, Double longitude, Double accuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getAccuracy() {
		return accuracy;
	}
}
