package app.call.state;

import app.call.model.SmsSendResult;
import filter.view.FilterReader;
import filter.view.FilterWriter;

/**
 * One SMS of an SMS task: address is the message uuid, status the send result, receivedAt the
 * delivery time (ms), createdAt when the first report arrived and errorCode the error code of a
 * failed send.
 */
public class PhoneRecord extends RecordBase implements FilterReader, FilterWriter {
	public String address;
	public SmsSendResult status;
	public Integer attempts;
	public Integer sequence;
	public Long receivedAt;
	public Long createdAt;
	public Integer errorCode;
	public String destinationNumber;
	public String smscNumber;
	public String bodyHash;
	public Integer bodyLength;

	public PhoneRecord() {
	}

	/**
	 * Shallow copy; every field added here must also be copied, or the copies made by
	 * toWriter() and toReader() lose it.
	 */
	public PhoneRecord(PhoneRecord other) {
		super(other);
		address = other.address;
		status = other.status;
		attempts = other.attempts;
		sequence = other.sequence;
		receivedAt = other.receivedAt;
		createdAt = other.createdAt;
		errorCode = other.errorCode;
		destinationNumber = other.destinationNumber;
		smscNumber = other.smscNumber;
		bodyHash = other.bodyHash;
		bodyLength = other.bodyLength;
	}

	@Override
	public FilterWriter toWriter() {
		return new PhoneRecord(this);
	}

	@Override
	public FilterReader toReader() {
		return new ReadOnlyPhoneRecord(this);
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setStatus(SmsSendResult status) {
		this.status = status;
	}

	public void setAttempts(Integer attempts) {
		this.attempts = attempts;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public void setReceivedAt(Long receivedAt) {
		this.receivedAt = receivedAt;
	}

	public void setCreatedAt(Long createdAt) {
		this.createdAt = createdAt;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	public String getUuid() {
		return address;
	}

	public SmsSendResult getAccessStatus() {
		return status;
	}

	public Integer getAccessTime() {
		return receivedAt == null ? null : receivedAt.intValue();
	}

	public Integer getAccessibilityExtraErrorCode() {
		return errorCode;
	}

	public Long getNtpTimestamp() {
		return createdAt;
	}

	public String getDestinationNumber() {
		return destinationNumber;
	}

	public String getSmscNumber() {
		return smscNumber;
	}

	public String getBodyHash() {
		return bodyHash;
	}

	public Integer getBodyLength() {
		return bodyLength;
	}

	/**
	 * Takes the fields that the loops stamp on the list that carries this record.
	 */
	public void copyFrom(RecordBase other) {
		priority = other.priority;
		limit = other.limit;
		count = other.count;
		offset = other.offset;
		flags = other.flags;
		mode = other.mode;
		range = other.range;
		timestamp = other.timestamp;
	}
}
