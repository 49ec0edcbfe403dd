package ch.dorlevan.meltemex.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Device and subscriber identity, one row per session.
 */
public class LogMobile extends Entity {
	@Column(id = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();
	@Column(name = "imei", type = Column.Type.String)
	private static final Object IMEI = new Object();
	@Column(name = "imsi", type = Column.Type.String)
	private static final Object IMSI = new Object();

	public String getImei() {
		return (String) get(IMEI);
	}

	public String getImsi() {
		return (String) get(IMSI);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public void setImei(String value) {
		set(IMEI, value);
	}

	public void setImsi(String value) {
		set(IMSI, value);
	}

	public void setSessionId(Integer value) {
		set(SESSION_ID, value);
	}
}
