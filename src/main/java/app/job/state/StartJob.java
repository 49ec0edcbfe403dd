/*
 * Runs one group spec as its child and frames the run with progress and lifecycle events to the
 * parent. On start it sends a 0 progress coordinate and a MetricsEvent, and onStartMessage sends a
 * ProgressEvent. A FinishedEvent follows when the child is done, and a 1 progress coordinate with
 * a ReadyEvent on stop. Every child message is forwarded, and a CycleJobTask.FinishEvent also
 * updates the static lastHandle. LoopJob checks for a StartJob parent to choose its stop and
 * stamping behaviour.
 */
package app.job.state;

import app.call.model.JobStatus;
import app.call.model.LicenseType;
import app.call.model.SessionTrigger;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.jobs.message.Message;
import app.jobs.task.spec.ResourceSpec;
import sms.geometry.Coordinate3D;

public class StartJob extends JobTask {

    /**
     * Shared by every StartJob instance: it holds the status of the most recent FinishEvent seen
     * by any of them and stays null until one arrives.
     */
    public static JobStatus lastHandle = null;

    public LicenseType metricsA;

    public SessionTrigger metricsB;

    public StartJob(JobExecutorAgent context) {
        super(context);
    }

    @Override
    public void onStart() {
        idleSuppressed = true;

        ResourceSpec spec = (ResourceSpec) this.spec;
        sendToParent(new Coordinate3D(0f, 0f, 0f, 0f));
        sendToParent(new MetricsEvent(metricsA, metricsB, spec));
        context.logMessage("--- START JOB: " + spec.name);
        startChild(spec.groupSpec);
    }

    @Override
    public void onStartMessage() {
        sendToParent(new ProgressEvent((ResourceSpec) spec));
    }

    @Override
    public void onChildDone() {
        // The finished event is sent before the stop is requested.
        sendToParent(new FinishedEvent((ResourceSpec) spec));
        sendStop();
    }

    @Override
    public void onCancel(boolean forced) {

    }

    @Override
    public void onChildFinished() {

    }

    @Override
    public void onChildMessage(Message message) {
        if (message instanceof CycleJobTask.FinishEvent) {
            lastHandle = ((CycleJobTask.FinishEvent) message).status;
        }
        sendToParent(message);
    }

    @Override
    public void onSelfMessage(Message message) {

    }

    @Override
    public void onStop() {
        // All four components set to 1 form the end marker, matching the zeros sent in onStart.
        sendToParent(new Coordinate3D(1f, 1f, 1f, 1f));
        sendToParent(new ReadyEvent((ResourceSpec) spec));
    }

    @Override
    public void onMessageFromChild(Message message) {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onFailed() {

    }

    /**
     * Base for the lifecycle events; each one carries the ResourceSpec of the job it reports on.
     */
    public static class JobEvent extends Message {

        public final ResourceSpec job;

        public JobEvent(ResourceSpec job) {
            this.job = job;
        }
    }

    public static final class MetricsEvent extends JobEvent {

        public final LicenseType samplesInfo;

        public final SessionTrigger connectionInfo;

        public MetricsEvent(LicenseType samples, SessionTrigger connection, ResourceSpec job) {
            super(job);
            samplesInfo = samples;
            connectionInfo = connection;
        }
    }

    public static final class ProgressEvent extends JobEvent {

        public ProgressEvent(ResourceSpec job) {
            super(job);
        }
    }

    public static final class FinishedEvent extends JobEvent {

        public FinishedEvent(ResourceSpec job) {
            super(job);
        }
    }

    public static final class ReadyEvent extends JobEvent {

        public ReadyEvent(ResourceSpec job) {
            super(job);
        }
    }
}
