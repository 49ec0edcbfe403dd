package app.call.state;

import app.call.model.CallStatus;
import app.call.model.RetainabilityStatus;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

/**
 * Read-only view of an SmsRecord (a call result). Its setters do nothing; toWriter() gives a
 * writable copy.
 */
public class ReadOnlyRecord extends SmsRecord {

	public ReadOnlyRecord() {
	}

	public ReadOnlyRecord(SmsRecord other) {
		super(other);
	}

	@Override
	public final void setState(CallStatus state) { }

	@Override
	public final void setErrorCode(RetainabilityStatus errorCode) { }

	@Override
	public final void setText(String text) { }

	@Override
	public final void setSentTime(Long sentTime) { }

	@Override
	public final void setDeliveredTime(Long deliveredTime) { }

	@Override
	public final void setPartIndex(Integer partIndex) { }

	@Override
	public final void setAttemptCount(Integer attemptCount) { }

	@Override
	public final void setRetryLimit(Integer retryLimit) { }

	@Override
	public final void setNetworkType(Integer networkType) { }

	@Override
	public final void setSignalStrength(Integer signalStrength) { }

	@Override
	public final void setPriority(Integer priority) { }

	@Override
	public final void setLimit(Integer limit) { }

	@Override
	public final void setCount(int count) { }

	@Override
	public final void setOffset(int offset) { }

	@Override
	public final void setFlags(int flags) { }

	@Override
	public final void setMode(int mode) { }

	@Override
	public final void setRange(LoopSpec range) { }

	@Override
	public final void setTimestamp(Long timestamp) { }

	@Override
	public final void setCoverage(TaskSpec coverage) { }
}
