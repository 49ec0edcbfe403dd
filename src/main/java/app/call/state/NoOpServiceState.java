/*
 * Stops writes to a ServiceState copy by overriding each setter with an empty final method,
 * covering all of ServiceState's own setters and several inherited ones; values copied in stay
 * readable through the inherited getters.
 */
package app.call.state;

import app.call.model.JobResult;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

/**
 * Read-only view of a ServiceState. Its setters are empty and final, so writes made through
 * toReader() results are dropped.
 */
public class NoOpServiceState extends ServiceState {

	/**
	 * All fields stay null, since no setter can fill them.
	 */
	public NoOpServiceState(){}

	public NoOpServiceState(ServiceState serviceState){
		super(serviceState);
	}

	@Override
	public final void setConnectionDelay(Integer connectionDelay){ }

	@Override
	public final void setOrigin(JobResult origin){ }

	@Override
	public final void setIndex(Integer index){ }

	@Override
	public final void setGroup(Integer group){ }

	@Override
	public final void setSerial(Integer serial){ }

	/**
	 * setTimestamp2 writes timestamp3 in ServiceState and is a different method from setTimestamp
	 * below, which comes from a supertype; both are silenced.
	 */
	@Override
	public final void setTimestamp2(Long timestamp){ }

	@Override
	public final void setTransferStartTime(Long transferStartTime){ }

	@Override
	public final void setTarget(JobResult target){ }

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
