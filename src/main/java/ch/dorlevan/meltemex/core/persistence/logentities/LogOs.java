package ch.dorlevan.meltemex.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Operating system and storage state, one row per session.
 */
public class LogOs extends Entity {
	@Column(id = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();
	@Column(name = "name", type = Column.Type.String)
	private static final Object NAME = new Object();
	@Column(name = "version", type = Column.Type.String)
	private static final Object VERSION = new Object();
	@Column(name = "kernel_version", type = Column.Type.String)
	private static final Object KERNEL_VERSION = new Object();
	@Column(name = "build_number", type = Column.Type.String)
	private static final Object BUILD_NUMBER = new Object();
	@Column(name = "default_web_browser", type = Column.Type.String)
	private static final Object DEFAULT_WEB_BROWSER = new Object();
	@Column(name = "ac_power", type = Column.Type.Integer)
	private static final Object AC_POWER = new Object();
	@Column(name = "battery_level", type = Column.Type.Integer)
	private static final Object BATTERY_LEVEL = new Object();
	@Column(name = "free_int_storage", type = Column.Type.Long)
	private static final Object FREE_INT_STORAGE = new Object();
	@Column(name = "total_int_storage", type = Column.Type.Long)
	private static final Object TOTAL_INT_STORAGE = new Object();

	public Integer getAcPower() {
		return (Integer) get(AC_POWER);
	}

	public Integer getBatteryLevel() {
		return (Integer) get(BATTERY_LEVEL);
	}

	public String getBuildNumber() {
		return (String) get(BUILD_NUMBER);
	}

	public String getDefaultWebBrowser() {
		return (String) get(DEFAULT_WEB_BROWSER);
	}

	public Long getFreeIntStorage() {
		return (Long) get(FREE_INT_STORAGE);
	}

	public String getKernelVersion() {
		return (String) get(KERNEL_VERSION);
	}

	public String getName() {
		return (String) get(NAME);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public Long getTotalIntStorage() {
		return (Long) get(TOTAL_INT_STORAGE);
	}

	public String getVersion() {
		return (String) get(VERSION);
	}

	public void setAcPower(Integer value) {
		set(AC_POWER, value);
	}

	public void setBatteryLevel(Integer value) {
		set(BATTERY_LEVEL, value);
	}

	public void setBuildNumber(String value) {
		set(BUILD_NUMBER, value);
	}

	public void setDefaultWebBrowser(String value) {
		set(DEFAULT_WEB_BROWSER, value);
	}

	public void setFreeIntStorage(Long value) {
		set(FREE_INT_STORAGE, value);
	}

	public void setKernelVersion(String value) {
		set(KERNEL_VERSION, value);
	}

	public void setName(String value) {
		set(NAME, value);
	}

	public void setSessionId(Integer value) {
		set(SESSION_ID, value);
	}

	public void setTotalIntStorage(Long value) {
		set(TOTAL_INT_STORAGE, value);
	}

	public void setVersion(String value) {
		set(VERSION, value);
	}
}
