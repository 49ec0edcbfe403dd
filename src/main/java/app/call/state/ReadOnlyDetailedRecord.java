package app.call.state;

import app.call.model.JobResult;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

/**
 * Read-only view of a DetailedRecord. Its setters do nothing; toWriter() gives a writable copy.
 */
public class ReadOnlyDetailedRecord extends DetailedRecord {

	public ReadOnlyDetailedRecord() {
	}

	public ReadOnlyDetailedRecord(DetailedRecord other) {
		super(other);
	}

	@Override
	public final void setRecipient(JobResult recipient) { }

	@Override
	public final void setSlot(Integer slot) { }

	@Override
	public final void setSender(JobResult sender) { }

	@Override
	public final void setParts(Integer parts) { }

	@Override
	public final void setCreatedTime(Long createdTime) { }

	@Override
	public final void setDeliveredTime(Long deliveredTime) { }

	@Override
	public final void setBody(String body) { }

	@Override
	public final void setJitterRepetitions(Integer jitterRepetitions) { }

	@Override
	public final void setRetries(Integer retries) { }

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
