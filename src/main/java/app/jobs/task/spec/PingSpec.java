/*
 * A leaf spec holding a ping task's target host, packet size and HTTP GET URL, as filled in by the
 * job parser. It reports only the Ping technology.
 */
package app.jobs.task.spec;

import app.call.model.ReportTaskType;

import java.util.HashSet;
import java.util.Set;

/**
 * Specification for a ping task.
 *
 */
public class PingSpec extends TaskSpec {

    public String hostName;
    public Integer packetSize;

    public String httpGetUrl;

    /**
     * Both tree lookups throw IllegalStateException here. Loop lookups made through the LoopSpec
     * that the parser wraps around each task stop at that LoopSpec.
     */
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
        // A fresh mutable set is built on each call, so callers may change it without affecting
        // other specs.
        HashSet<ReportTaskType> technologies = new HashSet<>();
        technologies.add(ReportTaskType.Ping);
        return technologies;
    }

    public String getHostName() {
        return hostName;
    }

    public String getHttpGetUrl() {
        return httpGetUrl;
    }

    public Integer getPacketSize() {
        return packetSize;
    }
}
