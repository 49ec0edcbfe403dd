/*
 * Read-only view of a CallState: every setter it overrides is an empty final method, so setter
 * calls on a copy returned by CallState.toReader leave its copied values unchanged, while the
 * inherited getters keep returning them. Marking the setters final stops any further subclass from
 * turning writes back on.
 */
package app.call.state;

import app.call.model.JobResult;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

public class NoOpCallState extends CallState {

	/**
	 * Yields a view whose fields are all null and can never be filled through setters.
	 */
	public NoOpCallState(){}

	public NoOpCallState(CallState callState){
		super(callState);
	}

	@Override
	public final void setCause(JobResult cause){ }

	@Override
	public final void setScore(Double score){ }

	@Override
	public final void setRank(Integer rank){ }

	@Override
	public final void setTier(Integer tier){ }

	@Override
	public final void setSlot(Integer slot){ }

	@Override
	public final void setIndex(Integer index){ }

	@Override
	public final void setDuration(Long duration){ }

	@Override
	public final void setPeak(Double peak){ }

	@Override
	public final void setFloor(Double floor){ }

	@Override
	public final void setCeiling(Double ceiling){ }

	@Override
	public final void setAverage(Double average){ }

	@Override
	public final void setLevel(Integer level){ }

	@Override
	public final void setGroup(Integer group){ }

	@Override
	public final void setZone(Integer zone){ }

	@Override
	public final void setMode(Integer mode){ }

	@Override
	public final void setBand(Integer band){ }

	@Override
	public final void setChannel(Integer channel){ }

	@Override
	public final void setPair(Integer pair){ }

	@Override
	public final void setSpot(Integer spot){ }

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

	/**
	 * setMode(int) is a separate overload from setMode(Integer), so each needs its own empty
	 * override.
	 */
	@Override
	public final void setMode(int mode){ }

	@Override
	public final void setRange(LoopSpec range){ }

	@Override
	public final void setTimestamp(Long timestamp){ }

	@Override
	public final void setCoverage(TaskSpec coverage){ }
}
