package app.call.state;

import app.call.model.SmsSendResult;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

/**
 * Read-only view of a PhoneRecord. Its setters do nothing; toWriter() gives a writable copy.
 */
public class ReadOnlyPhoneRecord extends PhoneRecord {

	public ReadOnlyPhoneRecord() {
	}

	public ReadOnlyPhoneRecord(PhoneRecord other) {
		super(other);
	}

	@Override
	public final void setAddress(String address) { }

	@Override
	public final void setStatus(SmsSendResult status) { }

	@Override
	public final void setAttempts(Integer attempts) { }

	@Override
	public final void setSequence(Integer sequence) { }

	@Override
	public final void setReceivedAt(Long receivedAt) { }

	@Override
	public final void setCreatedAt(Long createdAt) { }

	@Override
	public final void setErrorCode(Integer errorCode) { }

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
