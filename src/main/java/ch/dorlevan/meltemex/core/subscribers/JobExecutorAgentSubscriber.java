/*
 * Turns queued job-execution events into typed listener callbacks. dispatch receives one target
 * object and an EventData; it casts the object to JobExecutorAgentListener and the event type to
 * JobExecutionMessage. It then reads that message's arguments from data.extras by fixed string
 * keys and calls the one matching method. Implementers, such as the trace builder in
 * ExecutorAgentListenerCache, must provide every callback even if they leave most of them empty.
 * The constructor only passes its logger on to EventQueue.
 */
package ch.dorlevan.meltemex.core.subscribers;

import android.webkit.WebView;

import filter.view.FilterReader;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.NamedSpec;
import app.jobs.task.spec.ResourceSpec;
import app.jobs.task.spec.TaskSpec;
import app.call.model.JobResult;
import app.call.model.JobStatus;
import app.call.model.LicenseType;
import app.call.model.SessionTrigger;
import app.eventbus.EventData;
import app.eventbus.EventQueue;
import app.log.Logger;

public class JobExecutorAgentSubscriber extends EventQueue {

    public interface JobExecutorAgentListener {
        /**
         * Fed by MSG_BYTES_TRANSFERRED from param_bytes_transferred (a Long) and
         * param_seconds_delta (an Integer).
         */
        public abstract void onBytesTransferred(long bytesRead, int snapDeltaSeconds);

        public abstract void onCycleEnded(NamedSpec cycleSpec, JobStatus status);
    
        public abstract void onCycleEnding(NamedSpec cycleSpec, JobStatus status);
    
        /**
         * currentCycle and cycleTotalCycle come from param_current_cycle and
         * param_cycle_total_cycle; the trace listener treats currentCycle as zero-based and prints
         * it plus one.
         */
        public abstract void onCycleStarted(int currentCycle, int cycleTotalCycle, NamedSpec cycleSpec);
    
        public abstract void onCycleStarting(NamedSpec cycleSpec);

        /**
         * Both job-end callbacks read param_main_spec and param_job_status; ending and ended
         * arrive as separate messages.
         */
        public abstract void onJobEnded(ResourceSpec mainSpec, JobStatus status);
    
        public abstract void onJobEnding(ResourceSpec mainSpec, JobStatus status);

        /**
         * The four fractions come from param_overall_progress, param_cycle_progress,
         * param_task_progress and param_repetition_progress, each stored as a Float.
         */
        public abstract void onJobProgress(float jobProgress, float cycleProgress, float taskProgress,
                float repetitionProgress);
    
        public abstract void onJobStarted(ResourceSpec mainSpec);
    
        /**
         * Its three arguments come from param_license, param_session_trigger and param_main_spec.
         */
        public abstract void onJobStarting(LicenseType licenseType, SessionTrigger sessionTrigger, ResourceSpec mainSpec);
    
        /**
         * Receives the param_log_string extra of MSG_LOG unchanged.
         */
        public abstract void onLog(String repetitionString);

        /**
         * Receives the same param_task_result extra that onRepetitionEnded gets, plus the cycle,
         * task and repetition indices but no specs.
         */
        public abstract void onResult(FilterReader theirTotals, int currentCycle, int currentTask, int currentRepetition);

        public abstract void onTaskEnded(TaskSpec repetitionSpec, LoopSpec loopSpec, JobResult taskStatus,
                int currentCycle, int currentTask);
    
        public abstract void onTaskEnding(TaskSpec repetitionSpec, LoopSpec loopSpec, JobResult taskStatus,
                int currentCycle, int currentTask);

        public abstract void onTaskStarted(TaskSpec repetitionSpec, LoopSpec loopSpec, int currentCycle, int currentTask);

        /**
         * The spec comes from param_repetition_spec and the loop settings from param_loop_spec,
         * the same keys every task and repetition callback uses.
         */
        public abstract void onTaskStarting(TaskSpec repetitionSpec, LoopSpec loopSpec, int currentCycle, int currentTask);
    
        public abstract void onWebViewNeedRefresh(WebView webView);

        public abstract void onRepetitionStarted(TaskSpec repetitionSpec, LoopSpec loopSpec, int currentCycle, int currentTask, int currentRepetition);

        public abstract void onRepetitionEnded(FilterReader taskResult, TaskSpec repetitionSpec, LoopSpec loopSpec, int currentCycle, int currentTask, int currentRepetition);

        public abstract void onPlayerRequested();

        /**
         * Both values stay boxed, so a null param_sms_iteration is passed on as null instead of
         * throwing.
         */
        public abstract void onSmsUpdateState(Integer smsIteration, String smsState);
    }

    /**
     * Each constant has exactly one case in dispatch; a constant added without a case would be
     * ignored, since the switch has no default branch.
     */
    public static enum JobExecutionMessage {
        MSG_JOB_STARTING,
        MSG_JOB_STARTED,
        MSG_JOB_ENDING,
        MSG_JOB_ENDED,
        MSG_CYCLE_STARTING,
        MSG_CYCLE_STARTED,
        MSG_CYCLE_ENDING,
        MSG_CYCLE_ENDED,
        MSG_TASK_STARTING, 
        MSG_TASK_STARTED, 
        MSG_TASK_ENDING, 
        MSG_TASK_ENDED,
        MSG_ON_REPETITION_STARTED,
        MSG_ON_REPETITION_ENDED,
        MSG_ON_RESULT, 
        MSG_JOB_PROGRESS, 
        MSG_BYTES_TRANSFERRED,
        MSG_WEBVIEW_NEED_REFRESH,
        MSG_LOG,
        MSG_PLAYER_REQUESTED,
        MSG_SMS_UPDATE_STATE
    }

    public JobExecutorAgentSubscriber(Logger logger) {
        super(logger);
    }

    @Override
    public void dispatch(Object obj, EventData data) {

        JobExecutorAgentListener listener = (JobExecutorAgentListener) obj;
        // A data.type that isn't a JobExecutionMessage throws ClassCastException, and a null type
        // throws NullPointerException from the switch itself.
        switch (((JobExecutionMessage) data.type)) {
            case MSG_JOB_STARTING:
                // Object extras are cast unchecked: a null value casts fine and reaches the
                // listener as null, while a value of another type throws ClassCastException.
                LicenseType licenseType = (LicenseType) data.extras.get("param_license");
                SessionTrigger sessionTrigger = (SessionTrigger) data.extras.get("param_session_trigger");
                ResourceSpec mainSpec = (ResourceSpec) data.extras.get("param_main_spec");
                listener.onJobStarting(licenseType, sessionTrigger, mainSpec);
                break;
            case MSG_JOB_STARTED:
                // Case labels share one switch scope, so mainSpec, status, cycleSpec, currentCycle
                // and the other locals are declared in their first case and only reassigned later;
                // removing or reordering an earlier case means moving those declarations.
                mainSpec = (ResourceSpec) data.extras.get("param_main_spec");
                listener.onJobStarted(mainSpec);
                break;
            case MSG_JOB_ENDING:
                mainSpec = (ResourceSpec) data.extras.get("param_main_spec");
                JobStatus status = (JobStatus) data.extras.get("param_job_status");
                listener.onJobEnding(mainSpec, status);
                break;
            case MSG_JOB_ENDED:
                mainSpec = (ResourceSpec) data.extras.get("param_main_spec");
                status = (JobStatus) data.extras.get("param_job_status");
                listener.onJobEnded(mainSpec, status);
                break;
            case MSG_CYCLE_STARTING:
                NamedSpec cycleSpec = (NamedSpec) data.extras.get("param_cycle_spec");
                listener.onCycleStarting(cycleSpec);
                break;
            case MSG_CYCLE_STARTED:
                // Integer extras are unboxed into int, so a null param_current_cycle or
                // param_cycle_total_cycle throws NullPointerException before the listener is
                // called.
                int currentCycle = (Integer) data.extras.get("param_current_cycle");
                int cycleTotal = (Integer) data.extras.get("param_cycle_total_cycle");
                cycleSpec = (NamedSpec) data.extras.get("param_cycle_spec");
                listener.onCycleStarted(currentCycle, cycleTotal, cycleSpec);
                break;
            case MSG_CYCLE_ENDING:
                cycleSpec = (NamedSpec) data.extras.get("param_cycle_spec");
                status = (JobStatus) data.extras.get("param_job_status");
                listener.onCycleEnding(cycleSpec, status);
                break;
            case MSG_CYCLE_ENDED:
                cycleSpec = (NamedSpec) data.extras.get("param_cycle_spec");
                status = (JobStatus) data.extras.get("param_job_status");
                listener.onCycleEnded(cycleSpec, status);
                break;
            case MSG_TASK_STARTING:
                // Task callbacks take their spec from param_repetition_spec, the same key the
                // repetition messages use.
                TaskSpec taskSpec = (TaskSpec) data.extras.get("param_repetition_spec");
                LoopSpec loopSpec = (LoopSpec) data.extras.get("param_loop_spec");
                currentCycle = (Integer) data.extras.get("param_current_cycle");
                int currentTask = (Integer) data.extras.get("param_current_task");
                listener.onTaskStarting(taskSpec, loopSpec, currentCycle, currentTask);
                break;
            case MSG_TASK_STARTED:
                taskSpec = (TaskSpec) data.extras.get("param_repetition_spec");
                loopSpec = (LoopSpec) data.extras.get("param_loop_spec");
                currentCycle = (Integer) data.extras.get("param_current_cycle");
                currentTask = (Integer) data.extras.get("param_current_task");
                listener.onTaskStarted(taskSpec, loopSpec, currentCycle, currentTask);
                break;
            case MSG_TASK_ENDING:
                taskSpec = (TaskSpec) data.extras.get("param_repetition_spec");
                loopSpec = (LoopSpec) data.extras.get("param_loop_spec");
                // param_task_status holds a JobResult, unlike the JobStatus read by the job and
                // cycle messages.
                JobResult taskStatus = (JobResult) data.extras.get("param_task_status");
                currentCycle = (Integer) data.extras.get("param_current_cycle");
                currentTask = (Integer) data.extras.get("param_current_task");
                listener.onTaskEnding(taskSpec, loopSpec, taskStatus, currentCycle, currentTask);
                break;
            case MSG_TASK_ENDED:
                taskSpec = (TaskSpec) data.extras.get("param_repetition_spec");
                loopSpec = (LoopSpec) data.extras.get("param_loop_spec");
                taskStatus = (JobResult) data.extras.get("param_task_status");
                currentCycle = (Integer) data.extras.get("param_current_cycle");
                currentTask = (Integer) data.extras.get("param_current_task");
                listener.onTaskEnded(taskSpec, loopSpec, taskStatus, currentCycle, currentTask);
                break;
            case MSG_ON_REPETITION_STARTED:
                taskSpec = (TaskSpec) data.extras.get("param_repetition_spec");
                loopSpec = (LoopSpec) data.extras.get("param_loop_spec");
                currentCycle = (Integer) data.extras.get("param_current_cycle");
                currentTask = (Integer) data.extras.get("param_current_task");
                int currentRepetition = (Integer) data.extras.get("param_current_repetition");
                listener.onRepetitionStarted(taskSpec, loopSpec, currentCycle, currentTask, currentRepetition);
                break;
            case MSG_ON_REPETITION_ENDED:
                // param_task_result is read here and again under MSG_ON_RESULT, so both messages
                // carry a FilterReader under one key.
                FilterReader taskResult = (FilterReader) data.extras.get("param_task_result");
                taskSpec = (TaskSpec) data.extras.get("param_repetition_spec");
                loopSpec = (LoopSpec) data.extras.get("param_loop_spec");
                currentCycle = (Integer) data.extras.get("param_current_cycle");
                currentTask = (Integer) data.extras.get("param_current_task");
                currentRepetition = (Integer) data.extras.get("param_current_repetition");
                listener.onRepetitionEnded(taskResult, taskSpec, loopSpec, currentCycle, currentTask, currentRepetition);
                break;
            case MSG_ON_RESULT:
                FilterReader theirTotals = (FilterReader) data.extras.get("param_task_result");
                currentCycle = (Integer) data.extras.get("param_current_cycle");
                currentTask = (Integer) data.extras.get("param_current_task");
                currentRepetition = (Integer) data.extras.get("param_current_repetition");
                listener.onResult(theirTotals, currentCycle, currentTask, currentRepetition);
                break;
            case MSG_JOB_PROGRESS:
                // Each Float is unboxed, so all four progress keys must be present and non-null.
                float jobProgress = (Float)data.extras.get("param_overall_progress");
                float cycleProgress = (Float)data.extras.get("param_cycle_progress");
                float taskProgress = (Float)data.extras.get("param_task_progress");
                float repetitionProgress = (Float)data.extras.get("param_repetition_progress");
                listener.onJobProgress(jobProgress, cycleProgress, taskProgress, repetitionProgress);
                break;
            case MSG_BYTES_TRANSFERRED:
                // param_bytes_transferred must hold a Long; a boxed Integer under that key throws
                // ClassCastException.
                long bytesRead = (Long) data.extras.get("param_bytes_transferred");
                int snapDeltaSeconds = (Integer) data.extras.get("param_seconds_delta");
                listener.onBytesTransferred(bytesRead, snapDeltaSeconds);
                break;
            case MSG_WEBVIEW_NEED_REFRESH:
                WebView webView = (WebView) data.extras.get("param_web_view");
                listener.onWebViewNeedRefresh(webView);
                break;
            case MSG_LOG:
                String repetitionString = (String) data.extras.get("param_log_string");
                listener.onLog(repetitionString);
                break;
            case MSG_PLAYER_REQUESTED:
                // The only message that reads no extras.
                listener.onPlayerRequested();
                break;
            case MSG_SMS_UPDATE_STATE:
                Integer smsIteration = (Integer) data.extras.get("param_sms_iteration");
                String smsState = (String) data.extras.get("param_sms_state");
                listener.onSmsUpdateState(smsIteration, smsState);
                break;
        }
    }
}
