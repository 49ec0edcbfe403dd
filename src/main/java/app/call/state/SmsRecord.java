package app.call.state;

import app.call.model.CallStatus;
import app.call.model.RetainabilityStatus;
import filter.view.FilterReader;
import filter.view.FilterWriter;

/**
 * Voice call result (the name is historical): state is the access status and errorCode the
 * retainability status, text the number; the times are SystemClock.elapsedRealtime values.
 */
public class SmsRecord extends RecordBase implements FilterReader, FilterWriter {
	public CallStatus state;
	public RetainabilityStatus errorCode;
	public String text;
	public Long sentTime;
	public Long deliveredTime;
	public Integer partIndex;
	public Integer attemptCount;
	public Integer retryLimit;
	public Integer networkType;
	public Integer signalStrength;

	public SmsRecord() {
	}

	/**
	 * Shallow copy; every field added here must also be copied, or the copies made by
	 * toWriter() and toReader() lose it.
	 */
	public SmsRecord(SmsRecord other) {
		super(other);
		state = other.state;
		errorCode = other.errorCode;
		text = other.text;
		sentTime = other.sentTime;
		deliveredTime = other.deliveredTime;
		partIndex = other.partIndex;
		attemptCount = other.attemptCount;
		retryLimit = other.retryLimit;
		networkType = other.networkType;
		signalStrength = other.signalStrength;
	}

	@Override
	public FilterWriter toWriter() {
		return new SmsRecord(this);
	}

	@Override
	public FilterReader toReader() {
		return new ReadOnlyRecord(this);
	}

	public void setState(CallStatus state) {
		this.state = state;
	}

	public void setErrorCode(RetainabilityStatus errorCode) {
		this.errorCode = errorCode;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setSentTime(Long sentTime) {
		this.sentTime = sentTime;
	}

	public void setDeliveredTime(Long deliveredTime) {
		this.deliveredTime = deliveredTime;
	}

	public void setPartIndex(Integer partIndex) {
		this.partIndex = partIndex;
	}

	public void setAttemptCount(Integer attemptCount) {
		this.attemptCount = attemptCount;
	}

	public void setRetryLimit(Integer retryLimit) {
		this.retryLimit = retryLimit;
	}

	public void setNetworkType(Integer networkType) {
		this.networkType = networkType;
	}

	public void setSignalStrength(Integer signalStrength) {
		this.signalStrength = signalStrength;
	}

	public CallStatus getAccessStatus() {
		return state;
	}

	public Integer getAccessTime() {
		return partIndex;
	}

	public RetainabilityStatus getRetStatus() {
		return errorCode;
	}

	public Integer getRetDuration() {
		return attemptCount;
	}

	public Integer getTotalCallDuration() {
		return networkType;
	}

	public Integer getConfiguredCallDuration() {
		return signalStrength;
	}
}
