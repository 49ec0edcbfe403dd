/*
 * Holds UDP task settings: a single port, a port range in minPort and maxPort, a rate range in
 * minRate and maxRate, and a label, each with a getter. It reports Udp as its only technology and
 * throws on group or loop lookups.
 */
package app.jobs.task.spec;

import app.call.model.ReportTaskType;

import java.util.HashSet;
import java.util.Set;

public class UdpSpec extends TaskSpec {
    /**
     * These boxed Integer fields stay null when unset, and the getters return them as they are, so
     * a caller must check for null before unboxing to int.
     */
    public Integer port;
    public String label;
    public Integer minPort;
    public Integer maxPort;
    public Integer minRate;
    public Integer maxRate;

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
        // The set is rebuilt on every call and holds only Udp.
        HashSet<ReportTaskType> technologies = new HashSet<ReportTaskType>();
        technologies.add(ReportTaskType.Udp);
        return technologies;
    }

    public String getLabel() {
        return label;
    }

    public Integer getMinPort() {
        return minPort;
    }

    public Integer getMaxRate() {
        return maxRate;
    }

    public Integer getMaxPort() {
        return maxPort;
    }

    public Integer getMinRate() {
        return minRate;
    }

    public Integer getPort() {
        return port;
    }
}
