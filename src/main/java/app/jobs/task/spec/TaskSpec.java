package app.jobs.task.spec;

import app.call.model.ReportTaskType;

import java.util.Set;

/**
 * Base of the spec tree. The parser builds a {@link ResourceSpec} at the root, holding a {@link LoopSpec},
 * which holds a {@link NamedSpec}, which holds a {@link GroupSpec} with the task specs.
 */
public abstract class TaskSpec {
    /**
     * These are shared by every node in the tree. Any of them may be null, for example order when
     * the resource has no order field.
     */
    public Integer resourceId;
    public Integer timeout;
    public Integer order;
    
    public Integer getResourceId() {
        return resourceId;
    }

    /**
     * Returns the {@link GroupSpec} closest to this spec instance.
     */
    public abstract GroupSpec getNextGroupSpec();

    /**
     * Returns the {@link LoopSpec} closest to this spec instance, (which may be this instance)
     *
     */
    public abstract LoopSpec getNextLoopSpec();

    /**
     * Returns the set of technologies used by this spec.
     *
     */

    public abstract Set<ReportTaskType> getTechnologies();
    
}
