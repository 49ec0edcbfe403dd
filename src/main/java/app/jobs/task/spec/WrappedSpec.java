/*
 * Delegates loop lookup and technologies to one inner spec; group lookup throws
 * IllegalStateException.
 */
package app.jobs.task.spec;

import app.call.model.ReportTaskType;

import java.util.HashSet;
import java.util.Set;

/**
 * Wrapper delegating to an inner spec
*/
public class WrappedSpec extends TaskSpec {
	public TaskSpec inner;

	public GroupSpec getNextGroupSpec() {
		throw new IllegalStateException("getNextGroupSpec method is not implemented");
	}

	public LoopSpec getNextLoopSpec() {
		// Call only after inner is set, because a null inner raises NullPointerException here.
		return inner.getNextLoopSpec();
	}

	public Set<ReportTaskType> getTechnologies() {
		if (inner != null) {
			return inner.getTechnologies();
		}
		return new HashSet<ReportTaskType>();
	}
}
