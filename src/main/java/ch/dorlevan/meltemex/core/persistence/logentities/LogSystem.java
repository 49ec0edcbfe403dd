package ch.dorlevan.meltemex.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * System load sample of a session, keyed by session_id and secs_elapsed; secs_delta is the span it
 * covers.
 */
public class LogSystem extends Entity {
	@Column(id = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();
	@Column(id = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();
	@Column(name = "secs_delta", type = Column.Type.Integer)
	private static final Object SECS_DELTA = new Object();
	@Column(name = "ac_power", type = Column.Type.Integer)
	private static final Object AC_POWER = new Object();
	@Column(name = "battery_level", type = Column.Type.Integer)
	private static final Object BATTERY_LEVEL = new Object();
	@Column(name = "cpu_load", type = Column.Type.Integer)
	private static final Object CPU_LOAD = new Object();
	@Column(name = "ram_usage", type = Column.Type.Integer)
	private static final Object RAM_USAGE = new Object();
	@Column(name = "foreground_process", type = Column.Type.String)
	private static final Object FOREGROUND_PROCESS = new Object();

	public Integer getAcPower() {
		return (Integer) get(AC_POWER);
	}

	public Integer getBatteryLevel() {
		return (Integer) get(BATTERY_LEVEL);
	}

	public Integer getCpuLoad() {
		return (Integer) get(CPU_LOAD);
	}

	public String getForegroundProcess() {
		return (String) get(FOREGROUND_PROCESS);
	}

	public Integer getRamUsage() {
		return (Integer) get(RAM_USAGE);
	}

	public Integer getSecsDelta() {
		return (Integer) get(SECS_DELTA);
	}

	public Integer getSecsElapsed() {
		return (Integer) get(SECS_ELAPSED);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public void setAcPower(Integer value) {
		set(AC_POWER, value);
	}

	public void setBatteryLevel(Integer value) {
		set(BATTERY_LEVEL, value);
	}

	public void setCpuLoad(Integer value) {
		set(CPU_LOAD, value);
	}

	public void setForegroundProcess(String value) {
		set(FOREGROUND_PROCESS, value);
	}

	public void setRamUsage(Integer value) {
		set(RAM_USAGE, value);
	}

	public void setSecsDelta(Integer value) {
		set(SECS_DELTA, value);
	}

	public void setSecsElapsed(Integer value) {
		set(SECS_ELAPSED, value);
	}

	public void setSessionId(Integer value) {
		set(SESSION_ID, value);
	}
}
