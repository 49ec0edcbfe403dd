package ch.dorlevan.meltemex.core.persistence.logentities;

import app.call.model.JobResult;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * One repetition of a ping task of a job session, keyed by secs_elapsed and session_id.
 */
public class LogPing extends Entity {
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
	@Column(name = "hs_ping", type = Column.Type.Boolean)
	private static final Object HS_PING = new Object();
	@Column(name = "packet_size", type = Column.Type.Integer)
	private static final Object PACKET_SIZE = new Object();
	@Column(name = "rtt", type = Column.Type.Integer)
	private static final Object RTT = new Object();
	@Column(name = "status", type = Column.Type.Integer)
	private static final Object STATUS = new Object();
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

	public String getHost() {
		return (String) get(HOST);
	}

	public Boolean getHsPing() {
		return (Boolean) get(HS_PING);
	}

	public Integer getJitter() {
		return (Integer) get(JITTER);
	}

	public Integer getJitterRepetitions() {
		return (Integer) get(JITTER_REPETITIONS);
	}

	public Integer getPacketSize() {
		return (Integer) get(PACKET_SIZE);
	}

	public Integer getRepetition() {
		return (Integer) get(REPETITION);
	}

	public Integer getRepetitions() {
		return (Integer) get(REPETITIONS);
	}

	public Integer getRtt() {
		return (Integer) get(RTT);
	}

	public Integer getSecsElapsed() {
		return (Integer) get(SECS_ELAPSED);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public JobResult getStatus() {
		return JobResult.fromValue((Integer) get(STATUS));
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

	public void setActivityEnds(Integer value) {
		set(ACTIVITY_ENDS, value);
	}

	public void setActivityStarts(Integer value) {
		set(ACTIVITY_STARTS, value);
	}

	public void setHost(String value) {
		set(HOST, value);
	}

	public void setHsPing(Boolean value) {
		set(HS_PING, value);
	}

	public void setJitter(Integer value) {
		set(JITTER, value);
	}

	public void setJitterRepetitions(Integer value) {
		set(JITTER_REPETITIONS, value);
	}

	public void setPacketSize(Integer value) {
		set(PACKET_SIZE, value);
	}

	public void setRepetition(Integer value) {
		set(REPETITION, value);
	}

	public void setRepetitions(Integer value) {
		set(REPETITIONS, value);
	}

	public void setRtt(Integer value) {
		set(RTT, value);
	}

	public void setSecsElapsed(Integer value) {
		set(SECS_ELAPSED, value);
	}

	public void setSessionId(Integer value) {
		set(SESSION_ID, value);
	}

	public void setStatus(JobResult value) {
		set(STATUS, JobResult.toValue(value));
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
}
