package sms.time.progress;

import app.jobs.message.Message;

/**
 * Job progress at every level, each from 0 to 1. JobExecutorAgent posts it as MSG_JOB_PROGRESS.
 */
public class Metrics extends Message {
    public final float repetitionProgress;
    public final float taskProgress;
    public final float cycleProgress;
    public final float overallProgress;

    public Metrics(float repetitionProgress, float taskProgress, float cycleProgress, float overallProgress) {
        this.repetitionProgress = repetitionProgress;
        this.taskProgress = taskProgress;
        this.cycleProgress = cycleProgress;
        this.overallProgress = overallProgress;
    }
}
