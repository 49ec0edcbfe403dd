/*
 * A tree node that adds a repetition count and an interval to one child spec. Group lookups and
 * technology queries pass straight through to the child, while a loop lookup stops at this node.
 */
package app.jobs.task.spec;

import app.call.model.ReportTaskType;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds a child spec together with its repetitions and the time between them.
 */
public class LoopSpec extends TaskSpec {
    public Integer repetitions;
    public TaskSpec child;
    public Integer timeBetweenRepetitions;

    @Override
    public GroupSpec getNextGroupSpec() {
        return child.getNextGroupSpec();
    }

    public TaskSpec getChild() {
        return child;
    }

    public Integer getRepetitions() {
        return repetitions;
    }

    @Override
    public LoopSpec getNextLoopSpec() {
        return this;
    }

    @Override
    public Set<ReportTaskType> getTechnologies() {
        // With no child the result is a new empty set, not null.
        if (this.child != null) {
            return this.child.getTechnologies();
        } else {
            return new HashSet<>();
        }
    }
}
