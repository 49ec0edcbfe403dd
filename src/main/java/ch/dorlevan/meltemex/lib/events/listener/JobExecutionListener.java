/*
 * Callback contract for following a job run. Subclasses must implement the abstract hooks for job,
 * cycle and task progress, task results and cancellation, transferred data, RTT and throughput,
 * YouTube player and WebView requests and SMS state. onJobStatus and onTaskStatus have empty
 * defaults, so overriding them is optional.
 */
package ch.dorlevan.meltemex.lib.events.listener;

import android.webkit.WebView;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.Listener;
import ch.dorlevan.meltemex.lib.reports.TaskReport;
import ch.dorlevan.meltemex.lib.test.RunningJob;
import ch.dorlevan.meltemex.lib.test.RunningTask;

public abstract class JobExecutionListener implements Listener {

    /**
     * Progress hooks pass two floats, percentuallyCompleted and percentuallyCompletedTotal;
     * nothing here fixes their range, so implementations should not assume either 0 to 1 or 0 to
     * 100.
     */
    public abstract void onJobStarted(RunningJob job, float percentuallyCompleted, float percentuallyCompletedTotal);

    public abstract void onJobEndedWithJobProgress(float percentuallyCompleted, float percentuallyCompletedTotal);

    public abstract void onUpdatedProgress(float percentuallyCompleted, float percentuallyCompletedTotal);

    public abstract void onCycleStartedWithJobProgress(float percentuallyCompleted, float percentuallyCompletedTotal);

    public abstract void onCycleEndedWithJobProgress(float percentuallyCompleted, float percentuallyCompletedTotal);

    public abstract void onTaskStarted(RunningTask runningTask, float percentuallyCompleted, float percentuallyCompletedTotal);

    public abstract void onTaskEnded(RunningTask runningTask, float percentuallyCompleted, float percentuallyCompletedTotal);

    public abstract void onTaskResult(TaskReport taskReport);

    public abstract void onCancel(RunningTask runningTask);

    public abstract void onTaskTransferredData(RunningTask runningTask, int transferredData);

    public abstract void onTaskRttData(RunningTask runningTask, int rttInMillisecond);

    public abstract void onNewThroughputInfo(long bitsPerSecond);

    public abstract void onYouTubePlayerRequested();

    public abstract void onWebViewNeedRefresh(WebView webView);

    public abstract void onSmsUpdateState(Integer reason, String message);

    /**
     * The empty default lets subclasses that ignore job status leave this method out.
     */
    public void onJobStatus(Types.StatusJob statusJob) {
    }

    public void onTaskStatus(Types.StatusTask statusTaskStarted, Types.StatusTask statusTaskEnded) {
    }

}
