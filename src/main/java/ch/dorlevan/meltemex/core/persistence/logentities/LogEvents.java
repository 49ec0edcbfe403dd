/*
 * Stores one logged event as a persistence row keyed by session id, an elapsed-millisecond time
 * and a received time, with the annotated static markers acting as column keys for the Entity base
 * class's get and set. fillParameters copies measurement fields from an EventReport. setId chooses
 * the key time, then bumps the received time until the full key is free in the repository, so the
 * key is only settled once setId returns.
 */
package ch.dorlevan.meltemex.core.persistence.logentities;

import app.events.EventReport;
import app.call.model.RadioTech;
import app.persistence.Repository;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogEvents extends Entity {
	/**
	 * All three columns flagged id here form the key, so two events are distinct when their
	 * session, elapsed time or received time differs.
	 */
	@Column(name = "milisecs_elapsed", type = Column.Type.Long, id = true)
	public static final Object MILISECS_ELAPSED = new Object();
	
	@Column(name = "session_id", type = Column.Type.Integer, id = true)
	public static final Object SESSION_ID = new Object();
	
	@Column(name = "receivedTimeMillis", type = Column.Type.Long, id = true)
	private static final Object RECEIVED_MILLIS = new Object();
	
	@Column(name = "name", type = Column.Type.String)
	public static final Object NAME = new Object();
	
	@Column(name = "params", type = Column.Type.String)
	public static final Object PARAMS = new Object();
	
	@Column(name = "trackParams", type = Column.Type.String)
	public static final Object TRACK_PARAMS = new Object();
	
	@Column(name = "user_activity", type = Column.Type.Boolean)
	public static final Object USER_ACTIVITY = new Object();
	
	@Column(name = "rat", type = Column.Type.Integer)
	public static final Object RAT = new Object();
	
	@Column(name = "lac", type = Column.Type.Integer)
	public static final Object LAC = new Object();
	
	@Column(name = "cell_id", type = Column.Type.Integer)
	public static final Object CELL_ID = new Object();
	
	@Column(name = "rxlev", type = Column.Type.Integer)
	public static final Object RXLEV = new Object();
	
	@Column(name = "rscp", type = Column.Type.Integer)
	public static final Object RSCP = new Object();
	
	@Column(name = "rsrp", type = Column.Type.Integer)
	public static final Object RSRP = new Object();
	
	@Column(name = "ecio", type = Column.Type.Integer)
	public static final Object ECIO = new Object();
	
	@Column(name = "traffic", type = Column.Type.Long)
	public static final Object TRAFFIC = new Object();
	
	@Column(name = "battery_level", type = Column.Type.Integer)
	public static final Object BATTERY_LEVEL = new Object();
	
	@Column(name = "ac_power", type = Column.Type.Boolean)
	public static final Object AC_POWER = new Object();
	
	@Column(name = "ram", type = Column.Type.Integer)
	public static final Object RAM = new Object();
	
	@Column(name = "cpu", type = Column.Type.Integer)
	public static final Object CPU = new Object();
	
	@Column(name = "foreground_process", type = Column.Type.String)
	public static final Object FOREGROUND_PROCESS = new Object();
	
	@Column(name = "speed", type = Column.Type.Double)
	public static final Object SPEED = new Object();
	

	/**
	 * eventReport must be non-null, since its fields are read directly. Each report field goes
	 * into the column its setter names, and params takes the report buffer's toString.
	 */
	public void fillParameters(EventReport eventReport) {
		setParams(eventReport.buffer.toString());
		setUserActivity(eventReport.getUserPresent());
		
		// setRat converts through RadioTech.toValue, so the column holds the integer code that
		// getRat decodes with fromValue.
		setRat(eventReport.radioType);
		setLac(eventReport.dataStatus);
		setCellId(eventReport.voiceStatus);
		setRxLev(eventReport.signal2g);
		setRscp(eventReport.signal3g);
		setRsrp(eventReport.signal4g);
		// Ecio is written as null on every fill, so any value set earlier is cleared.
		setEcio(null);
		setTraffic(eventReport.simTimestamp);
		setBatteryLevel(eventReport.simSlot);
		setAcPower(eventReport.roaming);
		setRam(eventReport.mnc);
		setCpu(eventReport.mcc);
		setForegroundProcess(eventReport.operatorName);
		setSpeed(eventReport.altitudeMeters);
	}
	
	public Boolean getAcPower() {
		return (Boolean) get(AC_POWER);
	}
	
	public Integer getBatteryLevel() {
		return (Integer) get(BATTERY_LEVEL);
	}
	
	public Integer getCellId() {
		return (Integer) get(CELL_ID);
	}
	
	public Integer getCpu() {
		return (Integer) get(CPU);
	}
	
	public Integer getEcio() {
		return (Integer) get(ECIO);
	}
	
	public String getForegroundProcess() {
		return (String) get(FOREGROUND_PROCESS);
	}
	
	public Integer getLac() {
		return (Integer) get(LAC);
	}
	
	public Long getMilisecsElapsed() {
		return (Long) get(MILISECS_ELAPSED);
	}
	
	public String getName() {
		return (String) get(NAME);
	}
	
	public String getParams() {
		return (String) get(PARAMS);
	}
	
	public Integer getRam() {
		return (Integer) get(RAM);
	}
	
	public RadioTech getRat() {
		return RadioTech.fromValue((Integer) get(RAT));
	}
	
	public Long getReceivedMillis() {
		return (Long) get(RECEIVED_MILLIS);
	}
	
	public Integer getRscp() {
		return (Integer) get(RSCP);
	}
	
	public Integer getRsrp() {
		return (Integer) get(RSRP);
	}
	
	public Integer getRxLev() {
		return (Integer) get(RXLEV);
	}
	
	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}
	
	public Double getSpeed() {
		return (Double) get(SPEED);
	}
	
	public String getTrackParams() {
		return (String) get(TRACK_PARAMS);
	}
	
	public Long getTraffic() {
		return (Long) get(TRAFFIC);
	}
	
	public Boolean getUserActivity() {
		return (Boolean) get(USER_ACTIVITY);
	}
	
	public void setAcPower(Boolean value) {
		set(AC_POWER, value);
	}
	
	public void setBatteryLevel(Integer value) {
		set(BATTERY_LEVEL, value);
	}
	
	public void setCellId(Integer value) {
		set(CELL_ID, value);
	}
	
	public void setCpu(Integer value) {
		set(CPU, value);
	}
	
	public void setEcio(Integer value) {
		set(ECIO, value);
	}
	
	public void setForegroundProcess(String value) {
		set(FOREGROUND_PROCESS, value);
	}
	
	/**
	 * Example: with a non-null report whose event uses received time, a received time of 5000 and
	 * an elapsed time of 120, the elapsed-time column holds 5000. With a null report it holds 120.
	 * Inside the parentheses, && binds tighter than ||, so usesReceivedTime alone picks the
	 * received time even when a user is present.
	 */
	public void setId(Repository<LogEvents> eventsRepo, Integer sessionId, long milisecsElapsed, long receivedTimeMillis, EventReport eventReport) {
		// The received time is used as the key time unless the event is timed by elapsed time
		long milis = eventReport != null && (!eventReport.getUserPresent() && !eventReport.event.usesElapsedTime || eventReport.event.usesReceivedTime)
				? receivedTimeMillis
				: milisecsElapsed;
		
		set(SESSION_ID, sessionId);
		set(MILISECS_ELAPSED, milis);
		// Probing starts from the real received time and adds 1 ms per collision. If rows at 5000
		// and 5001 already exist, this row is keyed at 5002, and the stored received time drifts
		// from the real one by the number of collisions.
		long myTimeMillis = receivedTimeMillis;
		// Advances the received time until no stored event has the same key
		while (true) {
			set(RECEIVED_MILLIS, myTimeMillis);
			// findById looks up by the id columns already set on this object, which is why
			// SESSION_ID and MILISECS_ELAPSED are set before the loop.
			LogEvents existing = eventsRepo.findById(this);
			if (existing == null) {
				eventsRepo.remove(existing);
				return;
			}
			// The loop has no upper bound; it keeps going until a free received time is found.
			myTimeMillis++;
		}
	}
	
	public void setLac(Integer value) {
		set(LAC, value);
	}
	
	/**
	 * Writes the elapsed-time key column directly, without the collision probing that setId
	 * performs on the received time.
	 */
	public void setMilisecsElapsed(Long value) {
		set(MILISECS_ELAPSED, value);
	}
	
	public void setName(String value) {
		set(NAME, value);
	}
	
	public void setParams(String value) {
		set(PARAMS, value);
	}
	
	public void setRam(Integer value) {
		set(RAM, value);
	}
	
	public void setRat(RadioTech value) {
		set(RAT, RadioTech.toValue(value));
	}
	
	public void setRscp(Integer value) {
		set(RSCP, value);
	}
	
	public void setRsrp(Integer value) {
		set(RSRP, value);
	}
	
	public void setRxLev(Integer value) {
		set(RXLEV, value);
	}
	
	public void setSessionId(Integer value) {
		set(SESSION_ID, value);
	}
	
	public void setSpeed(Double value) {
		set(SPEED, value);
	}
	
	public void setTrackParams(String value) {
		set(TRACK_PARAMS, value);
	}
	
	public void setTraffic(Long value) {
		set(TRAFFIC, value);
	}
	
	public void setUserActivity(Boolean value) {
		set(USER_ACTIVITY, value);
	}
	
}
