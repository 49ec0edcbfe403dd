/*
 * Wraps another TaskSpec in the public field inner and passes loop lookups and technology queries
 * through to it. Group lookups throw instead.
 */
package app.jobs.task.spec;

import app.call.model.ReportTaskType;

import java.util.HashSet;
import java.util.Set;

public class DelegatingSpec extends TaskSpec {
    public TaskSpec inner;

    @Override
    public GroupSpec getNextGroupSpec() {
        throw new IllegalStateException("getNextGroupSpec method is not implemented");
    }

    @Override
    public LoopSpec getNextLoopSpec() {
        // Needs inner to be set, because a null inner makes this call throw NullPointerException.
        return inner.getNextLoopSpec();
    }

    @Override
    public Set<ReportTaskType> getTechnologies() {
        // With no inner spec, the result is an empty set rather than null.
        if (this.inner != null) {
            return this.inner.getTechnologies();
        } else {
            return new HashSet<>();
        }
    }
}
