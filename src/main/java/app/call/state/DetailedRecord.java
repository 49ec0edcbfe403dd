package app.call.state;

import app.call.model.JobResult;
import filter.view.FilterReader;
import filter.view.FilterWriter;

/**
 * FTP result: recipient and slot are the connection status and delay, sender and parts the
 * transfer status and duration (ms, counted from deliveredTime), createdTime the bytes moved and
 * body the URL. The averaging wrapper adds jitterRepetitions (sample count) and retries (their std-dev).
 */
public class DetailedRecord extends RecordBase implements FilterReader, FilterWriter {
	public JobResult recipient;
	public Integer slot;
	public JobResult sender;
	public Integer parts;
	public Long createdTime;
	public Long deliveredTime;
	public String body;
	public Integer jitterRepetitions;
	public Integer retries;

	public DetailedRecord() {
	}

	/**
	 * Shallow copy; every field added here must also be copied, or the copies made by
	 * toWriter() and toReader() lose it.
	 */
	public DetailedRecord(DetailedRecord other) {
		super(other);
		recipient = other.recipient;
		slot = other.slot;
		sender = other.sender;
		parts = other.parts;
		createdTime = other.createdTime;
		deliveredTime = other.deliveredTime;
		body = other.body;
		jitterRepetitions = other.jitterRepetitions;
		retries = other.retries;
	}

	@Override
	public FilterWriter toWriter() {
		return new DetailedRecord(this);
	}

	@Override
	public FilterReader toReader() {
		return new ReadOnlyDetailedRecord(this);
	}

	public void setRecipient(JobResult recipient) {
		this.recipient = recipient;
	}

	public void setSlot(Integer slot) {
		this.slot = slot;
	}

	public void setSender(JobResult sender) {
		this.sender = sender;
	}

	public void setParts(Integer parts) {
		this.parts = parts;
	}

	public void setCreatedTime(Long createdTime) {
		this.createdTime = createdTime;
	}

	public void setDeliveredTime(Long deliveredTime) {
		this.deliveredTime = deliveredTime;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setJitterRepetitions(Integer jitterRepetitions) {
		this.jitterRepetitions = jitterRepetitions;
	}

	public void setRetries(Integer retries) {
		this.retries = retries;
	}

	public JobResult getConnectionStatus() {
		return recipient;
	}

	public Integer getConnectionDelay() {
		return slot;
	}

	public JobResult getTransferStatus() {
		return sender;
	}

	public Integer getTransferDuration() {
		return parts;
	}

	public Long getFileSize() {
		return createdTime;
	}

	public String getHost() {
		return body;
	}

	public Integer getJitter() {
		return retries;
	}

	public Integer getJitterRepetitions() {
		return jitterRepetitions;
	}
}
