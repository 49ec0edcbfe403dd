/*
 * Wraps a target and message so an executor can later call the target's dispatch, as
 * scheduleMessage does for timeouts.
 */
package app.jobs.message;

import app.job.agent.JobTask;

public class DispatchRunnable implements Runnable {

    public final JobTask target;
    public final Message message;

    public DispatchRunnable(JobTask target, Message message) {
        this.target = target;
        this.message = message;
    }

    @Override
    public void run() {
        target.dispatch(message);
    }
}
