/*
 * Root of a parsed job, holding its name, trigger conditions, passive-session flag and resource
 * type. Tree lookups are handed to the top-level LoopSpec in groupSpec.
 */
package app.jobs.task.spec;

import app.call.model.LicenseType;
import app.call.model.ReportTaskType;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Top-of-chain spec.
 */
public class ResourceSpec extends TaskSpec {
    public String name;
    public String triggerConditions;

    public boolean startPassiveSession;

    public int resourceType;

    public LoopSpec groupSpec;
    public LicenseType config;

    @Override
    public GroupSpec getNextGroupSpec() {
        return groupSpec.getNextGroupSpec();
    }

    @Override
    public LoopSpec getNextLoopSpec() {
        // Throws NullPointerException instead of returning null when groupSpec is unset; readSpec
        // always sets it.
        return Objects.requireNonNull(groupSpec);
    }

    @Override
    public Set<ReportTaskType> getTechnologies() {
        if (this.groupSpec != null) {
            return this.groupSpec.getTechnologies();
        } else {
            return new HashSet<>();
        }
    }

}
