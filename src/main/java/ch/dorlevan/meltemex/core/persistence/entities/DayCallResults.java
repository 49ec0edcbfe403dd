/*
 * Holds one call outcome as an Entity row keyed by install_id together with init_timestamp, the
 * two columns marked id = true. Location, timing, roaming and accuracy fields are read and written
 * as plain casts. Direction, access status and retainability status are stored as integers and
 * converted through CallDirection, CallStatus and RetainabilityStatus. Both status conversions
 * also take the call's direction, read from the stored direction column at the moment of the call.
 * So set the direction before either status, and leave it unchanged so a later read uses the same
 * direction the write did.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import app.call.model.CallDirection;
import app.call.model.CallStatus;
import app.call.model.RetainabilityStatus;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class DayCallResults extends Entity {
	/**
	 * Unlike in Config, these keys are public, so code outside this class can also pass them to
	 * get and set. install_id and init_timestamp are both id columns, so together they identify a
	 * row.
	 */
	@Column(name = "install_id", id = true, type = Column.Type.String)
	public static final Object INSTALL_ID = new Object();
	@Column(name = "init_timestamp", id = true, type = Column.Type.Long)
	public static final Object INIT_TIMESTAMP = new Object();
	@Column(name = "day_id", type = Column.Type.Integer)
	public static final Object DAY_ID = new Object();
	@Column(name = "latitude", type = Column.Type.Double)
	public static final Object LATITUDE = new Object();
	@Column(name = "longitude", type = Column.Type.Double)
	public static final Object LONGITUDE = new Object();
	/**
	 * Holds the output of CallDirection.toValue. getAccessStatus and getRetStatus convert their
	 * own integers together with this direction.
	 */
	@Column(name = "direction", type = Column.Type.Integer)
	public static final Object DIRECTION = new Object();
	@Column(name = "access_status", type = Column.Type.Integer)
	public static final Object ACCESS_STATUS = new Object();
	@Column(name = "access_time", type = Column.Type.Integer)
	public static final Object ACCESS_TIME = new Object();
	@Column(name = "active_time", type = Column.Type.Integer)
	public static final Object ACTIVE_TIME = new Object();
	@Column(name = "ret_status", type = Column.Type.Integer)
	public static final Object RET_STATUS = new Object();
	@Column(name = "ret_duration", type = Column.Type.Integer)
	public static final Object RET_DURATION = new Object();
	@Column(name = "ret_duration_for_my_usage", type = Column.Type.Integer)
	public static final Object RET_DURATION_FOR_MY_USAGE = new Object();
	@Column(name = "roaming", type = Column.Type.Boolean)
	public static final Object ROAMING = new Object();
	@Column(name = "horizontalAccuracy", type = Column.Type.Double)
	public static final Object HORIZONTAL_ACCURACY = new Object();
	
	
	public DayCallResults() {
		super();
	}
	
	/**
	 * Return the access status of the current call
	 */
	public CallStatus getAccessStatus() {
		// Calls getDirection first, so the raw access_status number is converted under whatever
		// direction is stored at this moment.
		return CallStatus.fromValue(this.getDirection(), (Integer) this.get(DayCallResults.ACCESS_STATUS));
	}
	
	public Integer getAccessTime() {
		return (Integer) this.get(DayCallResults.ACCESS_TIME);
	}
	
	public Integer getActiveTime() {
		return (Integer) this.get(DayCallResults.ACTIVE_TIME);
	}
	
	public Integer getDayId() {
		return (Integer) this.get(DayCallResults.DAY_ID);
	}
	
	public CallDirection getDirection() {
		return CallDirection.fromValue((Integer) this.get(DayCallResults.DIRECTION));
	}
	
	public Double getHorizontalAccuracy() {
		return (Double) this.get(DayCallResults.HORIZONTAL_ACCURACY);
	}
	
	/**
	 * The cast to Long matches the Long type declared on init_timestamp, unlike the Integer casts
	 * used for the time and duration columns.
	 */
	public Long getInitTimestamp() {
		return (Long) this.get(DayCallResults.INIT_TIMESTAMP);
	}
	
	public String getInstallId() {
		return (String) this.get(DayCallResults.INSTALL_ID);
	}
	
	public Double getLatitude() {
		return (Double) this.get(DayCallResults.LATITUDE);
	}
	
	public Double getLongitude() {
		return (Double) this.get(DayCallResults.LONGITUDE);
	}
	
	public Integer getRetDuration() {
		return (Integer) this.get(DayCallResults.RET_DURATION);
	}
	
	public Integer getRetDurationForMyUsage() {
		return (Integer) this.get(DayCallResults.RET_DURATION_FOR_MY_USAGE);
	}
	
	/** Return the retainability status of the call */
	public RetainabilityStatus getRetStatus() {
		// Like getAccessStatus, this depends on the direction stored when it is called, not on the
		// one stored when ret_status was written.
		return RetainabilityStatus.fromValue(this.getDirection(), (Integer) this.get(DayCallResults.RET_STATUS));
	}
	
	public Boolean getRoaming() {
		return (Boolean) this.get(DayCallResults.ROAMING);
	}
	
	/**
	 * Set the access status of the current call
	 */
	public void setAccessStatus(CallStatus status) {
		// Encodes with the currently stored direction. Setting the direction afterwards leaves
		// this number in place, while later reads convert it under the new direction.
		this.set(DayCallResults.ACCESS_STATUS, CallStatus.toValue(this.getDirection(), status));
	}
	
	public void setAccessTime(Integer accessTime) {
		this.set(DayCallResults.ACCESS_TIME, accessTime);
	}
	
	public void setActiveTime(Integer activeTime) {
		this.set(DayCallResults.ACTIVE_TIME, activeTime);
	}
	
	public void setDayId(Integer dayId) {
		this.set(DayCallResults.DAY_ID, dayId);
	}
	
	public void setDirection(CallDirection direction) {
		// Changing the direction after the statuses are set does not re-encode access_status or
		// ret_status.
		this.set(DayCallResults.DIRECTION, CallDirection.toValue(direction));
	}
	
	public void setHorizontalAccuracy(Double horizontalAccuracy) {
		this.set(DayCallResults.HORIZONTAL_ACCURACY, horizontalAccuracy);
	}
	
	public void setInitTimestamp(Long initTimestamp) {
		this.set(DayCallResults.INIT_TIMESTAMP, initTimestamp);
	}
	
	public void setInstallId(String installId) {
		this.set(DayCallResults.INSTALL_ID, installId);
	}
	
	public void setLatitude(Double latitude) {
		this.set(DayCallResults.LATITUDE, latitude);
	}
	
	public void setLongitude(Double longitude) {
		this.set(DayCallResults.LONGITUDE, longitude);
	}
	
	public void setRetDuration(Integer retDuration) {
		this.set(DayCallResults.RET_DURATION, retDuration);
	}
	
	public void setRetDurationForMyUsage(Integer retDurationForMyUsage) {
		this.set(DayCallResults.RET_DURATION_FOR_MY_USAGE, retDurationForMyUsage);
	}
	
	/** Set the retainability status of the call */
	public void setRetStatus(RetainabilityStatus status) {
		// Encodes with the direction stored at this moment, so setDirection should come first, as
		// with setAccessStatus.
		this.set(DayCallResults.RET_STATUS, RetainabilityStatus.toValue(this.getDirection(), status));
	}
	
	public void setRoaming(Boolean roaming) {
		this.set(DayCallResults.ROAMING, roaming);
	}
}
