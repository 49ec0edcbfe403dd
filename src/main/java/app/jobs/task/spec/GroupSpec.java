/*
 * Holds a list of child specs and acts as its own next group spec; its technologies are the union
 * of every child's, gathered recursively through nested specs.
 */
package app.jobs.task.spec;

import app.call.model.ReportTaskType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Group of child task specs
*/
public class GroupSpec extends TaskSpec {
	public List<TaskSpec> children;

	public GroupSpec getNextGroupSpec() {
		return this;
	}

	public LoopSpec getNextLoopSpec() {
		throw new IllegalStateException("getNextLoopSpec method is not implemented");
	}

	public Set<ReportTaskType> getTechnologies() {
		Set<ReportTaskType> var = new HashSet<ReportTaskType>();
		// Null children give an empty set.
		if (children != null) {
			for (TaskSpec child : children) {
				var.addAll(child.getTechnologies());
			}
		}
		return var;
	}
	
	public List<TaskSpec> getChildren() {
		return children;
	}
}
