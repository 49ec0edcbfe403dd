/*
 * Read-only view of a MessageState, as returned by MessageState.toReader: each setter it
 * overrides, whether declared by MessageState or inherited from above it, is empty and final.
 * Calls to these setters leave the copied values as they were, and the getters still return them.
 */
package app.call.state;

import app.call.model.JobResult;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

public class NoOpMessageState extends MessageState {

	/**
	 * Creates an all-null view; nothing can be set on it through setters.
	 */
	public NoOpMessageState(){}

	public NoOpMessageState(MessageState messageState){
		super(messageState);
	}

	@Override
	public final void setCause(JobResult cause){ }

	@Override
	public final void setRank(Integer rank){ }

	@Override
	public final void setLabel(String label){ }

	@Override
	public final void setTitle(String title){ }

	@Override
	public final void setSummary(String summary){ }

	@Override
	public final void setGroup(Integer group){ }

	@Override
	public final void setIndex(Integer index){ }

	@Override
	public final void setReason(JobResult reason){ }

	@Override
	public final void setTier(Integer tier){ }

	@Override
	public final void setSlot(Integer slot){ }

	@Override
	public final void setPriority(Integer priority){ }

	@Override
	public final void setLimit(Integer limit){ }

	@Override
	public final void setCount(int count){ }

	@Override
	public final void setOffset(int offset){ }

	@Override
	public final void setFlags(int flags){ }

	@Override
	public final void setMode(int mode){ }

	@Override
	public final void setRange(LoopSpec range){ }

	@Override
	public final void setTimestamp(Long timestamp){ }

	@Override
	public final void setCoverage(TaskSpec coverage){ }
}
