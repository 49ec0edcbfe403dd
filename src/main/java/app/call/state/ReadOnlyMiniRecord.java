package app.call.state;

import app.call.model.JobResult;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

/**
 * Read-only view of a MiniRecord, the form in which a ping result travels up the job tree. Its
 * setters do nothing; toWriter() gives a writable copy.
 */
public class ReadOnlyMiniRecord extends MiniRecord {

	public ReadOnlyMiniRecord() {
	}

	public ReadOnlyMiniRecord(MiniRecord other) {
		super(other);
	}

	@Override
	public final void setOrigin(JobResult origin) { }

	@Override
	public final void setRank(Integer rank) { }

	@Override
	public final void setSentTime(Long sentTime) { }

	@Override
	public final void setChannel(Integer channel) { }

	@Override
	public final void setParts(Integer parts) { }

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
