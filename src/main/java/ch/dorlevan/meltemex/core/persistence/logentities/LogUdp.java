package ch.dorlevan.meltemex.core.persistence.logentities;

import app.call.model.JobResult;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * One repetition of a UDP task of a job session, keyed by secs_elapsed and session_id.
 */
public class LogUdp extends Entity {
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
	@Column(name = "port", type = Column.Type.Integer)
	private static final Object PORT = new Object();
	@Column(name = "packet_size", type = Column.Type.Integer)
	private static final Object PACKET_SIZE = new Object();
	@Column(name = "number_packets", type = Column.Type.Integer)
	private static final Object NUMBER_PACKETS = new Object();
	@Column(name = "packet_interval", type = Column.Type.Integer)
	private static final Object PACKET_INTERVAL = new Object();
	@Column(name = "packet_timeout", type = Column.Type.Integer)
	private static final Object PACKET_TIMEOUT = new Object();
	@Column(name = "packets_sent", type = Column.Type.Integer)
	private static final Object PACKETS_SENT = new Object();
	@Column(name = "packets_received", type = Column.Type.Integer)
	private static final Object PACKETS_RECEIVED = new Object();
	@Column(name = "latency_avg", type = Column.Type.Integer)
	private static final Object LATENCY_AVG = new Object();
	@Column(name = "repetition_duration", type = Column.Type.Integer)
	private static final Object REPETITION_DURATION = new Object();
	@Column(name = "status", type = Column.Type.Integer)
	private static final Object STATUS = new Object();
	@Column(name = "jitter", type = Column.Type.Integer)
	private static final Object JITTER = new Object();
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

	public Integer getJitter() {
		return (Integer) get(JITTER);
	}

	public Integer getLatencyAvg() {
		return (Integer) get(LATENCY_AVG);
	}

	public Integer getNumberPackets() {
		return (Integer) get(NUMBER_PACKETS);
	}

	public Integer getPacketInterval() {
		return (Integer) get(PACKET_INTERVAL);
	}

	public Integer getPacketSize() {
		return (Integer) get(PACKET_SIZE);
	}

	public Integer getPacketTimeout() {
		return (Integer) get(PACKET_TIMEOUT);
	}

	public Integer getPacketsReceived() {
		return (Integer) get(PACKETS_RECEIVED);
	}

	public Integer getPacketsSent() {
		return (Integer) get(PACKETS_SENT);
	}

	public Integer getPort() {
		return (Integer) get(PORT);
	}

	public Integer getRepetition() {
		return (Integer) get(REPETITION);
	}

	public Integer getRepetitionDuration() {
		return (Integer) get(REPETITION_DURATION);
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

	public void setJitter(Integer value) {
		set(JITTER, value);
	}

	public void setLatencyAvg(Integer value) {
		set(LATENCY_AVG, value);
	}

	public void setNumberPackets(Integer value) {
		set(NUMBER_PACKETS, value);
	}

	public void setPacketInterval(Integer value) {
		set(PACKET_INTERVAL, value);
	}

	public void setPacketSize(Integer value) {
		set(PACKET_SIZE, value);
	}

	public void setPacketTimeout(Integer value) {
		set(PACKET_TIMEOUT, value);
	}

	public void setPacketsReceived(Integer value) {
		set(PACKETS_RECEIVED, value);
	}

	public void setPacketsSent(Integer value) {
		set(PACKETS_SENT, value);
	}

	public void setPort(Integer value) {
		set(PORT, value);
	}

	public void setRepetition(Integer value) {
		set(REPETITION, value);
	}

	public void setRepetitionDuration(Integer value) {
		set(REPETITION_DURATION, value);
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
