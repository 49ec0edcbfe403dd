package ch.dorlevan.meltemex.lib.test.spec;

import app.call.model.CallDirection;
import app.jobs.task.spec.BrowsingSpec;
import app.jobs.task.spec.CallSpec;
import app.jobs.task.spec.DelegatingSpec;
import app.jobs.task.spec.FtpSpec;
import app.jobs.task.spec.HttpSpec;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.PingSpec;
import app.jobs.task.spec.TaskSpec;
import app.jobs.task.spec.UdpSpec;
import app.jobs.task.spec.VideoSpec;

public class TaskFactory {

    /**
     * Creates the task matching the type of the given spec. An
     * {@link SmsTask} is built from a {@link DelegatingSpec} wrapping a
     * {@link LoopSpec}.
     *
     * @param task the spec of the task
     * @param container the loop that repeats the task
     * @return the task, or null if the spec type is not supported
     */
    public static Task obtainTask(TaskSpec task, LoopSpec container) {
        // Branches are tried in order, and the first matching spec type wins. A null task matches
        // none and yields null.
        if (task instanceof FtpSpec) {
            return new FtpTask(task, container);
        } else if (task instanceof HttpSpec) {
            // The streaming flag chooses between the two HTTP task kinds.
            if (((HttpSpec) task).streaming) {
                return new HttpStreamsTask(task, container);

            } else {
                return new HttpTask(task, container);
            }
        } else if (task instanceof PingSpec) {
            return new PingTask(task, container);

        } else if (task instanceof BrowsingSpec) {
            return new BrowsingTask(task, container);

        } else if (task instanceof CallSpec) {
            // Only Mtc gives an incoming call task. Every other call type, including null, gives
            // an outgoing one.
            if (((CallSpec) task).callType == CallDirection.Mtc) {
                return new MTCallTask(task, container);
            } else {
                return new MOCallTask(task, container);
            }
        } else if (task instanceof VideoSpec) {
            return new VideoStreamingTask(task, container);

        } else if (task instanceof DelegatingSpec) {
            // Every DelegatingSpec is treated as SMS. SmsTask casts its inner spec and throws if
            // the shape differs.
            return new SmsTask(task, container);

        } else if (task instanceof UdpSpec) {
            return new UdpTask(task, container);

        } else {
            return null;
        }
    }
}
