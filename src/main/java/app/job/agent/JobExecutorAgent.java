/*
 * Runs one job at a time and turns what the job reports into host events. startJob builds a
 * StartJob from a TaskSpec, subscribes the agent to the log agent queue, executes the job and
 * enters RUNNING. Messages delivered to onEvent then update the cycle, task and repetition
 * counters and post EventData to the host. A ChildDoneMessage drops the job and enters CLOSING,
 * and resetJob must return the agent to IDLE and unsubscribe it before another job is accepted.
 * Call, session and connectivity callbacks can cancel the running job or send it messages, and
 * most state is read and written under the agent's own monitor.
 */
package app.job.agent;

import android.content.Context;

import app.analytics.CommonUtils;
import app.call.model.BearerType;
import app.call.model.LicenseType;
import app.call.model.SessionTrigger;
import app.core.SdkCore;
import app.eventbus.EventData;
import app.eventbus.AddTask;
import app.eventbus.RemoveTask;
import app.eventbus.EventQueue;
import app.eventbus.SubscriberRunnable;
import app.job.state.CallJobTask;
import app.job.state.CycleJobTask;
import app.job.state.LoopJob;
import app.job.state.PingJobTask;
import app.job.state.StartJob;
import app.job.state.Walker;
import app.job.state.WebBrowsingJob;
import app.jobs.message.Message;
import app.jobs.message.MessageQueue;
import app.jobs.task.spec.ResourceSpec;
import app.jobs.task.spec.TaskSpec;
import app.log.Logger;
import ch.dorlevan.meltemex.core.jobs.tasks.impl.sms.SmsJobTaskManager;
import ch.dorlevan.meltemex.core.jobs.util.ConnectivityHelper;
import ch.dorlevan.meltemex.core.subscribers.CallDetectorSubscriber;
import ch.dorlevan.meltemex.core.subscribers.JobExecutorAgentSubscriber.JobExecutionMessage;
import ch.dorlevan.meltemex.core.subscribers.LogAgentSubscriber;
import filter.view.FilterReader;
import sms.time.TimedSample;
import sms.time.progress.Metrics;

public class JobExecutorAgent implements LogAgentSubscriber.LogAgentListener, CallDetectorSubscriber.Listener {

    /**
     * Only used in the constructor, to build connectivityHelper.
     */
    public final Context context;
    /**
     * Every use casts this to SdkCore, so the host passed to the constructor must be an SdkCore
     * instance.
     */
    public JobHost host;

    /**
     * Last non-null bearer reported to onConnectivityChanged, used as the baseline for cancelling
     * on a bearer change. It is null until the first report and again after resetJob, so the first
     * report after a reset never cancels.
     */
    public BearerType connectivityType = null;
    public boolean autoStart;

    public Logger logger;

    /**
     * Goes from IDLE to RUNNING in startJob, from RUNNING to CLOSING when the job reports
     * ChildDoneMessage, and back to IDLE in resetJob. It is always written through setState under
     * the agent's lock.
     */
    public ExecutorState state = ExecutorState.IDLE;

    /**
     * Root of the current job tree, null before the first start and after ChildDoneMessage.
     * resetJob does not clear it, so startJob cancels a leftover job before replacing it.
     */
    public StartJob job;
    /**
     * Zero-based progress counters, null until the first matching message. currentCycle counts
     * NetworkInfoEvents, currentTask counts StepNext messages within a cycle and currentRepetition
     * counts LoopStep messages within a task. cycleCount, taskCount and taskRepetitions are totals
     * read from the job's specs.
     */
    public Integer currentCycle;
    public Integer cycleCount;
    public Integer currentTask;
    public Integer taskCount;
    public Integer currentRepetition;
    public Integer taskRepetitions;
    /**
     * Child spec of the current task's loop spec, set on each StepNext.
     */
    public TaskSpec currentTaskSpec;

    /**
     * Read by onCallStarted: a call cancels the job only when the job was started with this flag
     * and is also silent.
     */
    public boolean cancelOnTriggerChange;

    // Indica si el JobExecutor esta pausado.
    public boolean paused = false;

    public boolean silent;
    /**
     * Caller-supplied identifiers, stored on each start.
     */
    public String jobTag;
    public String jobKey;
    public ConnectivityHelper connectivityHelper;

    public JobExecutorAgent(Context context,
                            JobHost host,
                            Logger logger,
                            boolean autoStart,
                            String appVersion,
                            boolean isLoggingEnabled) {

        this.context = context;
        this.logger = logger;
        this.autoStart = autoStart;
        this.connectivityHelper = new ConnectivityHelper(context);

        this.host = host;

        // Subscribe this agent to the job queue
        EventQueue jobQueue = ((SdkCore) host).subscribers.jobQueue;
        // Registration is handed to the queue's own executor as an AddTask instead of changing the
        // queue from this thread.
        jobQueue.executor.execute(new AddTask(jobQueue, this));

        // state already starts as IDLE, and the IDLE case clears counters only on a move to
        // RUNNING, so this call changes nothing but reasserts the value under the lock.
        setState(ExecutorState.IDLE);
        // Static flag shared by every agent, so each construction overwrites it with the latest
        // value.
        JobFlags.loggingEnabled = isLoggingEnabled;
    }

    /**
     * Cancels only when all four hold: RUNNING, cancelOnTriggerChange, silent and not paused. A
     * job paused by a CallJobTask.EmptyEvent is therefore not cancelled by the call.
     */
    @Override
    public void onCallStarted() {
        // Cancel the current job if it is silent and may be cancelled by its trigger
        synchronized (this) {
            if (this.state == ExecutorState.RUNNING && cancelOnTriggerChange && silent && !paused) {
                logMessage("Task cancelled due to trigger preconditions");
                // RUNNING implies job is non-null here. startJob sets job before entering RUNNING,
                // and onEvent clears job only while moving to CLOSING, both under this lock.
                this.job.sendCancel(true);
            }
        }
    }

    /**
     * Call end has no effect here; paused is cleared only by a CallIdleEvent.
     */
    @Override
    public void onCallEnded() {
    }

    @Override
    public void onSessionStart(SessionTrigger sessionTrigger, boolean interactive) {
        // Only the Onebutton, Manual and Scheduled triggers reach the job; any other trigger is
        // ignored.
        if (sessionTrigger != SessionTrigger.Onebutton &&
            sessionTrigger != SessionTrigger.Manual &&
            sessionTrigger != SessionTrigger.Scheduled) {
            return;
        }

        // This method is not synchronized, so job is read once into a local and every later check
        // and the enqueue use that same reference.
        JobTask currentJob = job;
        if (currentJob != null) {
            // Session start sends a ResultMessage carrying the interactive flag, and session end
            // sends an ExecuteMessage. Both are addressed to the job's child and are dropped
            // when the queue or child is null.
            JobTask.ResultMessage message = new JobTask.ResultMessage(interactive);
            MessageQueue messageQueue = currentJob.dispatcher;
            if (messageQueue != null) {
                JobTask target = currentJob.child;
                if (target != null) {
                    messageQueue.enqueue(currentJob, target, message);
                }
            }
        }
    }

    @Override
    public void onSessionEnd(SessionTrigger sessionTrigger) {
        // Same trigger filter as onSessionStart, so start and end messages are sent for the same
        // triggers.
        if (sessionTrigger != SessionTrigger.Onebutton &&
            sessionTrigger != SessionTrigger.Manual &&
            sessionTrigger != SessionTrigger.Scheduled) {
            return;
        }

        JobTask currentJob = job;
        if (currentJob != null) {
            JobTask.ExecuteMessage message = new JobTask.ExecuteMessage();
            MessageQueue messageQueue = currentJob.dispatcher;
            if (messageQueue != null) {
                JobTask target = currentJob.child;
                if (target != null) {
                    messageQueue.enqueue(currentJob, target, message);
                }
            }
        }
    }

    /**
     * Only signals cancellation: job and state stay as they are, so callers see no state change
     * from this call.
     */
    public synchronized void cancelCurrentJob() {
        JobTask currentJob = this.job;
        if (currentJob != null) {
            currentJob.sendCancel(true);
        }
    }

    /**
     * Switches on the old state. Counters are cleared only on IDLE to RUNNING and on CLOSING to
     * IDLE, so after a job finishes, CLOSING still exposes its last counters to getSnapshot until
     * resetJob. currentRepetition and taskRepetitions are not touched here. Any transition is
     * accepted, and the new state is assigned unconditionally.
     */
    public final void setState(ExecutorState newState) {
        synchronized (this) {
            switch (state) {
                case IDLE:
                    if (newState == ExecutorState.RUNNING) {
                        currentCycle       = null;
                        cycleCount         = null;
                        currentTask        = null;
                        taskCount          = null;
                        currentTaskSpec    = null;
                    }
                    break;

                case RUNNING:
                    break;

                case CLOSING:
                    if (newState == ExecutorState.IDLE) {
                        currentCycle     = null;
                        cycleCount       = null;
                        currentTask      = null;
                        taskCount        = null;
                        currentTaskSpec  = null;
                    }
                    break;
            }

            state = newState;
        }
    }

    /**
     * Prefixes the agent tag, then formats the text through CommonUtils.formatUs before handing it
     * to the logger.
     */
    public void logMessage(String str) {
        str = "[#JobExecutorAgent]: " + str;
        logger.log(CommonUtils.formatUs(str));
    }

    /**
     * Appends the exception's string form and, after a newline, its full stack trace.
     */
    public void logException(String str, Exception e) {
        logMessage(str + " - Exception: " + e + '\n' + CommonUtils.stackTraceToString(e));
    }

    /**
     * Clearing connectivityType makes the next bearer report a fresh baseline instead of a reason
     * to cancel. From CLOSING, the move to IDLE also clears the counters; from RUNNING they stay
     * until the next start clears them.
     */
    public synchronized void resetJob() {
        connectivityType = null;
        setState(ExecutorState.IDLE);

        // Dejar de enviar eventos a este subscriber (this)
        EventQueue sessionQueue = ((SdkCore) host).subscribers.logAgentSubscriber;
        // Pairs with the AddTask in startJob and, like it, runs on the queue's executor.
        sessionQueue.executor.execute(new RemoveTask(sessionQueue, this));
    }

    /**
     * Copies every field under the lock, so the values come from one consistent moment. spec is
     * null when there is no job, such as in CLOSING after ChildDoneMessage, and the cast requires
     * the job's spec to be a ResourceSpec.
     */
    public synchronized JobSnapshot getSnapshot() {
        JobSnapshot snapshot = new JobSnapshot();
        ResourceSpec jobSpec = this.job != null ? (ResourceSpec) this.job.spec : null;

        snapshot.spec = jobSpec;
        snapshot.currentCycle = currentCycle;
        snapshot.cycleCount = cycleCount;
        snapshot.currentTask = currentTask;
        snapshot.taskCount = taskCount;
        snapshot.currentRepetition = currentRepetition;
        snapshot.taskRepetitions = taskRepetitions;
        snapshot.currentTaskSpec = currentTaskSpec;

        return snapshot;
    }

    public synchronized boolean isIdle() {
        return this.state == ExecutorState.IDLE;
    }

    public synchronized boolean isRunning() {
        return this.state == ExecutorState.RUNNING;
    }

    /**
     * Runs under the agent's lock and dispatches on the message's runtime type. The first matching
     * branch wins, and any unmatched message is ignored.
     */
    public synchronized void onEvent(Message message) {
        if (message instanceof Metrics) {
            handleMetricsMessage((Metrics) message);
        } else if (message instanceof JobTask.ChildDoneMessage) {
            // The job tree has finished, so the root is dropped and the agent enters CLOSING,
            // which keeps the cycle and task counters for snapshots. startJob refuses new work
            // until resetJob returns the agent to IDLE.
            this.job = null;
            this.setState(ExecutorState.CLOSING);
            this.currentRepetition = null;
        } else if (message instanceof LoopJob.LoopStep) {
            handleLoopStep((LoopJob.LoopStep) message);
        } else if (message instanceof LoopJob.LoopContinuation) {
            handleLoopContinuation((LoopJob.LoopContinuation) message);
        } else if (message instanceof FilterReader) {
            handleFilterReader((FilterReader) message);
        } else if (message instanceof StartJob.MetricsEvent) {
            handleMetricsEvent((StartJob.MetricsEvent) message);
        } else if (message instanceof StartJob.ProgressEvent) {
            handleProgressEvent((StartJob.ProgressEvent) message);
        } else if (message instanceof StartJob.FinishedEvent) {
            handleFinishedEvent((StartJob.FinishedEvent) message);
        } else if (message instanceof StartJob.ReadyEvent) {
            handleReadyEvent((StartJob.ReadyEvent) message);
        } else if (message instanceof CycleJobTask.ConfigEvent) {
            handleConfigEvent((CycleJobTask.ConfigEvent) message);
        } else if (message instanceof CycleJobTask.NetworkInfoEvent) {
            handleNetworkInfoEvent((CycleJobTask.NetworkInfoEvent) message);
        } else if (message instanceof CycleJobTask.FinishEvent) {
            handleFinishEvent((CycleJobTask.FinishEvent) message);
        } else if (message instanceof CycleJobTask.StatusEvent) {
            handleStatusEvent((CycleJobTask.StatusEvent) message);
        } else if (message instanceof PingJobTask.StartEvent) {
            handleStartEvent((PingJobTask.StartEvent) message);
        } else if (message instanceof Walker.StepNext) {
            handleStepNext((Walker.StepNext) message);
        } else if (message instanceof Walker.StepEnter) {
            handleStepEnter((Walker.StepEnter) message);
        } else if (message instanceof Walker.StepBegin) {
            handleStepBegin((Walker.StepBegin) message);
        } else if (message instanceof Walker.StepDone) {
            handleStepDone((Walker.StepDone) message);
        } else if (message instanceof CallJobTask.EmptyEvent) {
            handleEmptyEvent((CallJobTask.EmptyEvent) message);
        } else if (message instanceof CallJobTask.CallIdleEvent) {
            handleCallIdleEvent((CallJobTask.CallIdleEvent) message);
        } else if (message instanceof WebBrowsingJob.WebViewHolder) {
            handleWebViewHolder((WebBrowsingJob.WebViewHolder) message);
        } else if (message instanceof JobTask.TextMessage) {
            handleTextMessage((JobTask.TextMessage) message);
        } else if (message instanceof TimedSample) {
            handleTimedSample((TimedSample) message);
        } else if (message instanceof SmsJobTaskManager.StatusEvent) {
            handleSmsStatus((SmsJobTaskManager.StatusEvent) message);
        }
    }

    /**
     * Like the result, job-level and cycle-starting handlers, this one delivers through the
     * jobExecutorSubscriber queue's executor; the other handlers call postEvent on the host.
     */
    private void handleMetricsMessage(Metrics metrics) {
        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_JOB_PROGRESS);
            data.extras.put("param_overall_progress", metrics.overallProgress);
            data.extras.put("param_cycle_progress", metrics.cycleProgress);
            data.extras.put("param_task_progress", metrics.taskProgress);
            data.extras.put("param_repetition_progress", metrics.repetitionProgress);

            EventQueue eventQueue = ((SdkCore) host).subscribers.jobExecutorSubscriber;
            eventQueue.executor.execute(new SubscriberRunnable(eventQueue, data));
        }
    }

    private void handleLoopStep(LoopJob.LoopStep loopStep) {
        if (host != null) {
            // Starts at 0 on the first LoopStep after StepNext or ChildDoneMessage has reset it to
            // null, then counts up: three steps give 0, 1 and 2.
            this.currentRepetition = this.currentRepetition != null ? this.currentRepetition + 1 : 0;
            EventData data = new EventData(JobExecutionMessage.MSG_ON_REPETITION_STARTED);
            data.extras.put("param_repetition_spec", loopStep.jobA);
            data.extras.put("param_loop_spec", loopStep.jobB);
            data.extras.put("param_current_cycle", this.currentCycle);
            data.extras.put("param_current_task", this.currentTask);
            // The posted repetition index is the step's indexValue, not the counter updated above.
            data.extras.put("param_current_repetition", loopStep.indexValue);

            ((SdkCore) host).postEvent(data);
        }
    }

    private void handleLoopContinuation(LoopJob.LoopContinuation loopContinuation) {
        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_ON_REPETITION_ENDED);
            data.extras.put("param_repetition_spec", loopContinuation.jobA);
            data.extras.put("param_loop_spec", loopContinuation.jobB);
            data.extras.put("param_current_cycle", this.currentCycle);
            data.extras.put("param_current_task", this.currentTask);
            data.extras.put("param_current_repetition", loopContinuation.indexValue);
            // Carries the step's owner as the task result; the counters are not changed when a
            // repetition ends.
            data.extras.put("param_task_result", loopContinuation.owner);

            ((SdkCore) host).postEvent(data);
        }
    }

    private void handleFilterReader(FilterReader filterReader) {
        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_ON_RESULT);
            data.extras.put("param_task_result", filterReader);
            data.extras.put("param_current_cycle", this.currentCycle);
            data.extras.put("param_current_task", this.currentTask);
            // The repetition index here comes from the reader's getLimit value.
            data.extras.put("param_current_repetition", filterReader.getLimit());

            EventQueue eventQueue = ((SdkCore) host).subscribers.jobExecutorSubscriber;
            eventQueue.executor.execute(new SubscriberRunnable(eventQueue, data));
        }
    }

    private void handleMetricsEvent(StartJob.MetricsEvent metricsEvent) {
        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_JOB_STARTING);
            // The event's samplesInfo goes under the license key and its connectionInfo under the
            // session-trigger key.
            data.extras.put("param_license", metricsEvent.samplesInfo);
            data.extras.put("param_session_trigger", metricsEvent.connectionInfo);
            data.extras.put("param_main_spec", metricsEvent.job);

            EventQueue eventQueue = ((SdkCore) host).subscribers.jobExecutorSubscriber;
            eventQueue.executor.execute(new SubscriberRunnable(eventQueue, data));
        }
    }

    private void handleProgressEvent(StartJob.ProgressEvent progressEvent) {
        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_JOB_STARTED);
            data.extras.put("param_main_spec", progressEvent.job);

            EventQueue eventQueue = ((SdkCore) host).subscribers.jobExecutorSubscriber;
            eventQueue.executor.execute(new SubscriberRunnable(eventQueue, data));
        }
    }

    private void handleFinishedEvent(StartJob.FinishedEvent finishedEvent) {
        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_JOB_ENDING);
            data.extras.put("param_main_spec", finishedEvent.job);
            // Status is read from the static StartJob.lastHandle, not from the event, so it
            // reflects whatever that shared field holds when this runs; the ended handler does the
            // same.
            data.extras.put("param_job_status", StartJob.lastHandle);

            EventQueue eventQueue = ((SdkCore) host).subscribers.jobExecutorSubscriber;
            eventQueue.executor.execute(new SubscriberRunnable(eventQueue, data));
        }
    }

    private void handleReadyEvent(StartJob.ReadyEvent readyEvent) {
        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_JOB_ENDED);
            data.extras.put("param_main_spec", readyEvent.job);
            data.extras.put("param_job_status", StartJob.lastHandle);

            EventQueue eventQueue = ((SdkCore) host).subscribers.jobExecutorSubscriber;
            eventQueue.executor.execute(new SubscriberRunnable(eventQueue, data));
        }
    }

    private void handleConfigEvent(CycleJobTask.ConfigEvent configEvent) {
        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_CYCLE_STARTING);
            data.extras.put("param_cycle_spec", configEvent.config);

            EventQueue eventQueue = ((SdkCore) host).subscribers.jobExecutorSubscriber;
            eventQueue.executor.execute(new SubscriberRunnable(eventQueue, data));
        }
    }

    /**
     * Counters are updated even when host is null, and a current job is needed. The cycle index
     * starts at 0 and counts up, cycleCount comes from the job's loop spec, and the task fields
     * are cleared so the first StepNext of this cycle starts again at task 0.
     */
    private void handleNetworkInfoEvent(CycleJobTask.NetworkInfoEvent networkInfoEvent) {
        this.currentCycle = this.currentCycle != null ? this.currentCycle + 1 : 0;
        this.cycleCount = this.job.spec.getNextLoopSpec().repetitions;
        this.currentTask = null;
        this.taskCount = null;
        this.currentTaskSpec = null;

        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_CYCLE_STARTED);
            // The cycle fields posted are the event's signal level and bit rate, not the counters
            // above.
            data.put("param_current_cycle", networkInfoEvent.getSignalLevel());
            data.put("param_cycle_total_cycle", networkInfoEvent.getBitRate());
            data.put("param_cycle_spec", networkInfoEvent.getConfig());

            ((SdkCore) host).postEvent(data);
        }
    }

    private void handleFinishEvent(CycleJobTask.FinishEvent finishEvent) {
        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_CYCLE_ENDING);
            data.extras.put("param_job_status", finishEvent.status);

            ((SdkCore) host).postEvent(data);
        }
    }

    private void handleStatusEvent(CycleJobTask.StatusEvent statusEvent) {
        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_CYCLE_ENDED);
            data.put("param_job_status", statusEvent.getStatus());

            ((SdkCore) host).postEvent(data);
        }
    }

    private void handleStartEvent(PingJobTask.StartEvent startEvent) {
        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_PLAYER_REQUESTED);
            ((SdkCore) host).postEvent(data);
        }
    }

    /**
     * currentTask goes from null to 0, then up by one, and indexes the group's children. With
     * three children, the StepNext messages of one cycle give 0, 1 and 2; a fourth before the next
     * NetworkInfoEvent would index past the list. currentRepetition is reset so the task's first
     * LoopStep yields 0.
     */
    private void handleStepNext(Walker.StepNext stepNext) {
        this.currentTask = this.currentTask != null ? this.currentTask + 1 : 0;
        this.taskCount = this.job.spec.getNextGroupSpec().getChildren().size();
        TaskSpec taskSpec = this.job.spec.getNextGroupSpec().getChildren().get(this.currentTask);
        this.currentTaskSpec = taskSpec.getNextLoopSpec().getChild();
        this.currentRepetition = null;
        this.taskRepetitions = taskSpec.getNextLoopSpec().getRepetitions();

        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_TASK_STARTING);
            data.put("param_repetition_spec", stepNext.getStep());
            data.put("param_loop_spec", stepNext.getNode());
            // The cycle and task fields come from the step's rank and position, not from the
            // counters.
            data.put("param_current_cycle", stepNext.getRank());
            data.put("param_current_task", stepNext.getPosition());

            ((SdkCore) host).postEvent(data);
        }
    }

    private void handleStepEnter(Walker.StepEnter stepEnter) {
        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_TASK_STARTED);
            data.put("param_repetition_spec", stepEnter.getStep());
            data.put("param_loop_spec", stepEnter.getNode());
            data.put("param_current_cycle", stepEnter.getRank());
            data.put("param_current_task", stepEnter.getPosition());

            ((SdkCore) host).postEvent(data);
        }
    }

    private void handleStepBegin(Walker.StepBegin stepBegin) {
        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_TASK_ENDING);
            data.put("param_repetition_spec", stepBegin.getStep());
            data.put("param_loop_spec", stepBegin.getNode());
            // The task ending and ended events also carry the step's status.
            data.put("param_task_status", stepBegin.getStatus());
            data.put("param_current_cycle", stepBegin.getRank());
            data.put("param_current_task", stepBegin.getPosition());

            ((SdkCore) host).postEvent(data);
        }
    }

    private void handleStepDone(Walker.StepDone stepDone) {
        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_TASK_ENDED);
            data.put("param_repetition_spec", stepDone.getStep());
            data.put("param_loop_spec", stepDone.getNode());
            data.put("param_task_status", stepDone.getStatus());
            data.put("param_current_cycle", stepDone.getRank());
            data.put("param_current_task", stepDone.getPosition());

            ((SdkCore) host).postEvent(data);
        }
    }

    /**
     * Marks the job paused, which stops onCallStarted and onConnectivityChanged from cancelling
     * it. It then registers the host listener and forwards SdkCore.enabled to the job as a
     * CallStateEvent. Unlike most handlers it does not check host, and it needs a current job.
     */
    private void handleEmptyEvent(CallJobTask.EmptyEvent emptyEvent) {
        this.paused = true;
        ((SdkCore) host).registerListener();
        this.job.forward(new CallJobTask.CallStateEvent(SdkCore.enabled));
    }

    /**
     * Reverses handleEmptyEvent: calls and bearer changes can cancel the job again, and the host
     * listener is unregistered.
     */
    private void handleCallIdleEvent(CallJobTask.CallIdleEvent callIdleEvent) {
        this.paused = false;
        ((SdkCore) host).unregisterListener();
    }

    private void handleWebViewHolder(WebBrowsingJob.WebViewHolder webViewHolder) {
        if (host != null) {
            EventData data = new EventData(JobExecutionMessage.MSG_WEBVIEW_NEED_REFRESH);
            data.put("param_web_view", webViewHolder.getWebView());

            ((SdkCore) host).postEvent(data);
        }
    }

    private void handleTextMessage(JobTask.TextMessage textMessage) {
        EventData data = new EventData(JobExecutionMessage.MSG_LOG);
        data.put("param_log_string", textMessage.getText());

        ((SdkCore) host).postEvent(data);
    }

    /**
     * getTimestamp is posted as the byte count and getQuality as the seconds delta. The same
     * sample is then passed to applyDozeMode together with its source.
     */
    private void handleTimedSample(TimedSample timedSample) {
        EventData data = new EventData(JobExecutionMessage.MSG_BYTES_TRANSFERRED);
        data.put("param_bytes_transferred", timedSample.getTimestamp());
        data.put("param_seconds_delta", timedSample.getQuality());

        SdkCore sdkCore = (SdkCore) host;
        sdkCore.postEvent(data);
        sdkCore.applyDozeMode(
                timedSample.getTimestamp(),
                timedSample.getSource(),
                timedSample.getQuality()
        );
    }

    private void handleSmsStatus(SmsJobTaskManager.StatusEvent statusEvent) {
        EventData data = new EventData(JobExecutionMessage.MSG_SMS_UPDATE_STATE);
        // The status event's page id is posted as the SMS iteration.
        data.put("param_sms_iteration", statusEvent.getPageId());
        data.put("param_sms_state", statusEvent.getStatus());

        ((SdkCore) host).postEvent(data);
    }

    /**
     * Accepts a job only in IDLE, so both RUNNING and CLOSING give DENIED_MODULE_BUSY, and after a
     * job ends the caller must call resetJob first. isIdle is synchronized too, which works
     * because the monitor is reentrant.
     */
    public synchronized StartResult startJob(
            LicenseType licenseType,
            SessionTrigger sessionTrigger,
            TaskSpec spec,
            String tag,
            String key,
            boolean cancelOnTriggerChange,
            boolean silent) {

        StartResult result;

        if (!isIdle()) {
            result = StartResult.DENIED_MODULE_BUSY;
        } else {
            // Reachable when resetJob ran while a job was still set; that job is cancelled with
            // false before being replaced.
            JobTask inst = this.job;
            if (inst != null) {
                inst.sendCancel(false);
                logMessage("WARNING! There was a pending job that had to be canceled to start a new one.");
            }

            // JobTask.create must return a StartJob for this spec, or the cast throws. License and
            // trigger are set before execute, so the job has them when it starts.
            this.job = (StartJob) JobTask.create(spec, this);
            this.job.metricsA = licenseType;
            this.job.metricsB = sessionTrigger;
            this.jobTag = tag;
            this.jobKey = key;
            this.silent = silent;

            // Subscribe this agent to the session start and end of the job's log agent
            EventQueue sessionQueue = ((SdkCore) host).subscribers.logAgentSubscriber;
            // Pairs with the RemoveTask in resetJob and lets onSessionStart and onSessionEnd reach
            // this job.
            sessionQueue.executor.execute(new AddTask(sessionQueue, this));

            this.cancelOnTriggerChange = cancelOnTriggerChange;
            this.job.execute();
            // State becomes RUNNING only after execute returns. If execute throws, the state
            // stays IDLE, but the new job is kept and the next start cancels it.
            setState(ExecutorState.RUNNING);
            result = StartResult.OK;
        }

        return result;
    }

    /**
     * Cancels only when a job exists, it is not paused, a baseline bearer is known and the new
     * non-null bearer differs. With a baseline of type A, a report of type B cancels, while a
     * report of type A or null does not. The progress message is forwarded to the job either way,
     * even right after cancelling.
     */
    public synchronized void onConnectivityChanged(int signalLevel, int bitRate, BearerType currentConnectivityType) {
        if (job != null) {
            if (!this.paused && this.connectivityType != null && currentConnectivityType != null) {
                if (currentConnectivityType != this.connectivityType) {
                    // La conexion ha cambiado del tipo de conexion elegida
                    logMessage("Job cancelled due to a change in connectivity Type");
                    this.cancelCurrentJob();
                }
            }

            this.job.forward(new JobTask.ProgressMessage(signalLevel, bitRate));
        }

        // The baseline follows every non-null report, with or without a job, so a job's first
        // comparison may use a bearer reported before it started.
        if (currentConnectivityType != null) {
            this.connectivityType = currentConnectivityType;
        }
    }

    /**
     * In IDLE a new job is accepted, in RUNNING one is executing, and in CLOSING one has finished
     * but the agent has not yet been reset.
     */
    public enum ExecutorState {
        IDLE,
        RUNNING,
        CLOSING
    }

    public enum StartResult {
        DENIED_MODULE_BUSY,
        DENIED_UNKNOWN,
        OK
    }

    /**
     * Interfaz que conecta el JobExecutorAgent con el SDK.
     */
    public interface JobHost {
    }
}
