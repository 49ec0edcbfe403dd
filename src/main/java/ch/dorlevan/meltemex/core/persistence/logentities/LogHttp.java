package ch.dorlevan.meltemex.core.persistence.logentities;

import app.call.model.JobResult;
import app.call.model.NetDirection;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * One repetition of an HTTP task of a job session, keyed by secs_elapsed and session_id.
 */
public class LogHttp extends Entity {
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
	@Column(name = "host", type = Column.Type.String)
	private static final Object HOST = new Object();
	@Column(name = "hosts_alias", type = Column.Type.String)
	private static final Object HOSTS_ALIAS = new Object();
	@Column(name = "method", type = Column.Type.Integer)
	private static final Object METHOD = new Object();
	@Column(name = "is_streams", type = Column.Type.Boolean)
	private static final Object IS_STREAMS = new Object();
	@Column(name = "active_streams", type = Column.Type.Integer)
	private static final Object ACTIVE_STREAMS = new Object();
	@Column(name = "transfer_size", type = Column.Type.Long)
	private static final Object TRANSFER_SIZE = new Object();
	@Column(name = "access_time", type = Column.Type.Integer)
	private static final Object ACCESS_TIME = new Object();
	@Column(name = "access_status", type = Column.Type.Integer)
	private static final Object ACCESS_STATUS = new Object();
	@Column(name = "transfer_time", type = Column.Type.Integer)
	private static final Object TRANSFER_TIME = new Object();
	@Column(name = "transfer_status", type = Column.Type.Integer)
	private static final Object TRANSFER_STATUS = new Object();
	@Column(name = "transfer_bytes_window", type = Column.Type.String)
	private static final Object TRANSFER_BYTES_WINDOW = new Object();
	@Column(name = "window_size", type = Column.Type.Integer)
	private static final Object WINDOW_SIZE = new Object();
	@Column(name = "jitter", type = Column.Type.Integer)
	private static final Object JITTER = new Object();
	@Column(name = "jitter_repetitions", type = Column.Type.Integer)
	private static final Object JITTER_REPETITIONS = new Object();
	@Column(name = "token", type = Column.Type.String)
	private static final Object TOKEN = new Object();

	public JobResult getAccessStatus() {
		return JobResult.fromValue((Integer) get(ACCESS_STATUS));
	}

	public Integer getAccessTime() {
		return (Integer) get(ACCESS_TIME);
	}

	public Integer getActiveStreams() {
		return (Integer) get(ACTIVE_STREAMS);
	}

	public Integer getActivityEnds() {
		return (Integer) get(ACTIVITY_ENDS);
	}

	public Integer getActivityStarts() {
		return (Integer) get(ACTIVITY_STARTS);
	}

	public String getHost() {
		return (String) get(HOST);
	}

	public String getHostsAlias() {
		return (String) get(HOSTS_ALIAS);
	}

	public Boolean getIsStreams() {
		return (Boolean) get(IS_STREAMS);
	}

	public Integer getJitter() {
		return (Integer) get(JITTER);
	}

	public Integer getJitterRepetitions() {
		return (Integer) get(JITTER_REPETITIONS);
	}

	public NetDirection getMethod() {
		return NetDirection.fromParcelValue((Integer) get(METHOD));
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

	public String getTransferBytesWindow() {
		return (String) get(TRANSFER_BYTES_WINDOW);
	}

	public Long getTransferSize() {
		return (Long) get(TRANSFER_SIZE);
	}

	public JobResult getTransferStatus() {
		return JobResult.fromValue((Integer) get(TRANSFER_STATUS));
	}

	public Integer getTransferTime() {
		return (Integer) get(TRANSFER_TIME);
	}

	public Integer getWindowSize() {
		return (Integer) get(WINDOW_SIZE);
	}

	public void setAccessStatus(JobResult value) {
		set(ACCESS_STATUS, JobResult.toValue(value));
	}

	public void setAccessTime(Integer value) {
		set(ACCESS_TIME, value);
	}

	public void setActiveStreams(Integer value) {
		set(ACTIVE_STREAMS, value);
	}

	public void setActivityEnds(Integer value) {
		set(ACTIVITY_ENDS, value);
	}

	public void setActivityStarts(Integer value) {
		set(ACTIVITY_STARTS, value);
	}

	public void setHost(String value) {
		set(HOST, value);
	}

	public void setHostsAlias(String value) {
		set(HOSTS_ALIAS, value);
	}

	public void setIsStreams(Boolean value) {
		set(IS_STREAMS, value);
	}

	public void setJitter(Integer value) {
		set(JITTER, value);
	}

	public void setJitterRepetitions(Integer value) {
		set(JITTER_REPETITIONS, value);
	}

	public void setMethod(NetDirection value) {
		set(METHOD, NetDirection.toParcelValue(value));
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

	public void setTransferBytesWindow(String value) {
		set(TRANSFER_BYTES_WINDOW, value);
	}

	public void setTransferSize(Long value) {
		set(TRANSFER_SIZE, value);
	}

	public void setTransferStatus(JobResult value) {
		set(TRANSFER_STATUS, JobResult.toValue(value));
	}

	public void setTransferTime(Integer value) {
		set(TRANSFER_TIME, value);
	}

	public void setWindowSize(Integer value) {
		set(WINDOW_SIZE, value);
	}
}
