/*
 * Forwards loop lookups and technology queries to the TaskSpec held in inner. Asking it for a next
 * group always throws.
 */
package app.jobs.task.spec;

import app.call.model.ReportTaskType;

import java.util.HashSet;
import java.util.Set;

public class ForwardingSpec extends TaskSpec {
    public TaskSpec inner;

    @Override
    public GroupSpec getNextGroupSpec() {
        throw new IllegalStateException("getNextGroupSpec method is not implemented");
    }

    @Override
    public LoopSpec getNextLoopSpec() {
        // Depends on inner being non-null, because a null inner throws NullPointerException here.
        return inner.getNextLoopSpec();
    }

    @Override
    public Set<ReportTaskType> getTechnologies() {
        // Returns an empty set rather than null when there is nothing to forward to.
        if (this.inner != null) {
            return this.inner.getTechnologies();
        } else {
            return new HashSet<>();
        }
    }
}
