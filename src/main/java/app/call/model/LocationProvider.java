package app.call.model;

import android.location.LocationManager;

/**
 * Provider of a location fix. Null and unknown provider names give none.
 */
public enum LocationProvider {
	none,
	gps,
	network,
	passive,
	fused;

	public static LocationProvider fromProvider(String provider) {
		if (provider == null) return none;
		if (provider.equals(LocationManager.GPS_PROVIDER)) return gps;
		if (provider.equals(LocationManager.NETWORK_PROVIDER)) return network;
		if (provider.equals(LocationManager.PASSIVE_PROVIDER)) return passive;
		if (provider.equals("fused")) return fused;
		return none;
	}
}
