package ch.dorlevan.meltemex.lib.test;

import app.jobs.task.spec.ResourceSpec;

/**
 * Pairs a Job with its cycle counter; a null cycle starts at 0.
 */
public class RunningJob {
    public Integer currentCycle;
    public Job job;

    public RunningJob(ResourceSpec resourceSpec, Integer cycle) {
        Integer cycleOrZero;
        if (cycle == null) {
            cycleOrZero = 0;
        } else {
            cycleOrZero = cycle;
        }
        this.currentCycle = cycleOrZero;
        this.job = new Job(resourceSpec);
    }

    public Integer getCurrentCycle() {
        return this.currentCycle;
    }

    public Job getJob() {
        return this.job;
    }
}
