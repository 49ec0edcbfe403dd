package ch.dorlevan.meltemex.lib.test;

import app.jobs.task.spec.ResourceSpec;

/**
 * Pairs a Job with its cycle counter; a null cycle starts at 0.
 */
public class RunningJob {
    public Integer currentCycle;
    public Job job;

    public RunningJob(ResourceSpec resourceSpec, Integer num) {
        Integer num2;
        if (num == null) {
            num2 = 0;
        } else {
            num2 = num;
        }
        this.currentCycle = num2;
        this.job = new Job(resourceSpec);
    }

    public Integer getCurrentCycle() {
        return this.currentCycle;
    }

    public Job getJob() {
        return this.job;
    }
}
