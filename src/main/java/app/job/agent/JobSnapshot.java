/*
 * Plain copy of an agent's job spec and progress counters, filled by JobExecutorAgent.getSnapshot
 * while it holds the agent's lock; a null field means no job, or that step has not been reached
 * yet.
 */
package app.job.agent;

import app.jobs.task.spec.ResourceSpec;
import app.jobs.task.spec.TaskSpec;

public final class JobSnapshot {
    public ResourceSpec spec;
    public Integer currentCycle;
    public Integer cycleCount;
    public Integer currentTask;
    public Integer taskCount;
    public Integer currentRepetition;
    public Integer taskRepetitions;
    public TaskSpec currentTaskSpec;
}
