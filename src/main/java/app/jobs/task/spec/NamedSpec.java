/*
 * Binds a name to a group spec and forwards group lookup and technologies to it; loop lookup
 * throws IllegalStateException.
 */
package app.jobs.task.spec;

import app.call.model.ReportTaskType;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Named reference to a group spec
*/
public class NamedSpec extends TaskSpec {
	public String name;
	public GroupSpec group;

	public GroupSpec getNextGroupSpec() {
		// Throws NullPointerException when no group is bound, whereas getTechnologies returns an
		// empty set in that case.
		return Objects.requireNonNull(group);
	}

	public LoopSpec getNextLoopSpec() {
		throw new IllegalStateException("getNextLoopSpec method is not implemented");
	}

	public Set<ReportTaskType> getTechnologies() {
		if (group != null) {
			return group.getTechnologies();
		}
		return new HashSet<ReportTaskType>();
	}
}
