/*
 * Holds one logged call as a persistence row. Each static marker object is annotated with a column
 * name and type, and the typed getters and setters read and write values through the Entity base
 * class's get and set, casting or converting as they go. The elapsed-millisecond and session id
 * columns together form the row key. Status codes are stored as integers whose meaning depends on
 * the call direction, so the direction has to be set before either status setter is used.
 * printSaveTime turns the elapsed offsets back into wall-clock times for a log line.
 */
package ch.dorlevan.meltemex.core.persistence.logentities;

import app.core.SdkCore;
import app.call.model.CallDirection;
import app.call.model.CallStatus;
import app.call.model.RetainabilityStatus;
import app.analytics.CommonUtils;
import app.format.DateFormats;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogCall extends Entity {
	/**
	 * The static objects hold no data; they only serve as keys for get and set, and their
	 * annotations describe the column. Both this marker and SESSION_ID are flagged as id columns.
	 */
	@Column(name = "milisecs_elapsed", type = Column.Type.Integer, id = true)
	private static final Object MILISECS_ELAPSED = new Object();
	
	@Column(name = "session_id", type = Column.Type.Integer, id = true)
	private static final Object SESSION_ID = new Object();
	
	@Column(name = "direction", type = Column.Type.Integer)
	private static final Object DIRECTION = new Object();
	
	@Column(name = "access_status", type = Column.Type.Integer)
	private static final Object ACCESS_STATUS = new Object();
	
	@Column(name = "access_time", type = Column.Type.Integer)
	private static final Object ACCESS_TIME = new Object();
	
	@Column(name = "active_time", type = Column.Type.Integer)
	private static final Object ACTIVE_TIME = new Object();
	
	@Column(name = "ret_status", type = Column.Type.Integer)
	private static final Object RET_STATUS = new Object();
	
	@Column(name = "ret_duration", type = Column.Type.Integer)
	private static final Object RET_DURATION = new Object();
	
	@Column(name = "latitude", type = Column.Type.Double)
	private static final Object LATITUDE = new Object();
	
	@Column(name = "longitude", type = Column.Type.Double)
	private static final Object LONGITUDE = new Object();
	
	/**
	 * Public, unlike the other markers, so code outside this class can refer to this column.
	 */
	@Column(name = "horizontalAccuracy", type = Column.Type.Double)
	public static final Object HORIZONTAL_ACCURACY = new Object();
	
	@Column(name = "init_timestamp", type = Column.Type.Long)
	private static final Object INIT_TIMESTAMP = new Object();
	
	@Column(name = "end_milisecs_elapsed", type = Column.Type.Integer)
	private static final Object END_MILISECS_ELAPSED = new Object();
	

	/**
	 * Decoding goes through the stored direction, so the same integer can stand for a different
	 * status on an incoming call than on an outgoing one.
	 */
	public CallStatus getAccessStatus() {
		return CallStatus.fromValue(getDirection(), (Integer) get(ACCESS_STATUS));
	}
	
	public Integer getAccessTime() {
		return (Integer) get(ACCESS_TIME);
	}
	
	public Integer getActiveTime() {
		return (Integer) get(ACTIVE_TIME);
	}
	
	public CallDirection getDirection() {
		return CallDirection.fromValue((Integer) get(DIRECTION));
	}
	
	public Integer getEndMilisecsElapsed() {
		return (Integer) get(END_MILISECS_ELAPSED);
	}
	
	public Double getHorizontalAccuracy() {
		return (Double) get(HORIZONTAL_ACCURACY);
	}
	
	public Long getInitTimestamp() {
		return (Long) get(INIT_TIMESTAMP);
	}
	
	public Double getLatitude() {
		return (Double) get(LATITUDE);
	}
	
	public Double getLongitude() {
		return (Double) get(LONGITUDE);
	}
	
	public Integer getMilisecsElapsed() {
		return (Integer) get(MILISECS_ELAPSED);
	}
	
	public Integer getRetDuration() {
		return (Integer) get(RET_DURATION);
	}
	
	public RetainabilityStatus getRetStatus() {
		return RetainabilityStatus.fromValue(getDirection(), (Integer) get(RET_STATUS));
	}
	
	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}
	
	public void printSaveTime(String millisElapsedOrigin) {
		// Offsets are relative to the origin, which is passed as a decimal string. With origin
		// "1000" and an elapsed value of 250, the start is 1250. A non-numeric origin makes
		// Long.valueOf throw, and a null start or end offset fails when it is unboxed.
		long startCallTime = Long.valueOf(millisElapsedOrigin) + getMilisecsElapsed();
		long endCallTime = Long.valueOf(millisElapsedOrigin) + getEndMilisecsElapsed();
		// A missing active time becomes 0, which the format call prints as "-". A sum that happens
		// to be exactly 0 also prints as "-".
		long activeTime = (getActiveTime() != null ? Long.valueOf(millisElapsedOrigin) + getActiveTime() : 0);
		SdkCore.instance.logManager.defaultTarget.log(CommonUtils.formatUs("Call logged>> Start:%s (Access Time: %s); Active: %s; End:%s (RetDuration: %s)",
				DateFormats.formatMillis(startCallTime),
				getAccessTime(),
				activeTime == 0 ? "-" : DateFormats.formatMillis(activeTime),
				DateFormats.formatMillis(endCallTime),
				getRetDuration()));
	}

	/**
	 * Encodes through the current direction, so setDirection must run first or the stored code
	 * will not match what getAccessStatus decodes.
	 */
	public void setAccessStatus(CallStatus value) {
		set(ACCESS_STATUS, CallStatus.toValue(getDirection(), value));
	}
	
	public void setAccessTime(Integer value) {
		set(ACCESS_TIME, value);
	}
	
	public void setActiveTime(Integer value) {
		set(ACTIVE_TIME, value);
	}
	
	public void setDirection(CallDirection value) {
		set(DIRECTION, CallDirection.toValue(value));
	}
	
	public void setEndMilisecsElapsed(Integer value) {
		set(END_MILISECS_ELAPSED, value);
	}
	
	public void setHorizontalAccuracy(Double value) {
		set(HORIZONTAL_ACCURACY, value);
	}
	
	public void setInitTimestamp(Long value) {
		set(INIT_TIMESTAMP, value);
	}
	
	public void setLatitude(Double value) {
		set(LATITUDE, value);
	}
	
	public void setLongitude(Double value) {
		set(LONGITUDE, value);
	}
	
	public void setMilisecsElapsed(Integer value) {
		set(MILISECS_ELAPSED, value);
	}
	
	public void setRetDuration(Integer value) {
		set(RET_DURATION, value);
	}
	
	/**
	 * Same ordering rule as setAccessStatus: the direction already stored decides the code that is
	 * written.
	 */
	public void setRetStatus(RetainabilityStatus value) {
		set(RET_STATUS, RetainabilityStatus.toValue(getDirection(), value));
	}
	
	public void setSessionId(Integer value) {
		set(SESSION_ID, value);
	}

}
