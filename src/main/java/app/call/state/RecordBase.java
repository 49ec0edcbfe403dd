package app.call.state;

import app.jobs.message.Message;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

/**
 * Fields that every task result carries besides its own measurements. The loops of the job tree
 * stamp them: a nested loop sets priority (repetition index), limit (repetitions) and range, the
 * top loop sets mode (cycle index) and offset (cycles). coverage is the task spec, which getSpec
 * returns.
 */
public abstract class RecordBase extends Message {
	public Integer priority;
	public Integer limit;
	public Integer count;
	public Integer offset;
	public int flags;
	public int mode;
	public LoopSpec range;
	public Long timestamp;
	public TaskSpec coverage;
	public String token;

	public RecordBase() {
	}

	/**
	 * Shallow copy; range and coverage are shared with the source.
	 */
	public RecordBase(RecordBase other) {
		priority = other.priority;
		limit = other.limit;
		count = other.count;
		offset = other.offset;
		flags = other.flags;
		mode = other.mode;
		range = other.range;
		timestamp = other.timestamp;
		coverage = other.coverage;
		token = other.token;
	}

	public Integer getPriority() {
		return priority;
	}

	public Integer getLimit() {
		return limit;
	}

	public Integer getCount() {
		return count;
	}

	public Integer getOffset() {
		return offset;
	}

	public LoopSpec getRange() {
		return range;
	}

	/**
	 * The cycle index that the top loop stamps as mode.
	 */
	public int getTaskGroup() {
		return mode;
	}

	public TaskSpec getSpec() {
		return coverage;
	}

	public String getToken() {
		return token;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setRange(LoopSpec range) {
		this.range = range;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public void setCoverage(TaskSpec coverage) {
		this.coverage = coverage;
	}
}
