package ch.dorlevan.meltemex.core.persistence.logentities;

import app.call.model.JobResult;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * One repetition of a web browsing task of a job session, keyed by secs_elapsed and session_id.
 */
public class LogWebBrowsing extends Entity {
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
	@Column(name = "url", type = Column.Type.String)
	private static final Object URL = new Object();
	@Column(name = "connection_delay", type = Column.Type.Integer)
	private static final Object CONNECTION_DELAY = new Object();
	@Column(name = "connection_status", type = Column.Type.Integer)
	private static final Object CONNECTION_STATUS = new Object();
	@Column(name = "transfer_duration", type = Column.Type.Integer)
	private static final Object TRANSFER_DURATION = new Object();
	@Column(name = "transfer_status", type = Column.Type.Integer)
	private static final Object TRANSFER_STATUS = new Object();
	@Column(name = "jitter", type = Column.Type.Integer)
	private static final Object JITTER = new Object();
	@Column(name = "jitter_repetitions", type = Column.Type.Integer)
	private static final Object JITTER_REPETITIONS = new Object();
	@Column(name = "token", type = Column.Type.String)
	private static final Object TOKEN = new Object();

	public Integer getActivityEnds() {
		return (Integer) get(ACTIVITY_ENDS);
	}

	public Integer getActivityStarts() {
		return (Integer) get(ACTIVITY_STARTS);
	}

	public Integer getConnectionDelay() {
		return (Integer) get(CONNECTION_DELAY);
	}

	public JobResult getConnectionStatus() {
		return JobResult.fromValue((Integer) get(CONNECTION_STATUS));
	}

	public Integer getJitter() {
		return (Integer) get(JITTER);
	}

	public Integer getJitterRepetitions() {
		return (Integer) get(JITTER_REPETITIONS);
	}

	public Integer getRepetition() {
		return (Integer) get(REPETITION);
	}

	public Integer getRepetitions() {
		return (Integer) get(REPETITIONS);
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

	public Integer getTransferDuration() {
		return (Integer) get(TRANSFER_DURATION);
	}

	public JobResult getTransferStatus() {
		return JobResult.fromValue((Integer) get(TRANSFER_STATUS));
	}

	public String getUrl() {
		return (String) get(URL);
	}

	public void setActivityEnds(Integer value) {
		set(ACTIVITY_ENDS, value);
	}

	public void setActivityStarts(Integer value) {
		set(ACTIVITY_STARTS, value);
	}

	public void setConnectionDelay(Integer value) {
		set(CONNECTION_DELAY, value);
	}

	public void setConnectionStatus(JobResult value) {
		set(CONNECTION_STATUS, JobResult.toValue(value));
	}

	public void setJitter(Integer value) {
		set(JITTER, value);
	}

	public void setJitterRepetitions(Integer value) {
		set(JITTER_REPETITIONS, value);
	}

	public void setRepetition(Integer value) {
		set(REPETITION, value);
	}

	public void setRepetitions(Integer value) {
		set(REPETITIONS, value);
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

	public void setTransferDuration(Integer value) {
		set(TRANSFER_DURATION, value);
	}

	public void setTransferStatus(JobResult value) {
		set(TRANSFER_STATUS, JobResult.toValue(value));
	}

	public void setUrl(String value) {
		set(URL, value);
	}
}
