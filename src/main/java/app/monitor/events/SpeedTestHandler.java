/*
 * Watches job execution and emits a SpeedTestEnded card event whenever a finished task is a
 * ResourceSpec. Like the report handler, it joins and leaves the job executor subscriber's queue
 * by submitting add and remove tasks to that queue's executor. Registration therefore happens some
 * time after start returns, and removal some time after stop returns. Every other job, cycle,
 * task, repetition, progress, SMS and web view callback is required by the listener interface but
 * left empty.
 */
package app.monitor.events;

import android.webkit.WebView;

import app.eventbus.AddTask;
import app.eventbus.RemoveTask;
import app.eventbus.EventQueue;
import app.core.SdkCore;
import filter.view.FilterReader;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.NamedSpec;
import app.jobs.task.spec.ResourceSpec;
import app.jobs.task.spec.TaskSpec;
import app.call.model.JobResult;
import app.call.model.JobStatus;
import app.call.model.LicenseType;
import app.call.model.SessionTrigger;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.core.subscribers.JobExecutorAgentSubscriber;

/**
 * {@link BaseEventHandler} implementation that acts as a listener for job
 * execution events, and is responsible for notifying about the finalization
 * of a speed test.
 *
 */
public class SpeedTestHandler extends BaseEventHandler implements JobExecutorAgentSubscriber.JobExecutorAgentListener {

    public final SdkCore app;

    public SpeedTestHandler(EventListener listener, SdkCore app) {
        super(listener);
        this.app = app;
    }

    @Override
    public void start() {
        // The queue is fetched from the subscribers on each call rather than cached, so start and
        // stop act on whichever queue is installed at that moment. The remove task can find this
        // handler only if both calls see the same queue.
        EventQueue jobQueue = app.subscribers.jobExecutorSubscriber;
        jobQueue.executor.execute(new AddTask(jobQueue,
                this));
    }

    @Override
    public void stop() {
        EventQueue jobQueue = app.subscribers.jobExecutorSubscriber;
        jobQueue.executor.execute(new RemoveTask(jobQueue,
                this));
    }

    @Override
    public void onTaskEnded(TaskSpec task, LoopSpec loop, JobResult result, int passNumber, int totalPassQuantity) {
        // Only the runtime type of the task is checked; the result, pass number and pass count are
        // ignored. One event is therefore sent for each call with a ResourceSpec task, whatever
        // its outcome.
        if (task instanceof ResourceSpec) {
            // No bundle is attached; a receiver that needs the speed test figures must obtain them
            // elsewhere.
            CardEvent cardEvent = new CardEvent(EventType.SpeedTestEnded, null);
            ((CardAgent)listener).onEvent(cardEvent);
        }
    }

    @Override
    public void onLog(String message) {
        // nop
    }

    @Override
    public void onPlayerRequested() {
        // nop
    }

    @Override
    public void onJobStarting(LicenseType type, SessionTrigger trigger, ResourceSpec rscSpec) {
        // nop
    }

    @Override
    public void onJobStarted(ResourceSpec rscSpec) {
        // nop
    }

    @Override
    public void onJobEnding(ResourceSpec rscSpec, JobStatus status) {
        // nop
    }

    @Override
    public void onJobEnded(ResourceSpec rscSpec, JobStatus status) {
        // nop
    }

    @Override
    public void onCycleStarting(NamedSpec cycThread) {
        // nop
    }

    @Override
    public void onCycleStarted(int passNumber, int totalPassQuantity, NamedSpec cycThread) {
        // nop
    }

    @Override
    public void onCycleEnding(NamedSpec cycThread, JobStatus status) {
        // nop
    }

    @Override
    public void onCycleEnded(NamedSpec cycThread, JobStatus status) {
        // nop
    }

    @Override
    public void onTaskStarted(TaskSpec task, LoopSpec loop, int passNumber, int totalPassQuantity) {
        // nop
    }

    /**
     * The card event is tied to onTaskEnded rather than to this earlier stage, so nothing is sent
     * while the task is still finishing.
     */
    @Override
    public void onTaskEnding(TaskSpec task, LoopSpec loop, JobResult result, int passNumber, int totalPassQuantity) {
        // nop
    }

    @Override
    public void onRepetitionStarted(TaskSpec task, LoopSpec loop, int repNumber, int totalReptQuantity,
            int totalPassQuantity) {
        // nop
    }

    @Override
    public void onRepetitionEnded(FilterReader filterReader, TaskSpec task, LoopSpec loop, int repNumber,
            int totalReptQuantity, int totalPassQuantity) {
        // nop
    }

    @Override
    public void onResult(FilterReader result, int index, int total, int passNumber) {
        // nop
    }

    @Override
    public void onBytesTransferred(long bytes, int passNumber) {
        // nop
    }

    @Override
    public void onTaskStarting(TaskSpec task, LoopSpec loop, int passNumber, int totalPassQuantity) {
        // nop
    }

    @Override
    public void onWebViewNeedRefresh(WebView webView) {
        // nop
    }

    @Override
    public void onJobProgress(float requestProgress, float downloadProgress, float uploadProgress, float jobProgress) {
        // nop
    }

    @Override
    public void onSmsUpdateState(Integer newState, String message) {
        // nop

    }
}
