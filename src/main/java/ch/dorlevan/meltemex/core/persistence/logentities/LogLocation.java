package ch.dorlevan.meltemex.core.persistence.logentities;

import app.call.model.LocationFixMeta;
import app.call.model.LocationProvider;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Location fix of a session, keyed by session_id and secs_elapsed, with the distance travelled
 * since the previous fix.
 */
public class LogLocation extends Entity {
	@Column(id = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();
	@Column(id = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();
	@Column(name = "latitude", type = Column.Type.Double)
	private static final Object LATITUDE = new Object();
	@Column(name = "longitude", type = Column.Type.Double)
	private static final Object LONGITUDE = new Object();
	@Column(name = "altitude", type = Column.Type.Double)
	private static final Object ALTITUDE = new Object();
	@Column(name = "speed", type = Column.Type.Double)
	private static final Object SPEED = new Object();
	@Column(name = "direction", type = Column.Type.Double)
	private static final Object DIRECTION = new Object();
	@Column(name = "horizontal_accuracy", type = Column.Type.Double)
	private static final Object HORIZONTAL_ACCURACY = new Object();
	@Column(name = "vertical_accuracy", type = Column.Type.Double)
	private static final Object VERTICAL_ACCURACY = new Object();
	@Column(name = "distance", type = Column.Type.Double)
	private static final Object DISTANCE = new Object();
	@Column(name = "provider", type = Column.Type.String)
	private static final Object PROVIDER = new Object();
	@Column(name = "enabled_providers", type = Column.Type.String)
	private static final Object ENABLED_PROVIDERS = new Object();

	public Double getAltitude() {
		return (Double) get(ALTITUDE);
	}

	public Double getDirection() {
		return (Double) get(DIRECTION);
	}

	public Double getDistance() {
		return (Double) get(DISTANCE);
	}

	public LocationFixMeta getEnabledProviders() {
		String value = (String) get(ENABLED_PROVIDERS);
		return value == null ? null : LocationFixMeta.valueOf(value);
	}

	public Double getHorizontalAccuracy() {
		return (Double) get(HORIZONTAL_ACCURACY);
	}

	public Double getLatitude() {
		return (Double) get(LATITUDE);
	}

	public Double getLongitude() {
		return (Double) get(LONGITUDE);
	}

	public LocationProvider getProvider() {
		String value = (String) get(PROVIDER);
		return value == null ? null : LocationProvider.valueOf(value);
	}

	public Integer getSecsElapsed() {
		return (Integer) get(SECS_ELAPSED);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public Double getSpeed() {
		return (Double) get(SPEED);
	}

	public Double getVerticalAccuracy() {
		return (Double) get(VERTICAL_ACCURACY);
	}

	public void setAltitude(Double value) {
		set(ALTITUDE, value);
	}

	public void setDirection(Double value) {
		set(DIRECTION, value);
	}

	public void setDistance(Double value) {
		set(DISTANCE, value);
	}

	public void setEnabledProviders(LocationFixMeta value) {
		set(ENABLED_PROVIDERS, value == null ? null : value.name());
	}

	public void setHorizontalAccuracy(Double value) {
		set(HORIZONTAL_ACCURACY, value);
	}

	public void setLatitude(Double value) {
		set(LATITUDE, value);
	}

	public void setLongitude(Double value) {
		set(LONGITUDE, value);
	}

	public void setProvider(LocationProvider value) {
		set(PROVIDER, value == null ? null : value.name());
	}

	public void setSecsElapsed(Integer value) {
		set(SECS_ELAPSED, value);
	}

	public void setSessionId(Integer value) {
		set(SESSION_ID, value);
	}

	public void setSpeed(Double value) {
		set(SPEED, value);
	}

	public void setVerticalAccuracy(Double value) {
		set(VERTICAL_ACCURACY, value);
	}
}
