package app.call.state;

import app.call.model.JobResult;
import filter.view.FilterReader;
import filter.view.FilterWriter;

/**
 * Ping result: origin is the status, rank the RTT in ms and sentTime the time from the start to
 * the request. The median wrapper adds channel (sample count) and parts (their std-dev).
 */
public class MiniRecord extends RecordBase implements FilterReader, FilterWriter {
	public JobResult origin;
	public Integer rank;
	public Long sentTime;
	public Integer channel;
	public Integer parts;

	public MiniRecord() {
	}

	/**
	 * Shallow copy; every field added here must also be copied, or the copies made by
	 * toWriter() and toReader() lose it.
	 */
	public MiniRecord(MiniRecord other) {
		super(other);
		origin = other.origin;
		rank = other.rank;
		sentTime = other.sentTime;
		channel = other.channel;
		parts = other.parts;
	}

	@Override
	public FilterWriter toWriter() {
		return new MiniRecord(this);
	}

	@Override
	public FilterReader toReader() {
		return new ReadOnlyMiniRecord(this);
	}

	public void setOrigin(JobResult origin) {
		this.origin = origin;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public void setSentTime(Long sentTime) {
		this.sentTime = sentTime;
	}

	public void setChannel(Integer channel) {
		this.channel = channel;
	}

	public void setParts(Integer parts) {
		this.parts = parts;
	}

	public Integer getRtt() {
		return rank;
	}

	public JobResult getStatus() {
		return origin;
	}

	public Integer getJitter() {
		return parts;
	}

	public Integer getJitterRepetitions() {
		return channel;
	}
}
