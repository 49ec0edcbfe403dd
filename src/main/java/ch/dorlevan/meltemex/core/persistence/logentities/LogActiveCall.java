package ch.dorlevan.meltemex.core.persistence.logentities;

import app.call.model.CallDirection;
import app.call.model.CallStatus;
import app.call.model.RetainabilityStatus;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * One repetition of a call task of a job session, keyed by secs_elapsed and session_id. The
 * statuses are stored by name, so they do not depend on the order in which direction and status
 * are set.
 */
public class LogActiveCall extends Entity {
	@Column(id = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();
	@Column(id = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();
	@Column(name = "task_id", type = Column.Type.Integer)
	private static final Object TASK_ID = new Object();
	@Column(name = "task_group", type = Column.Type.Integer)
	private static final Object TASK_GROUP = new Object();
	@Column(name = "repetition", type = Column.Type.Integer)
	private static final Object REPETITION = new Object();
	@Column(name = "repetitions", type = Column.Type.Integer)
	private static final Object REPETITIONS = new Object();
	@Column(name = "activity_starts", type = Column.Type.Integer)
	private static final Object ACTIVITY_STARTS = new Object();
	@Column(name = "activity_ends", type = Column.Type.Integer)
	private static final Object ACTIVITY_ENDS = new Object();
	@Column(name = "phone_number", type = Column.Type.String)
	private static final Object PHONE_NUMBER = new Object();
	@Column(name = "direction", type = Column.Type.Integer)
	private static final Object DIRECTION = new Object();
	@Column(name = "access_status", type = Column.Type.String)
	private static final Object ACCESS_STATUS = new Object();
	@Column(name = "access_time", type = Column.Type.Integer)
	private static final Object ACCESS_TIME = new Object();
	@Column(name = "active_time", type = Column.Type.Integer)
	private static final Object ACTIVE_TIME = new Object();
	@Column(name = "configured_call_duration", type = Column.Type.Integer)
	private static final Object CONFIGURED_CALL_DURATION = new Object();
	@Column(name = "total_call_duration", type = Column.Type.Integer)
	private static final Object TOTAL_CALL_DURATION = new Object();
	@Column(name = "ret_status", type = Column.Type.String)
	private static final Object RET_STATUS = new Object();
	@Column(name = "ret_duration", type = Column.Type.Integer)
	private static final Object RET_DURATION = new Object();
	@Column(name = "token", type = Column.Type.String)
	private static final Object TOKEN = new Object();

	public CallStatus getAccessStatus() {
		String value = (String) get(ACCESS_STATUS);
		return value == null ? null : CallStatus.valueOf(value);
	}

	public Integer getAccessTime() {
		return (Integer) get(ACCESS_TIME);
	}

	public Integer getActiveTime() {
		return (Integer) get(ACTIVE_TIME);
	}

	public Integer getActivityEnds() {
		return (Integer) get(ACTIVITY_ENDS);
	}

	public Integer getActivityStarts() {
		return (Integer) get(ACTIVITY_STARTS);
	}

	public Integer getConfiguredCallDuration() {
		return (Integer) get(CONFIGURED_CALL_DURATION);
	}

	public CallDirection getDirection() {
		return CallDirection.fromValue((Integer) get(DIRECTION));
	}

	public String getPhoneNumber() {
		return (String) get(PHONE_NUMBER);
	}

	public Integer getRepetition() {
		return (Integer) get(REPETITION);
	}

	public Integer getRepetitions() {
		return (Integer) get(REPETITIONS);
	}

	public Integer getRetDuration() {
		return (Integer) get(RET_DURATION);
	}

	public RetainabilityStatus getRetStatus() {
		String value = (String) get(RET_STATUS);
		return value == null ? null : RetainabilityStatus.valueOf(value);
	}

	public Integer getSecsElapsed() {
		return (Integer) get(SECS_ELAPSED);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public Integer getTaskGroup() {
		return (Integer) get(TASK_GROUP);
	}

	public Integer getTaskId() {
		return (Integer) get(TASK_ID);
	}

	public String getToken() {
		return (String) get(TOKEN);
	}

	public Integer getTotalCallDuration() {
		return (Integer) get(TOTAL_CALL_DURATION);
	}

	public void setAccessStatus(CallStatus value) {
		set(ACCESS_STATUS, value == null ? null : value.name());
	}

	public void setAccessTime(Integer value) {
		set(ACCESS_TIME, value);
	}

	public void setActiveTime(Integer value) {
		set(ACTIVE_TIME, value);
	}

	public void setActivityEnds(Integer value) {
		set(ACTIVITY_ENDS, value);
	}

	public void setActivityStarts(Integer value) {
		set(ACTIVITY_STARTS, value);
	}

	public void setConfiguredCallDuration(Integer value) {
		set(CONFIGURED_CALL_DURATION, value);
	}

	public void setDirection(CallDirection value) {
		set(DIRECTION, CallDirection.toValue(value));
	}

	public void setPhoneNumber(String value) {
		set(PHONE_NUMBER, value);
	}

	public void setRepetition(Integer value) {
		set(REPETITION, value);
	}

	public void setRepetitions(Integer value) {
		set(REPETITIONS, value);
	}

	public void setRetDuration(Integer value) {
		set(RET_DURATION, value);
	}

	public void setRetStatus(RetainabilityStatus value) {
		set(RET_STATUS, value == null ? null : value.name());
	}

	public void setSecsElapsed(Integer value) {
		set(SECS_ELAPSED, value);
	}

	public void setSessionId(Integer value) {
		set(SESSION_ID, value);
	}

	public void setTaskGroup(Integer value) {
		set(TASK_GROUP, value);
	}

	public void setTaskId(Integer value) {
		set(TASK_ID, value);
	}

	public void setToken(String value) {
		set(TOKEN, value);
	}

	public void setTotalCallDuration(Integer value) {
		set(TOTAL_CALL_DURATION, value);
	}
}
