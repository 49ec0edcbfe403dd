/*
 * Describes a video streaming task with a label and an integer priority. It reports VideoStreaming
 * as its only technology and throws on group or loop lookups.
 */
package app.jobs.task.spec;

import app.call.model.ReportTaskType;

import java.util.HashSet;
import java.util.Set;

public class VideoSpec extends TaskSpec {

    public String label;
    /**
     * As a primitive int, an unset priority reads as 0 rather than null. It has no getter, so it
     * is read through the public field.
     */
    public int priority;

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
        HashSet<ReportTaskType> technologies = new HashSet<ReportTaskType>();
        technologies.add(ReportTaskType.VideoStreaming);
        return technologies;
    }

    public String getLabel() {
        return label;
    }
}
