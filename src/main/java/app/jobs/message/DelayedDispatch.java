/*
 * Sends one message to a JobTask after a delay, using its own Timer whose thread is ended after
 * the single run through cancel.
 */
package app.jobs.message;

import app.job.agent.JobTask;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedDispatch extends TimerTask {

    public final JobTask target;
    public final Message message;
    private final Timer timer;

    public DelayedDispatch(JobTask target, long delayInSeconds, Message message) {
        this.target = target;
        this.message = message;
        this.timer = new Timer();
        // Scheduling starts in the constructor; seconds become milliseconds, so 5 becomes 5000 ms.
        timer.schedule(this, delayInSeconds * 1000L);
    }

    @Override
    public void run() {
        target.dispatch(message);
        this.cancel();
    }

    @Override
    public boolean cancel() {
        // Cancelling the task also ends its timer's thread.
        timer.cancel();
        return super.cancel();
    }
}
