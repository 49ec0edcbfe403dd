/*
 * Holds one stored device event report, identified jointly by user id, event type code and
 * timestamp text. Each static Object field is a distinct key token whose @Column annotation gives
 * the column name, its storage type and whether it belongs to the identity. Each accessor passes
 * its token to the inherited get or set and casts what comes back. The event type is the one field
 * that is translated: setType writes ReportEventType.toValue of the constant, and getType maps the
 * stored integer back through a fixed switch.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import app.call.model.ReportEventType;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class ReportEvent extends Entity {
	/**
	 * The three id=true columns, user_id, type and timestamp, together form the identity, so two
	 * events differ only if at least one of them differs; the type part is the integer code that
	 * setType writes.
	 */
	@Column(type = Column.Type.String, name = "user_id", id = true)
	public static final Object USER_ID = new Object();
	
	@Column(type = Column.Type.Integer, name = "type", id = true)
	public static final Object TYPE = new Object();
	
	/**
	 * The timestamp is kept as text here, whereas SecondsDeviceStats keys on a Long timestamp.
	 */
	@Column(type = Column.Type.String, name = "timestamp", id = true)
	public static final Object TIMESTAMP = new Object();
	
	@Column(type = Column.Type.Integer, name = "battery_level")
	public static final Object BATTERY_LEVEL = new Object();
	
	@Column(type = Column.Type.Integer, name = "cpu")
	public static final Object CPU = new Object();
	
	@Column(type = Column.Type.String, name = "used_app")
	public static final Object USED_APP = new Object();
	
	@Column(type = Column.Type.Integer, name = "init_battery")
	public static final Object INIT_BATTERY = new Object();
	
	@Column(type = Column.Type.Integer, name = "drainage_period")
	public static final Object DRAINAGE_PERIOD = new Object();
	
	@Column(type = Column.Type.Long, name = "uptime_millis")
	public static final Object UPTIME_MILLIS = new Object();
	
	@Column(type = Column.Type.Boolean, name = "data_enabled")
	public static final Object DATA_ENABLED = new Object();
	
	@Column(type = Column.Type.String, name = "pdp_cause")
	public static final Object PDP_CAUSE = new Object();
	
	@Column(type = Column.Type.Boolean, name = "read")
	public static final Object READ = new Object();
	
	@Column(type = Column.Type.Long, name = "free_storage")
	public static final Object FREE_STORAGE = new Object();
	
	@Column(type = Column.Type.Long, name = "total_storage")
	public static final Object TOTAL_STORAGE = new Object();
	
	@Column(type = Column.Type.Long, name = "data_consumed")
	public static final Object DATA_CONSUMED = new Object();
	
	@Column(type = Column.Type.String, name = "apn")
	public static final Object APN = new Object();
	
	@Column(type = Column.Type.Long, name = "data_plan")
	public static final Object DATA_PLAN = new Object();
	
	/**
	 * Each plain getter casts the stored object to the Java type of its column, so a null stored
	 * value comes back as null and a value of another type raises ClassCastException at the cast.
	 */
	public String getAPN() {
		return (String) get(APN);
	}
	
	public Integer getBatteryLevel() {
		return (Integer) get(BATTERY_LEVEL);
	}
	
	public Integer getCpu() {
		return (Integer) get(CPU);
	}
	
	public Long getDataConsumed() {
		return (Long) get(DATA_CONSUMED);
	}
	
	public Boolean getDataEnabled() {
		return (Boolean) get(DATA_ENABLED);
	}
	
	public Long getDataPlan() {
		return (Long) get(DATA_PLAN);
	}
	
	public Integer getDrainagePeriod() {
		return (Integer) get(DRAINAGE_PERIOD);
	}
	
	public Long getFreeStorage() {
		return (Long) get(FREE_STORAGE);
	}
	
	public Integer getInitBattery() {
		return (Integer) get(INIT_BATTERY);
	}
	
	public String getPdpCause() {
		return (String) get(PDP_CAUSE);
	}
	
	public String getTimestamp() {
		return (String) get(TIMESTAMP);
	}
	
	public Long getTotalStorage() {
		return (Long) get(TOTAL_STORAGE);
	}
	
	/**
	 * A null code, or any code outside 1 to 11 (0 included), reads back as Unknown rather than
	 * failing. These cases must stay in step with ReportEventType.toValue, which setType uses to
	 * write. A constant whose written code is not listed here comes back as Unknown.
	 */
	public ReportEventType getType() {
		// The code is read as a boxed Integer so that an unset column can be seen as null.
		Integer type = (Integer) get(TYPE);
		ReportEventType ret = ReportEventType.Unknown;
		
		// Switching on a null Integer would unbox it and throw NullPointerException, so null skips
		// the switch and stays Unknown. For example, a stored 4 yields CallFail and a stored 12
		// yields Unknown.
		if (type != null) {
			switch (type) {
			case 1: ret = ReportEventType.MemoryLow; break;
			case 2: ret = ReportEventType.BatteryDrainage; break;
			case 3: ret = ReportEventType.HighTemperature; break;
			case 4: ret = ReportEventType.CallFail; break;
			case 5: ret = ReportEventType.CallDrop; break;
			case 6: ret = ReportEventType.PdpFail; break;
			case 7: ret = ReportEventType.PdpDrop; break;
			case 8: ret = ReportEventType.LowStorageAvailable; break;
			case 9: ret = ReportEventType.DataPlanLimit; break;
			case 10: ret = ReportEventType.DataPlanThreshold; break;
			case 11: ret = ReportEventType.MemoryLowOut; break;
			}
		}
		
		return ret;
	}
	
	public Long getUptimeMillis() {
		return (Long) get(UPTIME_MILLIS);
	}
	
	public String getUsedApp() {
		return (String) get(USED_APP);
	}
	
	
	public String getUserId() {
		return (String) get(USER_ID);
	}
	
	/**
	 * Returns a boxed Boolean that may be null, so a caller that uses it directly in a condition
	 * would unbox it and throw NullPointerException.
	 */
	public Boolean isRead() {
		return (Boolean) get(READ);
	}
	
	public void setAPN(String val) {
		set(APN, val);
	}
	
	public void setBatteryLevel(Integer val) {
		set(BATTERY_LEVEL, val);
	}
	
	public void setCpu(Integer val) {
		set(CPU, val);
	}
	
	public void setDataConsumed(Long val) {
		set(DATA_CONSUMED, val);
	}
	
	public void setDataEnabled(Boolean val) {
		set(DATA_ENABLED, val);
	}	
	
	public void setDataPlan(Long val) {
		set(DATA_PLAN, val);
	}	

	
	public void setDrainagePeriod(Integer val) {
		set(DRAINAGE_PERIOD, val);
	}
	
	public void setFreeStorage(Long val) {
		set(FREE_STORAGE, val);
	}
	
	public void setInitBattery(Integer val) {
		set(INIT_BATTERY, val);
	}
	
	public void setPdpCause(String val) {
		set(PDP_CAUSE, val);
	}
	
	public void setRead(Boolean val) {
		set(READ, val);
	}
	
	public void setTimestamp(String val) {
		set(TIMESTAMP, val);
	}	
	
	public void setTotalStorage(Long val) {
		set(TOTAL_STORAGE, val);
	}	
	
	/**
	 * A null argument is written as the code for Unknown, so this setter never stores a null type,
	 * which matters because type is one of the identity columns.
	 */
	public void setType(ReportEventType val) {
		if (val == null) {
			val = ReportEventType.Unknown;
		}
		
		set(TYPE, ReportEventType.toValue(val));
	}
	
	public void setUptimeMillis(Long val) {
		set(UPTIME_MILLIS, val);
	}
	
	public void setUsedApp(String val) {
		set(USED_APP, val);
	}
	
	public void setUserId(String val) {
		set(USER_ID, val);
	}	
}
