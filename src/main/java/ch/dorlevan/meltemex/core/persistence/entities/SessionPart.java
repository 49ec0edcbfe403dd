package ch.dorlevan.meltemex.core.persistence.entities;

import app.call.model.TriggerReason;

import ch.dorlevan.meltemex.core.persistence.entities.Session.SessionStatus;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Column.Type;
import ch.dorlevan.persistence.Entity;

/**
 * One part of a session, keyed by install_id, session_id and part_id. The part spans start_sec to
 * end_sec, counted from the session start.
 */
public class SessionPart extends Entity {

	@Column(name = "install_id", type = Type.String, id = true)
	public final static Object INSTALL_ID = new Object();

	@Column(name = "session_id", type = Type.Integer, id = true)
	public final static Object SESSION_ID = new Object();

	@Column(name = "part_id", type = Type.Integer, id = true)
	public final static Object PART_ID = new Object();

	@Column(name = "status", type = Type.Integer)
	public final static Object STATUS = new Object();

	@Column(name = "start_sec", type = Type.Integer)
	private final static Object START_SEC = new Object();

	@Column(name = "end_sec", type = Type.Integer)
	private final static Object END_SEC = new Object();

	@Column(name = "part_trigger", type = Type.Integer)
	private final static Object PART_TRIGGER = new Object();

	public Integer getEndSec() {
		return (Integer) this.get(END_SEC);
	}

	public String getInstallId() {
		return (String) this.get(INSTALL_ID);
	}

	public Integer getPartId() {
		return (Integer) this.get(PART_ID);
	}

	/**
	 * A part with no trigger reads as null.
	 */
	public TriggerReason getPartTrigger() {
		final Integer code = (Integer) this.get(PART_TRIGGER);
		return code == null ? null : TriggerReason.fromCode(code);
	}

	public Integer getSessionId() {
		return (Integer) this.get(SESSION_ID);
	}

	public Integer getStartSec() {
		return (Integer) this.get(START_SEC);
	}

	public SessionStatus getStatus() {
		return SessionStatus.fromDbValue((Integer) this.get(STATUS));
	}

	public void setEndSec(final Integer value) {
		this.set(END_SEC, value);
	}

	public void setInstallId(final String value) {
		this.set(INSTALL_ID, value);
	}

	public void setPartId(final Integer value) {
		this.set(PART_ID, value);
	}

	public void setPartTrigger(final TriggerReason reason) {
		this.set(PART_TRIGGER, TriggerReason.getCode(reason));
	}

	public void setSessionId(final Integer value) {
		this.set(SESSION_ID, value);
	}

	public void setStartSec(final Integer value) {
		this.set(START_SEC, value);
	}

	public void setStatus(final SessionStatus status) {
		this.set(STATUS, SessionStatus.toDbValue(status));
	}
}
