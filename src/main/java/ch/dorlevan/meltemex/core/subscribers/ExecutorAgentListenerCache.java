/*
 * Writes a human-readable trace of job execution into the shared SdkCore ticker's
 * history.logBuilder, acting as one job-executor listener. The constructor binds to
 * SdkCore.instance and queues an AddTask for itself on the subscriber's executor. After that,
 * callbacks append lines for task starts, repetitions, cycle starts, task ends, log messages and
 * the job end. Ping and UDP repetition lines stay open until onRepetitionEnded adds a timing or
 * "failed". Callbacks carrying only progress, byte counts, web views or SMS state write nothing.
 */
package ch.dorlevan.meltemex.core.subscribers;

import android.webkit.WebView;

import app.core.SdkCore;
import filter.view.FilterReader;
import app.jobs.task.spec.BrowsingSpec;
import app.jobs.task.spec.CallSpec;
import app.jobs.task.spec.FtpSpec;
import app.jobs.task.spec.HttpSpec;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.NamedSpec;
import app.jobs.task.spec.PingSpec;
import app.jobs.task.spec.ResourceSpec;
import app.jobs.task.spec.TaskSpec;
import app.jobs.task.spec.UdpSpec;
import app.jobs.task.spec.VideoSpec;
import app.call.state.ReadOnlyMiniRecord;
import app.call.model.JobResult;
import app.call.model.JobStatus;
import app.call.model.LicenseType;
import app.call.model.NetDirection;
import app.call.model.SessionTrigger;
import app.analytics.CommonUtils;
import app.eventbus.AddTask;
import app.eventbus.EventQueue;
import app.util.StringBuilders;

/**
 * Builds a plain-text trace of job execution in agent.ticker.history.logBuilder. The trace is cleared
 * at each job start and only appended to until then.
 */
public class ExecutorAgentListenerCache implements JobExecutorAgentSubscriber.JobExecutorAgentListener {

    /**
     * SdkCore.instance must be set before this listener is built, since every writing callback
     * dereferences agent.
     */
    public SdkCore agent;

    public ExecutorAgentListenerCache(JobExecutorAgentSubscriber subscriber) {
        agent = SdkCore.instance;
        // Registration is handed to the subscriber's executor as an AddTask instead of being done
        // on the calling thread.
        subscriber.executor.execute(new AddTask(subscriber, this));
    }

    @Override
    public void onJobStarting(LicenseType licenseType, SessionTrigger sessionTrigger, ResourceSpec mainSpec) {
        agent.ticker.history.logBuilder.setLength(0);
    }

    @Override
    public void onJobStarted(ResourceSpec mainSpec) {

    }

    @Override
    public void onJobProgress(float f, float f1, float f2, float f3) {

    }

    @Override
    public void onJobEnding(ResourceSpec mainSpec, JobStatus status) {

    }

    @Override
    public void onPlayerRequested() {

    }

    @Override
    public void onWebViewNeedRefresh(WebView webView) {

    }

    @Override
    public void onBytesTransferred(long bytesRead, int snapDeltaSeconds) {

    }

    @Override
    public void onTaskStarting(TaskSpec repetitionSpec, LoopSpec loopSpec, int currentCycle, int currentTask) {
        // Only NetDirection.Up counts as upload, so any other value, including null, logs the
        // download wording.
        if (repetitionSpec instanceof FtpSpec) {
            FtpSpec ftpSpec = (FtpSpec)repetitionSpec;
            if (ftpSpec.transferMode == NetDirection.Up) {
                agent.ticker.history.logBuilder.append("Starting FTP Up transfer\n");
            } else {
                agent.ticker.history.logBuilder.append("Starting FTP Down transfer\n");
            }
        } else if (repetitionSpec instanceof HttpSpec) {
            HttpSpec httpSpec = (HttpSpec)repetitionSpec;
            // For HTTP the direction is read from the field named proxy; Up logs PUT, anything
            // else logs GET.
            if (httpSpec.proxy == NetDirection.Up) {
                agent.ticker.history.logBuilder.append("Starting HTTP PUT transfer\n");
            } else {
                agent.ticker.history.logBuilder.append("Starting HTTP GET transfer\n");
            }
        } else if (repetitionSpec instanceof PingSpec) {
            // nothing is logged when a ping task starts
        } else if (repetitionSpec instanceof UdpSpec) {
            agent.ticker.history.logBuilder.append("Starting Udp task\n");
        } else if (repetitionSpec instanceof BrowsingSpec) {
            agent.ticker.history.logBuilder.append("Starting Web download\n");
        } else if (repetitionSpec instanceof CallSpec) {
            CallSpec callSpec = (CallSpec)repetitionSpec;
            // The line is built in a separate builder with callType between the parentheses, then
            // appended whole.
            agent.ticker.history.logBuilder.append(StringBuilders.newBuilder("Starting phone call (").append(callSpec.callType).append(")\n").toString());
        } else if (repetitionSpec instanceof VideoSpec) {
            agent.ticker.history.logBuilder.append("Starting video streaming\n");
        }
    }

    @Override
    public void onTaskStarted(TaskSpec repetitionSpec, LoopSpec loopSpec, int currentCycle, int currentTask) {

    }

    @Override
    public void onTaskEnding(TaskSpec repetitionSpec, LoopSpec loopSpec, JobResult taskStatus, int currentCycle, int currentTask) {

    }

    @Override
    public void onRepetitionStarted(TaskSpec repetitionSpec, LoopSpec loopSpec, int currentCycle, int currentTask, int currentRepetition) {
        // Repetition numbers arrive zero-based: currentRepetition 0 with loopSpec.repetitions 5
        // prints "1/5". Video specs, and any spec not listed, add nothing here.
        if (repetitionSpec instanceof FtpSpec) {
            agent.ticker.history.logBuilder.append(CommonUtils.formatUs("FTP Repetition: %d/%d\n", new Object[] {
                Integer.valueOf(currentRepetition + 1), loopSpec.repetitions
            }));
        } else if (repetitionSpec instanceof HttpSpec) {
            agent.ticker.history.logBuilder.append(CommonUtils.formatUs("HTTP Repetition: %d/%d\n", new Object[] {
                Integer.valueOf(currentRepetition + 1), loopSpec.repetitions
            }));
        } else if (repetitionSpec instanceof PingSpec) {
            // Ping and UDP lines end with " ... " and no newline, leaving the line open for
            // onRepetitionEnded to finish, e.g. "Sending ping: 1/5 ... 42 ms".
            agent.ticker.history.logBuilder.append(CommonUtils.formatUs("Sending ping: %d/%d ... ", new Object[] {
                Integer.valueOf(currentRepetition + 1), loopSpec.repetitions
            }));
        } else if (repetitionSpec instanceof UdpSpec) {
            agent.ticker.history.logBuilder.append(CommonUtils.formatUs("Sending udp: %d/%d ... ", new Object[] {
                Integer.valueOf(currentRepetition + 1), loopSpec.repetitions
            }));
        } else if (repetitionSpec instanceof BrowsingSpec) {
            agent.ticker.history.logBuilder.append(CommonUtils.formatUs("Browser Repetition: %d/%d\n", new Object[] {
                Integer.valueOf(currentRepetition + 1), loopSpec.repetitions
            }));
        } else if (repetitionSpec instanceof CallSpec) {
            agent.ticker.history.logBuilder.append(CommonUtils.formatUs("Call Repetition: %d/%d\n", new Object[] {
                Integer.valueOf(currentRepetition + 1), loopSpec.repetitions
            }));
        }
    }

    @Override
    public void onRepetitionEnded(FilterReader taskResult, TaskSpec repetitionSpec, LoopSpec loopSpec, int currentCycle, int currentTask, int currentRepetition) {
        // Only a ReadOnlyMiniRecord result writes anything; any other result, or null, appends
        // nothing.
        if (taskResult instanceof ReadOnlyMiniRecord) {
            ReadOnlyMiniRecord miniRecord = (ReadOnlyMiniRecord)taskResult;
            // A non-null rank is printed as milliseconds, so 42 gives "42 ms"; a null rank prints
            // "failed".
            if (miniRecord.rank != null)
                agent.ticker.history.logBuilder.append(CommonUtils.formatUs("%d ms\n", miniRecord.rank));
            else
                agent.ticker.history.logBuilder.append(CommonUtils.formatUs("failed\n", miniRecord.rank));
        }
    }

     @Override
    public void onTaskEnded(TaskSpec repetitionSpec, LoopSpec loopSpec, JobResult taskStatus, int currentCycle, int currentTask) {
        // Cancellation is checked before the spec type, so a user-cancelled task of any kind, ping
        // included, logs "Cancelled" instead of its own end line.
        if (taskStatus == JobResult.CancelledUser) {
            agent.ticker.history.logBuilder.append("Cancelled\n");
        } else if (repetitionSpec instanceof FtpSpec) {
            agent.ticker.history.logBuilder.append("FTP ended\n");
        } else if (repetitionSpec instanceof HttpSpec) {
            agent.ticker.history.logBuilder.append("HTTP ended\n");
        } else if (repetitionSpec instanceof PingSpec) {
            // nothing is logged when a ping task ends
        } else if (repetitionSpec instanceof UdpSpec) {
            agent.ticker.history.logBuilder.append("UDP ended\n");
        } else if (repetitionSpec instanceof BrowsingSpec) {
            agent.ticker.history.logBuilder.append("Browser ended\n");
        } else if (repetitionSpec instanceof CallSpec) {
            agent.ticker.history.logBuilder.append("Call ended\n");
        } else if (repetitionSpec instanceof VideoSpec) {
            agent.ticker.history.logBuilder.append("Video streaming ended\n");
        }
    }

    @Override
    public void onResult(FilterReader taskResult, int currentCycle, int currentTask, int currentRepetition) {

    }

    @Override
    public void onCycleStarting(NamedSpec cycleSpec) {

    }

    @Override
    public void onCycleStarted(int currentCycle, int cycleTotalCycle, NamedSpec cycleSpec) {
         // Cycle numbers are shifted to one-based: currentCycle 2 of cycleTotalCycle 4 prints
         // "Cycle: 3/4".
         agent.ticker.history.logBuilder.append(CommonUtils.formatUs("Cycle: %d/%d\n", new Object[] {
            Integer.valueOf(currentCycle + 1), Integer.valueOf(cycleTotalCycle)
        }));
    }

    @Override
    public void onCycleEnding(NamedSpec cycleSpec, JobStatus status) {

    }

    @Override
    public void onCycleEnded(NamedSpec cycleSpec, JobStatus status) {

    }

    @Override
    public void onJobEnded(ResourceSpec mainSpec, JobStatus status) {
        // Appended whatever the job status is; the status itself is not written to the trace.
        agent.ticker.history.logBuilder.append("Job ended\n");
    }

    @Override
    public void onLog(String message) {
        // Each log message becomes its own line; a null message is written as "null" through
        // string concatenation.
        agent.ticker.history.logBuilder.append(message + "\n");
    }

    @Override
    public void onSmsUpdateState(Integer iteration, String state) {

    }

}
