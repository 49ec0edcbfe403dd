/*
 * Decides whether the latest location differs enough from the last fix, and only then stores a new
 * fix in the ticker bucket. The first fix with accuracy always counts. Later it counts after a
 * move of at least 5 metres, after accuracy improves to half or better, or after accuracy crosses
 * from above 200 to below 200 metres. For example, accuracy 40 then 20 gives 20 <= 20, so it
 * counts.
 */
package app.call;

import android.location.Location;

import app.core.SdkCore;
import app.call.model.LocationFixMeta;
import app.traffic.stats.TrafficTracker;

public class LocationTracker {

	public SdkCore app = SdkCore.instance;
	public TrafficTracker.LocationFix lastFix = null;

	public void updateLocation() {
		try {
			boolean changed = false;

			// determine source
			LocationFixMeta source = LocationFixMeta.none;
			if (app.components.locationSource.isNetworkEnabled()) {
				if (app.components.locationSource.isGpsEnabled())
					source = LocationFixMeta.network_gps;
				else
					source = LocationFixMeta.network;
			} else if (app.components.locationSource.isGpsEnabled()) {
				source = LocationFixMeta.gps;
			}

			// get most recent location
			Location location = app.components.locationSource.getLocation();
			if (location != null && location.hasAccuracy()) {
				if (lastFix == null || lastFix.latitude == null || lastFix.longitude == null)
					changed = true;
				else if (!lastFix.matches(location)) {
					float[] distance = new float[3];
					Location.distanceBetween(lastFix.latitude, lastFix.longitude, location.getLatitude(), location.getLongitude(), distance);
					if (distance[0] >= 5 || location.getAccuracy() <= lastFix.accuracy * 0.5 || (lastFix.accuracy > 200 && location.getAccuracy() < 200))
						changed = true;
				}
			} else if (lastFix == null || lastFix.latitude != null)
				changed = true;

			// copy location details, if there was a change
			TrafficTracker.LocationFix fix = lastFix;
			if (changed) {
				fix = new TrafficTracker.LocationFix(location, source);
				synchronized (app.ticker) {
					app.ticker.bucket.locationFix = fix;
				}
			}
			lastFix = fix;
		} catch (Exception ex) {
			try {
				app.logManager.defaultTarget.logError(ex);
			} catch (Exception ignored) { /* nop */ }
		}
	}
}
