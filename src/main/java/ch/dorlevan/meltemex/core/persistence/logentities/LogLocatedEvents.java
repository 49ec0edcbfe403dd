package ch.dorlevan.meltemex.core.persistence.logentities;

import app.call.model.LocationFixMeta;
import app.call.model.LocationProvider;
import app.call.model.RadioTech;
import app.events.EventInfo;
import app.events.EventReport;
import app.persistence.Repository;
import app.traffic.stats.TrafficTracker;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * An event row that carries a position, keyed like LogEvents by session id, key time and received
 * time, with the subscriber and cell it was seen on.
 */
public class LogLocatedEvents extends Entity {
	@Column(name = "milisecs_elapsed", type = Column.Type.Long, id = true)
	public static final Object MILISECS_ELAPSED = new Object();

	@Column(name = "session_id", type = Column.Type.Integer, id = true)
	public static final Object SESSION_ID = new Object();

	@Column(name = "receivedTimeMillis", type = Column.Type.Long, id = true)
	public static final Object RECEIVED_MILLIS = new Object();

	@Column(name = "name", type = Column.Type.String)
	public static final Object NAME = new Object();

	@Column(name = "params", type = Column.Type.String)
	public static final Object PARAMS = new Object();

	@Column(name = "user_activity", type = Column.Type.Boolean)
	public static final Object USER_ACTIVITY = new Object();

	@Column(name = "user_id", type = Column.Type.String)
	public static final Object USER_ID = new Object();

	@Column(name = "mcc", type = Column.Type.Integer)
	public static final Object MCC = new Object();

	@Column(name = "mnc", type = Column.Type.Integer)
	public static final Object MNC = new Object();

	@Column(name = "lac", type = Column.Type.Integer)
	public static final Object LAC = new Object();

	@Column(name = "cell_id", type = Column.Type.Integer)
	public static final Object CELL_ID = new Object();

	@Column(name = "rat", type = Column.Type.Integer)
	public static final Object RAT = new Object();

	@Column(name = "rxlev", type = Column.Type.Integer)
	public static final Object RXLEV = new Object();

	@Column(name = "rscp", type = Column.Type.Integer)
	public static final Object RSCP = new Object();

	@Column(name = "rsrp", type = Column.Type.Integer)
	public static final Object RSRP = new Object();

	@Column(name = "latitude", type = Column.Type.Double)
	public static final Object LATITUDE = new Object();

	@Column(name = "longitude", type = Column.Type.Double)
	public static final Object LONGITUDE = new Object();

	@Column(name = "horizontal_accuracy", type = Column.Type.Double)
	public static final Object HORIZONTAL_ACCURACY = new Object();

	@Column(name = "provider", type = Column.Type.String)
	public static final Object PROVIDER = new Object();

	@Column(name = "location_type", type = Column.Type.String)
	public static final Object LOCATION_TYPE = new Object();

	/**
	 * Takes the event's own position and accuracy; provider and type come from the current fix,
	 * which may be null.
	 */
	public void fillCustomLocation(EventInfo event, TrafficTracker.LocationFix fix) {
		set(LATITUDE, event.latitude);
		set(LONGITUDE, event.longitude);
		set(HORIZONTAL_ACCURACY, event.accuracy);
		setProvider(fix != null ? fix.provider : null);
		setLocationType(fix != null ? fix.fixMeta : null);
	}

	public void fillLocation(EventReport eventReport) {
		set(LATITUDE, eventReport.latitude);
		set(LONGITUDE, eventReport.longitude);
		set(HORIZONTAL_ACCURACY, eventReport.accuracy);
		setProvider(eventReport.provider);
		setLocationType(eventReport.locationType);
	}

	/**
	 * Copies the report's parameter text, user presence and radio readings. Operator and cell are
	 * set by the caller.
	 */
	public void fillParameters(EventReport eventReport) {
		set(PARAMS, eventReport.buffer.toString());
		set(USER_ACTIVITY, eventReport.getUserPresent());
		set(RAT, RadioTech.toValue(eventReport.radioType));
		set(RXLEV, eventReport.signal2g);
		set(RSCP, eventReport.signal3g);
		set(RSRP, eventReport.signal4g);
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

	public Integer getMcc() {
		return (Integer) get(MCC);
	}

	public Integer getMnc() {
		return (Integer) get(MNC);
	}

	public void setCellId(Integer value) {
		set(CELL_ID, value);
	}

	/**
	 * Same rule as LogEvents.setId: the key time is the received time or the elapsed time, and the
	 * received time is advanced until no stored row has the same key.
	 */
	public void setId(Repository<LogLocatedEvents> eventsRepo, Integer sessionId, long milisecsElapsed, long receivedTimeMillis, EventReport eventReport) {
		long milis = eventReport != null && (!eventReport.getUserPresent() && !eventReport.event.usesElapsedTime || eventReport.event.usesReceivedTime)
				? receivedTimeMillis
				: milisecsElapsed;

		set(SESSION_ID, sessionId);
		set(MILISECS_ELAPSED, milis);
		long myTimeMillis = receivedTimeMillis;
		while (true) {
			set(RECEIVED_MILLIS, myTimeMillis);
			LogLocatedEvents existing = eventsRepo.findById(this);
			if (existing == null) {
				return;
			}
			eventsRepo.remove(existing);
			myTimeMillis++;
		}
	}

	public void setLac(Integer value) {
		set(LAC, value);
	}

	private void setLocationType(LocationFixMeta value) {
		set(LOCATION_TYPE, value == null ? null : value.name());
	}

	public void setMcc(Integer value) {
		set(MCC, value);
	}

	public void setMnc(Integer value) {
		set(MNC, value);
	}

	public void setName(String value) {
		set(NAME, value);
	}

	private void setProvider(LocationProvider value) {
		set(PROVIDER, value == null ? null : value.name());
	}

	public void setUserId(String value) {
		set(USER_ID, value);
	}
}
