/*
 * Describes a browsing task that carries a public label and reports Browsing as its only
 * technology. Both the group and loop lookups throw, so it acts as a leaf spec with no nested
 * steps.
 */
package app.jobs.task.spec;

import app.call.model.ReportTaskType;

import java.util.HashSet;
import java.util.Set;

public class BrowsingSpec extends TaskSpec {

    public String label;

    @Override
    public GroupSpec getNextGroupSpec() {
        throw new IllegalStateException("getNextGroupSpec method is not implemented");
    }

    @Override
    public LoopSpec getNextLoopSpec() {
        throw new IllegalStateException("getNextLoopSpec method is not implemented");
    }

    @Override
    public Set<ReportTaskType> getTechnologies() {
        // A new set is built on each call, so a caller can change the result without affecting
        // later calls.
        HashSet<ReportTaskType> technologies = new HashSet<ReportTaskType>();
        technologies.add(ReportTaskType.Browsing);
        return technologies;
    }

    public String getLabel() {
        return label;
    }
}
