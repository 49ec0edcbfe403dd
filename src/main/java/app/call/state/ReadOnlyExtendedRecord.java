package app.call.state;

import app.call.model.JobResult;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

/**
 * Read-only view of an ExtendedRecord. Its setters do nothing; toWriter() gives a writable copy.
 */
public class ReadOnlyExtendedRecord extends ExtendedRecord {

	public ReadOnlyExtendedRecord() {
	}

	public ReadOnlyExtendedRecord(ExtendedRecord other) {
		super(other);
	}

	@Override
	public final void setOrigin(JobResult origin) { }

	@Override
	public final void setDestination(JobResult destination) { }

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
