package ch.dorlevan.meltemex.core.persistence.entities;

import app.call.model.LicenseType;
import app.call.model.SessionTrigger;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Column.Type;
import ch.dorlevan.persistence.Entity;

/**
 * Row for one logging session of a client, keyed by install_id and session_id. Its parts are
 * SessionPart rows with the same keys.
 */
public class Session extends Entity {

	/**
	 * Status values are stored as the codes of toDbValue, not by ordinal. SessionPart uses the same
	 * codes.
	 */
	public enum SessionStatus {
		Logging, Closing, WaitingFlush, Flushed;

		public static Integer toDbValue(final SessionStatus status) {
			if (status == null) {
				return null;
			}
			switch (status) {
			case Logging:
				return 1;
			case Closing:
				return 2;
			case WaitingFlush:
				return 3;
			default:
				return 4;
			}
		}

		public static SessionStatus fromDbValue(final Integer value) {
			if (value == null) {
				return null;
			}
			switch (value) {
			case 1:
				return Logging;
			case 2:
				return Closing;
			case 3:
				return WaitingFlush;
			case 4:
				return Flushed;
			default:
				throw new IllegalStateException("Unknown SessionStatus value " + value);
			}
		}
	}

	@Column(name = "install_id", type = Type.String, id = true)
	public final static Object INSTALL_ID = new Object();

	@Column(name = "session_id", type = Type.Integer, id = true)
	public final static Object SESSION_ID = new Object();

	@Column(name = "status", type = Type.Integer)
	public final static Object STATUS = new Object();

	@Column(name = "license", type = Type.Integer)
	private final static Object LICENSE = new Object();

	@Column(name = "session_trigger", type = Type.Integer)
	public final static Object SESSION_TRIGGER = new Object();

	@Column(name = "invalidated", type = Type.Boolean)
	public final static Object INVALIDATED = new Object();

	@Column(name = "tries", type = Type.Integer)
	private final static Object TRIES = new Object();

	@Column(name = "db_id", type = Type.Integer)
	private final static Object DB_ID = new Object();

	@Column(name = "part_count", type = Type.Integer)
	private final static Object PART_COUNT = new Object();

	@Column(name = "only_call_task", type = Type.Boolean)
	private final static Object ONLY_CALL_TASK = new Object();

	@Column(name = "power_on_detected", type = Type.Boolean)
	private final static Object POWER_ON_DETECTED = new Object();

	@Column(name = "meltemex_version", type = Type.String)
	private final static Object MELTEMEX_VERSION = new Object();

	@Column(name = "daily_timestamp", type = Type.String)
	private final static Object DAILY_TIMESTAMP = new Object();

	@Column(name = "user_profile", type = Type.String)
	private final static Object USER_PROFILE = new Object();

	@Column(name = "data_technologies", type = Type.Integer)
	private final static Object DATA_TECHNOLOGIES = new Object();

	@Column(name = "last_time_flushed", type = Type.Long)
	private final static Object LAST_TIME_FLUSHED = new Object();

	@Column(name = "update_version_detected", type = Type.Boolean)
	private final static Object UPDATE_VERSION_DETECTED = new Object();

	@Column(name = "old_version", type = Type.String)
	private final static Object OLD_VERSION = new Object();

	@Column(name = "new_version", type = Type.String)
	private final static Object NEW_VERSION = new Object();

	public String getDailyTimestamp() {
		return (String) this.get(DAILY_TIMESTAMP);
	}

	public Integer getDataTechnologies() {
		return (Integer) this.get(DATA_TECHNOLOGIES);
	}

	public Integer getDbId() {
		return (Integer) this.get(DB_ID);
	}

	public String getInstallId() {
		return (String) this.get(INSTALL_ID);
	}

	public Boolean getInvalidated() {
		return (Boolean) this.get(INVALIDATED);
	}

	public Long getLastTimeFlushed() {
		return (Long) this.get(LAST_TIME_FLUSHED);
	}

	public LicenseType getLicense() {
		return LicenseType.fromParcelValue((Integer) this.get(LICENSE));
	}

	public String getMelteMexVersion() {
		return (String) this.get(MELTEMEX_VERSION);
	}

	public String getNewVersion() {
		return (String) this.get(NEW_VERSION);
	}

	public String getOldVersion() {
		return (String) this.get(OLD_VERSION);
	}

	public Boolean getOnlyCallTask() {
		return (Boolean) this.get(ONLY_CALL_TASK);
	}

	public Integer getPartCount() {
		return (Integer) this.get(PART_COUNT);
	}

	public Boolean getPowerOnDetected() {
		return (Boolean) this.get(POWER_ON_DETECTED);
	}

	public Integer getSessionId() {
		return (Integer) this.get(SESSION_ID);
	}

	public SessionTrigger getSessionTrigger() {
		return SessionTrigger.fromValue((Integer) this.get(SESSION_TRIGGER));
	}

	public SessionStatus getStatus() {
		return SessionStatus.fromDbValue((Integer) this.get(STATUS));
	}

	public Integer getTries() {
		return (Integer) this.get(TRIES);
	}

	public Boolean getUpdateVersionDetected() {
		return (Boolean) this.get(UPDATE_VERSION_DETECTED);
	}

	public String getUserProfile() {
		return (String) this.get(USER_PROFILE);
	}

	public void setDailyTimestamp(final String value) {
		this.set(DAILY_TIMESTAMP, value);
	}

	public void setDataTechnologies(final Integer value) {
		this.set(DATA_TECHNOLOGIES, value);
	}

	public void setDbId(final Integer value) {
		this.set(DB_ID, value);
	}

	public void setInstallId(final String value) {
		this.set(INSTALL_ID, value);
	}

	public void setInvalidated(final Boolean value) {
		this.set(INVALIDATED, value);
	}

	public void setLastTimeFlushed(final Long value) {
		this.set(LAST_TIME_FLUSHED, value);
	}

	public void setLicense(final LicenseType license) {
		this.set(LICENSE, LicenseType.toParcelValue(license));
	}

	public void setMelteMexVersion(final String value) {
		this.set(MELTEMEX_VERSION, value);
	}

	public void setNewVersion(final String value) {
		this.set(NEW_VERSION, value);
	}

	public void setOldVersion(final String value) {
		this.set(OLD_VERSION, value);
	}

	public void setOnlyCallTask(final Boolean value) {
		this.set(ONLY_CALL_TASK, value);
	}

	public void setPartCount(final Integer value) {
		this.set(PART_COUNT, value);
	}

	public void setPowerOnDetected(final Boolean value) {
		this.set(POWER_ON_DETECTED, value);
	}

	public void setSessionId(final Integer value) {
		this.set(SESSION_ID, value);
	}

	public void setSessionTrigger(final SessionTrigger trigger) {
		this.set(SESSION_TRIGGER, SessionTrigger.toValue(trigger));
	}

	public void setStatus(final SessionStatus status) {
		this.set(STATUS, SessionStatus.toDbValue(status));
	}

	public void setTries(final Integer value) {
		this.set(TRIES, value);
	}

	public void setUpdateVersionDetected(final Boolean value) {
		this.set(UPDATE_VERSION_DETECTED, value);
	}

	public void setUserProfile(final String userProfile) {
		this.set(USER_PROFILE, userProfile);
	}
}
