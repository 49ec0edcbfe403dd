package ch.dorlevan.meltemex.core.persistence.logentities;

import app.call.model.JobResult;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * One repetition of a video streaming task of a job session, keyed by secs_elapsed and session_id.
 */
public class LogVideoStreaming extends Entity {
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
	@Column(name = "video_id", type = Column.Type.String)
	private static final Object VIDEO_ID = new Object();
	@Column(name = "access_status", type = Column.Type.Integer)
	private static final Object ACCESS_STATUS = new Object();
	@Column(name = "access_time", type = Column.Type.Integer)
	private static final Object ACCESS_TIME = new Object();
	@Column(name = "initial_buffering", type = Column.Type.Integer)
	private static final Object INITIAL_BUFFERING = new Object();
	@Column(name = "buffering_time", type = Column.Type.Integer)
	private static final Object BUFFERING_TIME = new Object();
	@Column(name = "num_buffering_periods", type = Column.Type.Integer)
	private static final Object NUM_BUFFERING_PERIODS = new Object();
	@Column(name = "buffering_timestamps", type = Column.Type.String)
	private static final Object BUFFERING_TIMESTAMPS = new Object();
	@Column(name = "video_playing_time", type = Column.Type.Integer)
	private static final Object VIDEO_PLAYING_TIME = new Object();
	@Column(name = "transfer_duration", type = Column.Type.Integer)
	private static final Object TRANSFER_DURATION = new Object();
	@Column(name = "transfer_status", type = Column.Type.Integer)
	private static final Object TRANSFER_STATUS = new Object();
	@Column(name = "error_cause", type = Column.Type.String)
	private static final Object ERROR_CAUSE = new Object();
	@Column(name = "token", type = Column.Type.String)
	private static final Object TOKEN = new Object();

	public JobResult getAccessStatus() {
		return JobResult.fromValue((Integer) get(ACCESS_STATUS));
	}

	public Integer getAccessTime() {
		return (Integer) get(ACCESS_TIME);
	}

	public Integer getActivityEnds() {
		return (Integer) get(ACTIVITY_ENDS);
	}

	public Integer getActivityStarts() {
		return (Integer) get(ACTIVITY_STARTS);
	}

	public Integer getBufferingTime() {
		return (Integer) get(BUFFERING_TIME);
	}

	public String getBufferingTimestamps() {
		return (String) get(BUFFERING_TIMESTAMPS);
	}

	public String getErrorCause() {
		return (String) get(ERROR_CAUSE);
	}

	public Integer getInitialBuffering() {
		return (Integer) get(INITIAL_BUFFERING);
	}

	public Integer getNumBufferingPeriods() {
		return (Integer) get(NUM_BUFFERING_PERIODS);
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

	public String getVideoID() {
		return (String) get(VIDEO_ID);
	}

	public Integer getVideoPlayingTime() {
		return (Integer) get(VIDEO_PLAYING_TIME);
	}

	public void setAccessStatus(JobResult value) {
		set(ACCESS_STATUS, JobResult.toValue(value));
	}

	public void setAccessTime(Integer value) {
		set(ACCESS_TIME, value);
	}

	public void setActivityEnds(Integer value) {
		set(ACTIVITY_ENDS, value);
	}

	public void setActivityStarts(Integer value) {
		set(ACTIVITY_STARTS, value);
	}

	public void setBufferingTime(Integer value) {
		set(BUFFERING_TIME, value);
	}

	public void setBufferingTimestamps(String value) {
		set(BUFFERING_TIMESTAMPS, value);
	}

	public void setErrorCause(String value) {
		set(ERROR_CAUSE, value);
	}

	public void setInitialBuffering(Integer value) {
		set(INITIAL_BUFFERING, value);
	}

	public void setNumBufferingPeriods(Integer value) {
		set(NUM_BUFFERING_PERIODS, value);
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

	public void setVideoID(String value) {
		set(VIDEO_ID, value);
	}

	public void setVideoPlayingTime(Integer value) {
		set(VIDEO_PLAYING_TIME, value);
	}
}
