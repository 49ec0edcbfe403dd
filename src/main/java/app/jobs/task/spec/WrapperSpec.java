/*
 * A tree node that wraps one inner spec; the parser places it around each ping task's LoopSpec.
 * Loop and technology lookups pass through to that inner spec.
 */
package app.jobs.task.spec;

import app.call.model.ReportTaskType;

import java.util.HashSet;
import java.util.Set;

public class WrapperSpec extends TaskSpec {
    public TaskSpec innerSpec;

    @Override
    public GroupSpec getNextGroupSpec() {
        throw new IllegalStateException("getNextGroupSpec method is not implemented");
    }

    @Override
    public LoopSpec getNextLoopSpec() {
        return innerSpec.getNextLoopSpec();
    }

    @Override
    public Set<ReportTaskType> getTechnologies() {
        if (this.innerSpec != null) {
            return this.innerSpec.getTechnologies();
        } else {
            return new HashSet<>();
        }
    }
}
