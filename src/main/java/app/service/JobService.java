package app.service;

import app.call.model.SessionTrigger;
import app.device.WakeLocks;
import app.job.agent.JobExecutorAgent;
import app.jobs.task.spec.ResourceSpec;

/**
 * The service logic of the passive services: the shared tick of ServiceLogic plus the start of a
 * job on the executor agent.
 */
public class JobService extends ServiceLogic {

    @Override
    public void doTick(long timeDelayInSeconds, boolean newSession) {
        // The passive services have no per-second work beyond the shared tick.
    }

    /**
     * Starts the job of the given spec unless one is already running. A scheduled job runs
     * silently and is cancelled when a call starts. Returns whether the executor took the job.
     */
    public synchronized boolean startJob(ResourceSpec spec, SessionTrigger trigger) {
        if (jobRunning || spec == null) {
            return false;
        }
        WakeLocks.acquireNetworkWakeLock(app.context, "Network in use: job");
        WakeLocks.acquireScreenWakeLock(app.context);
        JobExecutorAgent.StartResult result = app.components.jobExecutor.startJob(
                spec.config, trigger, spec, null, null, true, trigger == SessionTrigger.Scheduled);
        if (result != JobExecutorAgent.StartResult.OK) {
            WakeLocks.releaseScreenWakeLock();
            releaseNetworkLockIfIdle();
            return false;
        }
        jobRunning = true;
        currentJobId = spec.resourceType;
        return true;
    }
}
