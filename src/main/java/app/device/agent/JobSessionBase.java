/*
 * Collects the results of a measurement job into a per-session job database and into report
 * entities, driven by the job executor callbacks and by periodic calls to processExpiry. The
 * callbacks move a small state machine (IDLE, STARTING, LOGGING, EXPIRING) and record cycle data.
 * processExpiry is called with elapsed seconds: it opens the session and its database on STARTING,
 * flushes samples while a session exists, and closes everything on EXPIRING. While a session is
 * not idle, each task gets one ReportTask, built in onTaskStarted, updated by handleJobResult for
 * every repetition result, and finalized and queued in onTaskEnded. Repetition time windows wait
 * in cycleTimes until handleJobResult consumes them first in, first out. The instance monitor
 * guards session and report work and stateLock guards transitions, taken in that order, while
 * dbLock wraps writes through the main database.
 */
package app.device.agent;

import android.database.sqlite.SQLiteException;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.core.util.Pair;

import app.analytics.CommonUtils;
import app.call.model.CallDirection;
import app.call.model.CallStatus;
import app.call.model.BearerType;
import app.call.model.DataTechnology;
import app.call.model.JobResult;
import app.call.model.JobStatus;
import app.call.model.LicenseType;
import app.call.model.NetDirection;
import app.call.model.ReportTaskType;
import app.call.model.RetainabilityStatus;
import app.call.model.SessionEvent;
import app.call.model.SessionTrigger;
import app.call.model.SmsSendResult;
import app.call.state.NoOpCallState;
import app.call.state.NoOpMessageState;
import app.call.state.NoOpServiceState;
import app.call.state.PhoneRecord;
import app.call.state.ReadOnlyDetailedRecord;
import app.call.state.ReadOnlyExtendedRecord;
import app.call.state.ReadOnlyMiniRecord;
import app.call.state.ReadOnlyRecord;
import app.call.state.ReadOnlyRecordList;
import app.core.SdkCore;
import app.eventbus.AddTask;
import app.eventbus.EventData;
import app.eventbus.EventQueue;
import app.eventbus.SubscriberRunnable;
import app.events.ServiceEvent;
import app.events.ServiceStateReporter;
import app.events.ServiceEventType;
import filter.view.FilterReader;
import app.jobs.task.spec.BrowsingSpec;
import app.jobs.task.spec.CallSpec;
import app.jobs.task.spec.FtpSpec;
import app.jobs.task.spec.HttpSpec;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.NamedSpec;
import app.jobs.task.spec.PingSpec;
import app.jobs.task.spec.ResourceSpec;
import app.jobs.task.spec.SmsSpec;
import app.jobs.task.spec.TaskSpec;
import app.jobs.task.spec.UdpSpec;
import app.jobs.task.spec.VideoSpec;
import app.meltemex.util.NxUtils;
import app.sdk.core.persistence.DatabaseHelper;
import app.persistence.cache.CachedRepository;
import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;
import ch.dorlevan.meltemex.core.persistence.entities.ReportSession;
import ch.dorlevan.meltemex.core.persistence.entities.ReportTask;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.logentities.LogActiveCall;
import ch.dorlevan.meltemex.core.persistence.logentities.LogFtp;
import ch.dorlevan.meltemex.core.persistence.logentities.LogHttp;
import ch.dorlevan.meltemex.core.persistence.logentities.LogLocationSummary;
import ch.dorlevan.meltemex.core.persistence.logentities.LogNxRay;
import ch.dorlevan.meltemex.core.persistence.logentities.LogPing;
import ch.dorlevan.meltemex.core.persistence.logentities.LogSmsA;
import ch.dorlevan.meltemex.core.persistence.logentities.LogUdp;
import ch.dorlevan.meltemex.core.persistence.logentities.LogVideoStreaming;
import ch.dorlevan.meltemex.core.persistence.logentities.LogWebBrowsing;
import ch.dorlevan.meltemex.core.subscribers.JobExecutorAgentSubscriber;
import ch.dorlevan.meltemex.core.subscribers.LogAgentSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ReportSubscriber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class is used for grouping all the data collected by the measurement tasks during the job execution.
 *
 * It encapsulates information needed to create the Session entity (and identify its lifecycle), and it's also
 * responsible for persisting that entity in database (and flushing more entities during a running session).
 */
public abstract class JobSessionBase extends TelemetryCollector implements JobExecutorAgentSubscriber.JobExecutorAgentListener
{
    /** The referenced object for accessing the job database */
    public DatabaseHelper database;

    /** The id of the current job database, null if not created. */
    public Integer dbId;

    /** Date format used by logging methods */
    public SimpleDateFormat dateFormat = CommonUtils.createGmtDateFormat("yy-MM-dd HH:mm:ss", Locale.US);

    /** The lock for using the main database */
    public final Object dbLock = new Object();

    /** The lock guarding the state transitions */
    public final Object stateLock = new Object();

    /**
     * The data technologies used by this session, as a bit mask.
     *
     * @see DataTechnology
     * */
    public int dataTechnologies = 0;

    /** The report task of the currently running task. */
    public ReportTask reportTask = null;

    /** JobInfo set on onCycleStarted */
    public NamedSpec jobInfo;

    /** Cycle number provided by onCycleStarted() */
    public int jobCycle = -1;

    /** TotalCycles provided by onCycleStarted() */
    public int totalCycles = -1;

    /** JobStatus set on onCycleEnding(), cleared when the state becomes IDLE */
    public JobStatus jobStatus;

    /** Flags processExpiry() to wait for the start of the cycle before attempting to close the session. */
    public AtomicReference<State> state = new AtomicReference<>();

    /** The connection type received in onJobStarting() */
    public AtomicReference<LicenseType> connectionType = new AtomicReference<>();
    
    /** The job descriptor received in onJobStarting() */
    public AtomicReference<ResourceSpec> jobDescriptor = new AtomicReference<>();

    /** The session trigger received in onJobStarting() */
    public AtomicReference<SessionTrigger> sessionTrigger = new AtomicReference<>();

    /** Tracks the elapsed seconds of the current session */
    public AtomicLong elapsedSeconds = new AtomicLong(0);

    /** The log session entity */
    public LogNxRay logSession = null;

    /**
     * A list of first and last elapsedSeconds of each task repetition, in order to later save them in
     * Log entities under the metadata fields: activityStarts and activityEnds.
     *
     * <p>Each task repetition will add one first and last elapsedSeconds in the list. These values will be
     * removed when the log entity is persisted.
     */
    public List<Pair<Long, Long>> cycleTimes     = new ArrayList<>();

    /** Unix time at which the current session was started. */
    public long logSessionTimestamp = 0;

    public JobSessionBase()
    {
        // Starts IDLE so that callbacks arriving before the first onCycleStarted create no report
        // tasks and processExpiry returns at once.
        setState(State.IDLE);
        // The same helper object is reopened for every session by createJobDatabase and closed by
        // closeDatabase; the field itself is not replaced.
        this.database = SdkCore.instance.jobStore.requestFactory;

        EventQueue queue = nxState.subscribers.jobExecutorSubscriber;
        // Registers this object as a listener by posting an AddTask to the executor subscriber's
        // own executor, so the registration runs on that queue and not inside the constructor.
        queue.executor.execute(new AddTask(queue, this));
    }

    /**
     * Lifecycle: onCycleStarted sets STARTING, processExpiry opens the session and sets LOGGING,
     * onCycleEnding sets EXPIRING, and the next processExpiry closes the session and returns to
     * IDLE.
     */
    public enum State { IDLE, STARTING, LOGGING, EXPIRING }

    public boolean isIdle()
    {
        // The state is read without stateLock; callers that must act on a consistent state, such
        // as processExpiry, hold stateLock around the check.
        return state.get() == State.IDLE;
    }

    /** Sets the state and clears the job status once the state is IDLE. */
    public final void setState(State newState)
    {
        // Clearing jobStatus on IDLE means a reader must take the status before moving to IDLE,
        // which is why processExpiry calls closeJobSession(jobStatus) before setState(State.IDLE).
        state.set(newState);

        if (isIdle())
        {
            jobStatus = null;
        }
    }

    /**
     * Close the database of the job session.
     */
    public final synchronized void closeDatabase()
    {
        // dbId doubles as the open flag: createJobDatabase sets it and this method clears it, so a
        // second close throws instead of closing the helper again.
        if (dbId == null)
        {
            throw new IllegalStateException("DB already closed");
        }

        database.close();
        dbId = null;
    }

    // --------------------------------------------------------------------------------------------
    // EventSubscriber<JobExecutorAgentListener> implementation
    // --------------------------------------------------------------------------------------------

    @Override
    public void onJobStarting(LicenseType conn, SessionTrigger trigger, ResourceSpec jobDescriptor)
    {
        // These three values are set only here and read later: the connection type and trigger
        // when startJobSession creates the session, the descriptor in fillSessionLog, and the
        // trigger again in every log agent message.
        this.connectionType.set(conn);
        this.sessionTrigger.set(trigger);
        this.jobDescriptor.set(jobDescriptor);
    }

    /**
     * These listener callbacks, like the other empty ones in this class, have empty bodies here;
     * none is final, so a subclass may override them.
     */
    @Override public void onPlayerRequested() { }
    @Override public void onLog(String message) { }
    @Override public void onWebViewNeedRefresh(WebView webView) { }
    @Override public void onSmsUpdateState(Integer i, String string) { }

    @Override
    public void onJobStarted(ResourceSpec jobDescriptor)
    {
    }

    /**
     * Creates the report task of the started task, unless no session is being logged.
     */
    @Override
    synchronized public void onTaskStarted(TaskSpec task, LoopSpec loop, int repetitionsGroup, int repetitionsInGroup)
    {
        // If state is idle, then session is not being logged and therefore the report task can be ignored.
        if (!isIdle())
        {
            // A task must end, with onTaskEnded resetting reportTask to null, before the next one
            // starts; a leftover report task means the callbacks arrived out of order.
            if (reportTask != null)
            {
                throw new IllegalStateException("Report task not closed");
            }

            // The task timestamp is the session's daily timestamp plus the elapsed seconds scaled
            // by 1000; e.g. a daily timestamp of "1000000" and 12 elapsed seconds give 1012000.
            // The daily timestamp must parse as a long, or parseLong throws.
            long realTaskTimestamp = Long.parseLong(session.getDailyTimestamp()) + (elapsedSeconds.get() * 1000);

            // Entity creation and staging go through the main database, so they are wrapped in
            // dbLock, the lock shared with onTaskEnded, onCycleEnding and createJobDatabase.
            synchronized (dbLock)
            {
                reportTask = nxState.database.reportTaskDao.newEntity();
                reportTask.setInstallId(session.getInstallId());
                reportTask.setSessionId(session.getSessionId());
                reportTask.setSessionTrigger(session.getSessionTrigger());
                reportTask.setTimestamp(String.valueOf(realTaskTimestamp));

                // handleJobResult and onTaskEnded read these counters and add to them for each
                // repetition, so they must start at zero.
                reportTask.setExecRepetitions(0);
                reportTask.setFailedRepetitions(0);
                reportTask.setFailedAccessibility(0);
                reportTask.setFailedRetainability(0);
                reportTask.setTaskEnded(Boolean.FALSE);
                // The location taken here is overwritten again in onTaskEnded, so the stored fix
                // is the one current at the end of the task.
                reportTask.setLatitude(nxState.ticker.current.locationFix.latitude);
                reportTask.setLongitude(nxState.ticker.current.locationFix.longitude);
                reportTask.setHorizontalAccuracy(nxState.ticker.current.locationFix.accuracy);
                // Both statuses start as None; each result in handleJobResult overwrites them, so
                // the finished report keeps the statuses of the last repetition.
                reportTask.setConnectionStatus(JobResult.None);
                reportTask.setTransferStatus(JobResult.None);

                BearerType connectivityType = nxState.ticker.current.stable.connectionType;

                // A null connection type leaves the entity's connectivity type unset instead of
                // writing null into it.
                if (connectivityType != null)
                {
                    reportTask.setConnectivityType(connectivityType);
                }
                // Staged now with its initial values; onTaskEnded stages the same object again
                // once the final values are set.
                nxState.database.reportTaskDao.stage(reportTask);

                logMessage("Created a task report. [Sessionid: " + session.getSessionId() + "]");
            }
        }
    }

    @Override
    public void onBytesTransferred(long byteCount, int deltaTimeMilliseconds) { }

    /**
     * Appends the first and last elapsedSeconds of the started repetition into the elapsedSeconds list.
     */
    @Override
    public void onRepetitionStarted(TaskSpec task, LoopSpec loop, int repetitionsGroup, int repetitionsInGroup, int repetitionsSeries)
    {
        // A new window starts with first and last both equal to the current elapsed seconds, and
        // onRepetitionEnded replaces the last value; e.g. at second 40 the pair is (40, 40).
        long now = elapsedSeconds.get();
        cycleTimes.add(new Pair<>(now, now));
    }

    /**
     * <p>Stores the elapsedSeconds of the end of the repetition into the elapsedSeconds list.
     */
    @Override
    public void onRepetitionEnded(FilterReader result, TaskSpec spec, LoopSpec loop, int repetitionsGroup, int repetitionsInGroup, int repetitionsSeries)
    {
        // Always updates the newest window, so starts and ends must pair up in order; with no
        // prior onRepetitionStarted the list is empty and get(-1) throws.
        int index = cycleTimes.size() - 1;
        long now = elapsedSeconds.get();

        Pair<Long, Long> list = cycleTimes.get(index);
        // Pair is immutable, so a new pair replaces the old one; a repetition started at second 40
        // and ended at 55 turns (40, 40) into (40, 55).
        cycleTimes.set(index, new Pair<>(list.first, now));
    }

    /**
     * Completes the report task of the ended task and stores it.
     */
    @Override
    public synchronized void onTaskEnded(TaskSpec spec, LoopSpec loop, JobResult status, int repetitionsGroup, int repetitionsSeries)
    {
        // If state is Idle, then report tasks have not been created either
        if (!this.isIdle())
        {
            // Update report task information from last location received from location monitor
            reportTask.setLatitude(nxState.ticker.current.locationFix.latitude);
            reportTask.setLongitude(nxState.ticker.current.locationFix.longitude);
            reportTask.setHorizontalAccuracy(nxState.ticker.current.locationFix.accuracy);

            // Compute the average, maximum and average transfer duration
            int validTransfers = reportTask.getExecRepetitions() - reportTask.getFailedRepetitions();

            // handleJobResult keeps running sums in average and transferDuration, and here they
            // are divided by the number of successful repetitions; e.g. 3 executed, 1 failed and a
            // summed average of 30000 give 2 valid transfers and an average of 15000.
            if (validTransfers > 0)
            {
                Integer average = reportTask.getAverage();

                if (average == null)
                {
                    average = 0;
                }

                average = average / validTransfers;
                reportTask.setAverage(average);

                Integer maximum = reportTask.getMaximum();

                // Maximum is only raised here, never lowered: a missing maximum takes the average,
                // and an existing one is replaced only if the average exceeds it.
                if (maximum == null)
                {
                    reportTask.setMaximum(average);
                }
                else if (average > maximum)
                {
                    reportTask.setMaximum(average);
                }

                // The summed duration is divided the same way; e.g. 4000 summed over 2 valid
                // transfers becomes 2000.
                Integer transferDuration = reportTask.getTransferDuration();

                if (transferDuration == null)
                {
                    transferDuration = 0;
                }

                transferDuration /= validTransfers;
                reportTask.setTransferDuration(transferDuration);

                //Add download throughput to the location summary
                if (reportTask.getDirection() == NetDirection.Down
                        && (reportTask.getType() == ReportTaskType.Ftp
                        || reportTask.getType() == ReportTaskType.Http
                        || reportTask.getType() == ReportTaskType.HttpStreams))
                {
                    // Only download FTP and HTTP report tasks with at least one successful
                    // transfer feed the location summaries, and they pass the average after the
                    // division above.
                    updateLocationSummary(reportTask);
                }
            }
            else
            {
                // With no successful repetition the statistics are set to zero instead of being
                // left null, and no location summary is updated.
                reportTask.setMaximum(0);
                reportTask.setAverage(0);
                reportTask.setTransferDuration(0);
            }

            // Marks the entity as final before it is staged again and sent to the report queue.
            reportTask.setTaskEnded(Boolean.TRUE);

            logMessage(CommonUtils.formatUs("ReportTask: %d failed/%d executed", reportTask.getFailedRepetitions(), reportTask.getExecRepetitions()));

            synchronized (dbLock)
            {
                // Store the report entity
                nxState.database.reportTaskDao.stage(reportTask);
            }

            // The finished entity goes to the report subscriber through its queue's executor,
            // after it has been staged under dbLock.
            EventData dataMessage = new EventData(ReportSubscriber.ReportMessage.MSG_NEW_TASK_REPORT);
            dataMessage.put("task_report", reportTask);

            EventQueue queue = nxState.subscribers.reportQueue;
            queue.executor.execute(new SubscriberRunnable(queue, dataMessage));

            logMessage("Saved the task report. [Sessionid: " + session.getSessionId() + "]");

            // Reset the variable
            reportTask = null;
        }
    }

    /**
     * Each result is handled synchronously on the calling thread, and every call consumes one
     * repetition window from cycleTimes.
     */
    @Override
    public void onResult(FilterReader result, int repetitionsGroup, int repetitionsInGroup, int repetitionsSeries) { handleJobResult(result); }

    @Override
    public void onCycleEnding(NamedSpec jobInfo, JobStatus status)
    {
        // Close execution only if session has started
        synchronized (this)
        {
            // Skips the cycle report if no session was opened for this cycle, for example when
            // startJobSession failed or processExpiry has not run since onCycleStarted; the state
            // still moves to EXPIRING below.
            if (!isIdle() && session != null)
            {
                synchronized (dbLock)
                {
                    // Update session with the result status and final values
                    ReportSession report = nxState.database.reportSessions.newEntity();
                    // The cycle report takes its identity and timestamp from the session and its
                    // job name from the log session entity that fillSessionLog created when the
                    // session opened.
                    report.setInstallId(session.getInstallId());
                    report.setSessionId(session.getSessionId());
                    report.setSessionTrigger(session.getSessionTrigger());
                    report.setDbId(session.getDbId());
                    report.setTimestamp(session.getDailyTimestamp());
                    report.setJobName(logSession.getJobName());
                    // The status passed in is stored in the report here and kept in jobStatus
                    // below for closeJobSession.
                    report.setStatus(status);
                    report.setReportEnded(true);
                    // Carries the technology bitmask that processExpiry has accumulated so far in
                    // this session.
                    report.setDataTechnologies(this.dataTechnologies);
                    // Update report values with last GPS location.
                    report.setLatitude(nxState.ticker.current.locationFix.latitude);
                    report.setLongitude(nxState.ticker.current.locationFix.longitude);
                    report.setHorizontalAccuracy(nxState.ticker.current.locationFix.accuracy);

                    // The report is staged and then removed from the repository in that order, the
                    // same pattern closeJobSession uses for the log session and the session
                    // entities.
                    nxState.database.reportSessions.stage(report);
                    nxState.database.reportSessions.remove(report);

                    logMessage("Saved cycle report. [Sessionid: " + session.getSessionId() + " JobStatus: " + report.getStatus().toString() + "]");
                }

                // After the cycle report is written, the report subscriber is notified through its
                // queue, with the current value of the reportTask field under the task_report key.
                EventData dataMessage = new EventData(ReportSubscriber.ReportMessage.MSG_NEW_JOB_LIST);
                dataMessage.put("task_report", reportTask);

                EventQueue queue = nxState.subscribers.reportQueue;
                queue.executor.execute(new SubscriberRunnable(queue, dataMessage));
            }
        }
        // stateLock is taken only after the monitor on this is released, which keeps the lock
        // order that processExpiry uses.
        synchronized (stateLock)
        {
            // setState(EXPIRING) does not clear jobStatus, and jobStatus is assigned after it, so
            // the status survives until processExpiry closes the session and moves to IDLE.
            setState(State.EXPIRING);
            this.jobStatus = status;
        }
    }

    @Override public void onCycleStarting(NamedSpec jobInfo) { }

    @Override public void onCycleEnded(NamedSpec jobInfo, JobStatus status) { }

    @Override
    public void onCycleStarted(int jobCycle, int totalCycles, NamedSpec jobInfo)
    {
        // These values are written before stateLock is taken to set STARTING, so a processExpiry
        // that sees STARTING under the same lock also sees them when it calls startJobSession.
        this.jobCycle = jobCycle;
        this.totalCycles = totalCycles;
        this.jobInfo = jobInfo;

        synchronized (stateLock)
        {
            // STARTING opens nothing by itself; the session and its database are created on the
            // next processExpiry call.
            setState(State.STARTING);
        }
    }

    @Override
    public void onTaskStarting(TaskSpec task, LoopSpec loop, int repetitionsGroup, int repetitionsInGroup) { }

    @Override public void onTaskEnding(TaskSpec task, LoopSpec loop, JobResult status, int repetitionsGroup, int repetitionsSeries) { }

    @Override
    public void onJobEnded(ResourceSpec jobDescriptor, JobStatus status)
    {
    }

    @Override public void onJobEnding(ResourceSpec jobDescriptor, JobStatus status) { }
    @Override public void onJobProgress(float averageSpeed, float currentSpeed, float progress, float timeToComplete) { }

    // --------------------------------------------------------------------------------------------
    // Internal process methods
    // --------------------------------------------------------------------------------------------

    /**
     * Handles the elapsed time: starts the session when a cycle is starting, logs the periodic data
     * and closes the session once it is expiring.
     *
     * @param deltaSeconds The seconds elapsed since the previous call
     */
    public void processExpiry(long deltaSeconds, boolean active, boolean forced)
    {
        // Lock order is this, then stateLock. onCycleEnding releases this before it takes
        // stateLock, so the two never wait on each other in reverse order.
        synchronized (this)
        {
            synchronized (stateLock)
            {
                // Between cycles nothing is logged: an idle state returns before any time is
                // counted.
                if (isIdle())
                {
                    return;
                }

                if (state.get() == State.STARTING)
                {
                    // The session is opened under both locks so no transition can interleave. On
                    // failure closeJobSession runs with the current jobStatus, which may still be
                    // null, and the state goes straight back to IDLE without reaching LOGGING.
                    if (!startJobSession(jobCycle, totalCycles, jobInfo))
                    {
                        closeJobSession(jobStatus);
                        setState(State.IDLE);
                        return;
                    }

                    // From LOGGING on, each call falls through to the sampling below.
                    setState(State.LOGGING);
                }
                else if (state.get() == State.EXPIRING && session == null)
                {
                    // EXPIRING without a session means the cycle ended without a session ever
                    // opening; only the end notification, with success false, is sent before
                    // returning to IDLE, and the session check below then returns.
                    sendSessionEnd(false);
                    setState(State.IDLE);
                }
            }

            // The idle path, a failed start and a cycle that ended without a session all leave
            // session null, and the sampling below needs an open session.
            if (session == null)
            {
                return;
            }

            // An unsupported operator stops this call before elapsed time is added, so neither
            // time nor samples are recorded while it lasts, and the EXPIRING check at the end is
            // not reached in this call.
            if (!validateClient())
            {
                reportUnsupportedOperator(active);
                return;
            }

            DataTechnology technology = nxState.ticker.current.stable.accuracyClass;

            if (technology != null)
            {
                // Technologies seen during the session accumulate in a bitmask with OR, so a bit
                // once set stays set until startJobSession resets the mask to zero.
                dataTechnologies = DataTechnology.toBitmask(technology) | dataTechnologies;
            }

            // Time advances by the caller's delta before the subclass hook and the flush, so both
            // see the new total; e.g. 10 elapsed seconds plus a delta of 5 give
            // onSecondsElapsed(15, 5).
            elapsedSeconds.addAndGet(deltaSeconds);
            onSecondsElapsed(elapsedSeconds.get(), deltaSeconds);
            flushSamples(active, forced);

            synchronized (stateLock)
            {
                // onCycleEnding cannot run its first block while this call holds the monitor, so
                // an EXPIRING seen here was set earlier. The close comes after flushSamples, so
                // the session's last samples are written before it closes.
                if (state.get() == State.EXPIRING)
                {
                    // jobStatus is passed before setState(IDLE) clears it; in the reverse order
                    // the session would be closed with a null status.
                    closeJobSession(jobStatus);
                    setState(State.IDLE);
                }
            }
        }
    }

    /**
     * Writes the periodic samples of the session into the job database.
     */
    public final void flushSamples(boolean active, boolean forced)
    {
        // Each logger receives the session time in milliseconds derived from elapsedSeconds and
        // writes to the tables of the current job database; in this class the method runs only
        // from processExpiry, after the session check.
        logDisconnectEvents(database.eventsTable, database.locatedEventsTable, (int) elapsedSeconds.get() * 1000);
        logCellEvents(database.eventsTable, database.locatedEventsTable, (int) elapsedSeconds.get() * 1000);
        logServiceStates(database.eventsTable, database.locatedEventsTable, (int) elapsedSeconds.get() * 1000);
        logSystemEvents(nxState.ticker.current.packetEvents, database.eventsTable, (int) elapsedSeconds.get() * 1000);
        Objects.requireNonNull(nxState.ticker.current);
        logLocatedEventList(null, database.eventsTable, database.locatedEventsTable, (int) elapsedSeconds.get() * 1000);
        // Handover logging also receives the caller's active and forced flags unchanged.
        logHandover(database.eventsTable, (int) elapsedSeconds.get() * 1000, 0L, active, forced);
        // Location summaries are flushed last, after all the event logs.
        flushSummaries(database.locationSummaryTable);
    }

    /**
     * Logs an "operator not supported" service event, once per operator.
     */
    public final void reportUnsupportedOperator(boolean active)
    {
        // The two readings are combined into one operator code, mnc + mcc * 1000; e.g. 310 and 26
        // give 310026. If either reading is null nothing is logged.
        Integer mcc = nxState.ticker.current.stable.signalLevel;
        Integer mnc = nxState.ticker.current.stable.signalStrength;

        if (mcc != null && mnc != null)
        {
            Integer lastOperatorCode = lastRssi;

            // lastRssi holds the last reported code, so the same operator is reported only once
            // until validateClient clears it on a supported operator.
            if (lastOperatorCode != null && lastOperatorCode == mnc + mcc * 1000)
            {
                return;
            }

            ServiceEvent event = new ServiceEvent(SystemClock.elapsedRealtime(), ServiceEventType.OperatorNotSupported, true);
            ServiceStateReporter record = new ServiceStateReporter(event, active);
            LinkedList<ServiceStateReporter> list = new LinkedList<>();
            list.add(record);
            // The one-element list reuses logSystemEvents, which writes it with the session's
            // current elapsed milliseconds.
            logSystemEvents(list, database.eventsTable, (int) elapsedSeconds.get() * 1000);

            lastRssi = mnc + mcc * 1000;
        }
    }

    /**
     * Creates the job database, the session entity and the log session entity.
     *
     * @return true If job session was created, false otherwise.
     */
    public final boolean startJobSession(int jobCycle, int totalCycles, NamedSpec jobInfo)
    {
        LogAgentSubscriber.LogAgentMessage logMessage = LogAgentSubscriber.LogAgentMessage.MSG_SESSION_START;

        synchronized (this)
        {
            // An open session is not replaced. The log agent is told the start failed and false is
            // returned; processExpiry then calls closeJobSession, which closes the session that
            // was already open.
            if (session != null)
            {
                EventData eventMessage = new EventData(logMessage);
                eventMessage.put("param_cyle_report", this.sessionTrigger.get());
                eventMessage.put("param_success", Boolean.FALSE);
                EventQueue queue = nxState.subscribers.logAgentSubscriber;
                queue.executor.execute(new SubscriberRunnable(queue, eventMessage));
                return false;
            }

            // Becomes true only as the last step of the try, so any exception leaves it false and
            // the finally block reports the failure.
            boolean sessionOpen = false;

            try
            {
                try
                {
                    // A false return means the SQLite open failed; it is turned into an exception
                    // so the catch below logs it and the method returns false.
                    if (!createJobDatabase())
                    {
                        throw new IllegalStateException("Job database not opened");
                    }

                    boolean isVoiceOnly = true;

                    // The session is voice only when every listed technology is MOCall or MTCall;
                    // an empty set leaves it true.
                    Set<ReportTaskType> taskTypes = jobInfo.getTechnologies();

                    for (ReportTaskType task : taskTypes)
                    {
                        if (!(task == ReportTaskType.MOCall || task == ReportTaskType.MTCall))
                        {
                            isVoiceOnly = false;
                            break;
                        }
                    }

                    LicenseType connectionType = this.connectionType.get();
                    SessionTrigger sessionTrigger = this.sessionTrigger.get();

                    // Create new session
                    session = nxState.repositories.sessionManager.createSession(dbId, connectionType, sessionTrigger, isVoiceOnly);

                    // Reset the session timer
                    elapsedSeconds.set(0);
                    // Reset session variables
                    lastRadioTech = null;
                    // These values come from the superclass and are cleared so nothing carries
                    // over from the previous session.
                    lastLocation = null;
                    lastOperator = null;
                    // The technology mask starts again at zero for the new session.
                    dataTechnologies = 0;

                    nxState.defaultService.modules.trafficSource.reset();

                    // Keep the Unix time when the session is started in a variable
                    logSessionTimestamp = Long.parseLong(nxState.repositories.logSessionManager.createSessionLog(database, session, SessionEvent.SessionStart, 0).getTimestamp());

                    // The start events are written at elapsed second 0 in this order, after the
                    // SessionStart event whose timestamp became logSessionTimestamp;
                    // closeJobSession writes the matching end events.
                    nxState.repositories.logSessionManager.createSessionLog(database, session, SessionEvent.PartStart, 0);
                    nxState.repositories.logSessionManager.createSessionLog(database, session, SessionEvent.Connecting, 0);
                    nxState.repositories.logSessionManager.createSessionLog(database, session, SessionEvent.Connected, 0);

                    // Device and mobile information are written once per session, before the log
                    // session entity is created.
                    logDevice(database.deviceTable, session);
                    logMobileInfo(database.mobileTable, nxState.repositories.clientService.getCurrentClient(), session);

                    // fillSessionLog needs session to be set, and the subclass hook
                    // writeSessionStart runs only after the log session entity has been staged.
                    fillSessionLog(jobCycle, totalCycles, jobDescriptor.get(), this.sessionTrigger.get());
                    writeSessionStart(session, 0L);

                    // Each successful session start asks the config service to reload dynamic
                    // configuration for this installation.
                    nxState.repositories.configService.setReloadDynamicConfig(session.getInstallId(), Boolean.TRUE);

                    sessionOpen = true;

                    logMessage("JobSession created. [SessionId: " + session.getSessionId() + " dbId: " + session.getDbId() + " logSessionTimestamp: " + dateFormat.format(new Date(logSessionTimestamp)) + " (" + logSessionTimestamp + ") SessionTrigger: " + session.getSessionTrigger() + "]");
                }
                catch (Exception e)
                {
                    // Any exception, including one from the subclass hook, is logged and not
                    // rethrown; session may already be assigned if the failure came after
                    // createSession.
                    logException("Exception creating the database of the job session.", e);
                }
            }
            finally
            {
                // One start message goes out per attempt, with the final success flag, whether the
                // try completed or threw.
                EventData eventMessage = new EventData(logMessage);
                eventMessage.put("param_cyle_report", this.sessionTrigger.get());
                eventMessage.put("param_success", sessionOpen);
                EventQueue queue = nxState.subscribers.logAgentSubscriber;
                queue.executor.execute(new SubscriberRunnable(queue, eventMessage));
            }

            return sessionOpen;
        }
    }

    /**
     * Closes the log session entity, records the closing events, stores the session and closes the job database.
     */
    public final synchronized void closeJobSession(JobStatus status)
    {
        // Stays true unless the close path throws; the finally block reports it to the log agent,
        // even after the early idle return.
        boolean result = true;

        try
        {
            // An idle state has no session to close; only the end notification, with success true,
            // is sent.
            if (isIdle())
            {
                return;
            }

            // Without a session, as after a failed start, nothing is closed and the end
            // notification still reports success.
            if (session != null)
            {
                // The elapsed seconds are read once, so all closing events and the close timestamp
                // use the same value.
                long run = elapsedSeconds.get();

                // Store in the job database the final job status
                logSession.setJobStatus(status);
                // The final status replaces the UnknownError placeholder set by fillSessionLog;
                // the entity is then staged, removed and the field cleared.
                database.nxRayTable.stage(logSession);
                database.nxRayTable.remove(logSession);
                logSession = null;

                // Send the Disconnecting event
                nxState.repositories.logSessionManager.createSessionLog(database, session, SessionEvent.Disconnecting, run);

                // Send the Disconnected event
                nxState.repositories.logSessionManager.createSessionLog(database, session, SessionEvent.Disconnected, run);

                // The end events follow Disconnecting and Disconnected in this fixed order, all
                // stamped with the same elapsed seconds.
                nxState.repositories.logSessionManager.createSessionLog(database, session, SessionEvent.PartEnd, run);
                nxState.repositories.logSessionManager.createSessionLog(database, session, SessionEvent.SessionEnd, run);

                logOsInfo(database.osTable, session);
                // The subclass hook runs while session is still set and before the session entity
                // is updated and staged.
                recordSessionEnd(session, run);

                lastLocation = null;
                lastOperator = null;

                // Save and close the session
                nxState.jobStore.handleFailure();
                // The session is updated, given the final technology mask, staged, passed to
                // updateSessionStatus and only then removed; the comment below relies on the mask
                // being set before that status update.
                nxState.database.sessions.update(this.session, this.session);
                session.setDataTechnologies(this.dataTechnologies);
                nxState.database.sessions.stage(session);

                // The close time is the start time plus the elapsed seconds in milliseconds; e.g.
                // 1000000 plus 90 seconds gives 1090000. It appears only in the log message.
                long realSessionTimestamp = logSessionTimestamp + (run * 1000);

                logMessage("Closing JobSession. [SessionId: " + session.getSessionId() + " dbId: " + session.getDbId() + " logSessionTimestamp: " + dateFormat.format(new Date(logSessionTimestamp)) + " (" + logSessionTimestamp + ") closeTimestamp: " + dateFormat.format(new Date(realSessionTimestamp)) + " (" + realSessionTimestamp + ") sessionTrigger: " + session.getSessionTrigger() + " secsElapsed: " + elapsedSeconds.get() + "]");

                //Send report session for update when session is closed,
                //where data technologies should have been already updated.
                nxState.repositories.sessionManager.updateSessionStatus(session);

                nxState.database.sessions.remove(session);

                // session is cleared before closeDatabase, so if closeDatabase throws the session
                // still counts as closed and the end notification reports failure.
                session = null;
                closeDatabase();
            }
        }
        catch (Exception e)
        {
            result = false;
            logException("Exception closing the job session.", e);
        }
        finally
        {
            // Sends one end message per call, whose flag tells whether the close path completed
            // without an exception.
            sendSessionEnd(result);
        }
    }

    /** Notifies the log agent subscribers that the session ended. */
    public final void sendSessionEnd(boolean success)
    {
        EventData eventMessage = new EventData(LogAgentSubscriber.LogAgentMessage.MSG_SESSION_END);
        eventMessage.put("param_cyle_report", sessionTrigger.get());
        eventMessage.put("param_success", success);
        EventQueue queue = nxState.subscribers.logAgentSubscriber;
        queue.executor.execute(new SubscriberRunnable(queue, eventMessage));
    }

    /**
     * Creates the job database, named after the next database id of the client.
     *
     * @throws IllegalStateException if there is no client
     * */
    public final synchronized boolean createJobDatabase()
    {
        // A database left open by an earlier session is closed first, so the helper is closed
        // before it is reopened under a new name.
        if (dbId != null)
        {
            closeDatabase();
            logMessage("Warning - Trying to create a new job session without closing the previous one.");
        }

        int id;
        Client client;

        synchronized (dbLock)
        {
            // The client is read and its counter advanced under dbLock, so two callers cannot take
            // the same id.
            client = nxState.repositories.clientService.getCurrentClient();

            if (client == null)
            {
                throw new IllegalStateException("Client null");
            }

            // Create the name for the database file - using the current number from Client table
            id = client.getNextDbId();
            // The counter is advanced and applied before the file is opened, so an id is used up
            // even if opening fails; e.g. nextDbId 7 names this database with 7 and leaves 8 for
            // the next one.
            client.setNextDbId(id + 1);

            // Store the incremented id
            nxState.database.clientRepository.stage(client);
            ((CachedRepository) nxState.database.clientRepository).applyPending();
        }

        boolean success;

        try
        {
            // The file name is built from the installation id and the id reserved above.
            String name = NxUtils.jobDbName(client.getInstallId(), id);
            logMessage("Creating database: " + name);
            // Only SQLiteException is caught here; any other exception propagates to the catch in
            // startJobSession, and dbId is then not set.
            database.open(name, 6003000);
            success = true;
        }
        catch (SQLiteException e)
        {
            logException("Exception creating a job database. ", e);
            success = false;
        }

        // dbId is set even when the open failed, so a later createJobDatabase still finds a
        // database to close first.
        dbId = id;

        return success;
    }

    /** Logs the message with the job log agent prefix.
     * @param message The message that will be appended a prefix */
    public final void logMessage(String message)
    {
        message = "[#JobLogAgent]: " + message;
        nxState.logManager.defaultTarget.log(message);
    }

    /** Short-hand for logging exceptions, in the format
     * <pre>message - Exception: exception\nstack trace</pre>
     *
     * @param message The message that will be appended the following string <code>" - Exception: "</code>.
     * @param e The exception whose string and stack trace will be logged.
     */
    public final void logException(String message, Exception e)
    {
        String exception = message + " - Exception: "
                + e + "\n" + CommonUtils.stackTraceToString(e);

        logMessage(exception);
    }

    /**
     * Checks the client licence for the current operator, invalidating the session if it fails.
     *
     * @return true if there is a client and its licence is valid.
     */
    public final boolean validateClient()
    {
        boolean hasClientLicence = false;
        Client client = nxState.repositories.clientService.getCurrentClient();

        // Without a client the method returns false but does not invalidate the session.
        if (client != null)
        {
            // The lookup uses the same two readings that reportUnsupportedOperator combines into
            // its operator code.
            Integer lookupMcc = nxState.ticker.current.stable.signalLevel, lookupMnc = nxState.ticker.current.stable.signalStrength;

            if (!nxState.repositories.whiteLists.isOperatorSupported(client, lookupMcc, lookupMnc))
            {
                // An unsupported operator marks the session invalidated; processExpiry then logs
                // the event and ends the call early.
                session.setInvalidated(true);
            }
            else
            {
                hasClientLicence = true;
                // Clearing the last reported code lets reportUnsupportedOperator report again if
                // an unsupported operator comes back later.
                lastRssi = null;
            }
        }

        return hasClientLicence;
    }

    /**
     * Fills and stores the log session entity of the new session.
     */
    public final void fillSessionLog(int jobCycle, int totalCycles, ResourceSpec jobDescriptor, SessionTrigger sessionTrigger)
    {
        // Requires session and jobDescriptor to be set; startJobSession calls this right after
        // creating the session and resetting the timer.
        logSession = database.nxRayTable.newEntity();
        logSession.setInstallId(session.getInstallId());
        logSession.setSessionId(session.getSessionId());
        logSession.setVersion(SdkCore.getServerVersion());
        logSession.setSessionTrigger(session.getSessionTrigger());
        logSession.setLicense(session.getLicense());
        logSession.setJobId(jobDescriptor.resourceType);
        logSession.setJobName(jobDescriptor.name);
        // This second trigger assignment overwrites the one copied from the session above, so the
        // parameter's value is the one kept.
        logSession.setSessionTrigger(sessionTrigger);
        // Zero at this point, since startJobSession reset elapsedSeconds just before.
        logSession.setSecsElapsed((int) elapsedSeconds.get());
        // jobCycle arrives zero based and is stored one based, so cycle 0 becomes 1.
        logSession.setJobCycle(jobCycle + 1);
        logSession.setTotalCycles(totalCycles);
        // A placeholder status that closeJobSession replaces with the real status when the session
        // closes.
        logSession.setJobStatus(JobStatus.UnknownError);
        logSession.setUserProfile(session.getUserProfile());

        // The four activity thresholds are copied from the installation's config, which is created
        // if it does not exist yet.
        Config config = nxState.repositories.configService.getOrCreateConfig(session.getInstallId());
        logSession.setActivityRadioUploadThreshold(config.getActivityRadioUploadThreshold());
        logSession.setActivityRadioDownloadThreshold(config.getActivityRadioDownloadThreshold());
        logSession.setActivityIpUploadThreshold(config.getActivityIpUploadThreshold());
        logSession.setActivityIpDownloadThreshold(config.getActivityIpDownloadThreshold());
        database.nxRayTable.stage(logSession);
    }

    /**
     * Stores the log entity of a task result and updates the current report task.
     ***/
    public final void handleJobResult(FilterReader jobResult)
    {
        // Local aliases for the statuses compared in the branches below.
        final JobResult RESULT_BUFFERING = JobResult.Buffering;
        final JobResult RESULT_NULL = JobResult.None;
        final JobResult RESULT_OK = JobResult.Ok;

        synchronized (this)
        {
            // Results consume repetition windows first in, first out, so the oldest window
            // recorded by onRepetitionStarted and onRepetitionEnded belongs to this result; an
            // empty list makes remove(0) throw.
            Pair<Long, Long> list = cycleTimes.remove(0);

            // The elapsed seconds are narrowed to int for the log entities.
            int firstSecond = list.first.intValue();
            int lastSecond = list.second.intValue();

            // The runtime class of the result selects the branch, and the first match wins. Each
            // known branch writes log entities to the job database and updates reportTask, which
            // onTaskStarted must have created.
            if (jobResult instanceof ReadOnlyMiniRecord)
            {
                // Ping result
                ReadOnlyMiniRecord miniRecord = (ReadOnlyMiniRecord) jobResult;

                PingSpec pingCommand = (PingSpec) jobResult.getSpec();

                LogPing logPing = database.pingTable.newEntity();
                // As in the other branches, the log entity uses the window start as its elapsed
                // time and the whole window as its activity bounds.
                logPing.setSecsElapsed(firstSecond);
                logPing.setActivityStarts(firstSecond);
                logPing.setActivityEnds(lastSecond);
                logPing.setSessionId(session.getSessionId());
                logPing.setTaskId(pingCommand.getResourceId());
                // Repetition and task group numbers are zero based in the result and stored one
                // based.
                logPing.setRepetition(miniRecord.getPriority() + 1);
                logPing.setRepetitions(miniRecord.getLimit());
                logPing.setHost(pingCommand.getHostName());
                // The ping is flagged as an HTTP ping when the spec carries a GET URL.
                logPing.setHsPing(pingCommand.getHttpGetUrl() != null);
                logPing.setRtt(miniRecord.getRtt());
                logPing.setPacketSize(pingCommand.getPacketSize());

                logPing.setStatus(miniRecord.getStatus());
                logPing.setJitter(miniRecord.getJitter());
                logPing.setJitterRepetitions(miniRecord.getJitterRepetitions());

                logPing.setTaskGroup(miniRecord.getTaskGroup() + 1);
                logPing.setToken(miniRecord.getToken());

                database.pingTable.stage(logPing);

                //ReportTask.
                reportTask.setType(ReportTaskType.Ping);
                reportTask.setRepetitions(miniRecord.getLimit());
                reportTask.setConnectionStatus(miniRecord.getStatus());
                reportTask.setTransferStatus(RESULT_NULL);

                // A failed ping counts as a failed repetition; a successful one adds its round
                // trip time to the sum in average, which onTaskEnded divides, and may raise
                // maximum. E.g. rtt 35 then 25 give an average sum of 60 and a maximum of 35.
                if (miniRecord.getStatus() != RESULT_OK)
                {
                    reportTask.setFailedRepetitions(reportTask.getFailedRepetitions() + 1);
                }
                else
                {
                    int average = (reportTask.getAverage() != null) ? reportTask.getAverage() : 0;
                    int maximum = (reportTask.getMaximum() != null) ? reportTask.getMaximum() : 0;
                    int rtt = (miniRecord.getRtt() != null) ? miniRecord.getRtt() : 0;

                    if (rtt > maximum)
                    {
                        reportTask.setMaximum(rtt);
                    }

                    reportTask.setAverage(average + rtt);
                }

                // Every ping result counts as executed, failed or not.
                reportTask.setExecRepetitions(reportTask.getExecRepetitions() + 1);

                logMessage("Received ping result from JobExecutor. Rep: " + (jobResult.getPriority() + 1) + " Total: " + jobResult.getLimit());
            }
            else if (jobResult instanceof ReadOnlyDetailedRecord)
            {
                // FTP result
                ReadOnlyDetailedRecord detailedRecord = (ReadOnlyDetailedRecord) jobResult;
                FtpSpec ftpCommand = (FtpSpec) detailedRecord.getSpec();

                // Log FTP transfer
                LogFtp logFtp = database.ftpTable.newEntity();
                logFtp.setSessionId(session.getSessionId());
                logFtp.setTaskId(ftpCommand.getResourceId());
                logFtp.setSecsElapsed(firstSecond);

                logFtp.setActivityStarts(firstSecond);
                logFtp.setActivityEnds(lastSecond);

                logFtp.setTaskGroup(detailedRecord.getTaskGroup() + 1);
                logFtp.setRepetition(detailedRecord.getPriority() + 1);
                logFtp.setRepetitions(detailedRecord.getLimit());

                Long bytes = detailedRecord.getFileSize();

                logFtp.setHost(detailedRecord.getHost());
                logFtp.setFileSize(bytes);

                logFtp.setDirection(ftpCommand.getTransferMode());
                logFtp.setActiveFtp(!ftpCommand.getPassive());
                logFtp.setConnectionDelay(detailedRecord.getConnectionDelay());

                // A null status leaves the entity's default in place instead of writing null; the
                // same pattern repeats in the later branches.
                if (detailedRecord.getConnectionStatus() != null)
                {
                    logFtp.setConnectionStatus(detailedRecord.getConnectionStatus());
                }

                logFtp.setTransferDuration(detailedRecord.getTransferDuration());

                if (detailedRecord.getTransferStatus() != null)
                {
                    logFtp.setTransferStatus(detailedRecord.getTransferStatus());
                }

                logFtp.setJitter(detailedRecord.getJitter());
                logFtp.setJitterRepetitions(detailedRecord.getJitterRepetitions());
                logFtp.setToken(detailedRecord.getToken());

                database.ftpTable.stage(logFtp);

                reportTask.setType(ReportTaskType.Ftp);
                reportTask.setDirection(ftpCommand.getTransferMode());
                reportTask.setRepetitions(detailedRecord.getLimit());
                reportTask.setConnectionStatus(detailedRecord.getConnectionStatus());
                reportTask.setTransferStatus(detailedRecord.getTransferStatus());

                // A connection failure and a transfer failure each count as one failed repetition;
                // only a fully successful transfer adds to the sums.
                if (detailedRecord.getConnectionStatus() != RESULT_OK)
                {
                    reportTask.setFailedRepetitions(reportTask.getFailedRepetitions() + 1);
                }
                else if (detailedRecord.getTransferStatus() != RESULT_OK)
                {
                    reportTask.setFailedRepetitions(reportTask.getFailedRepetitions() + 1);
                }
                else
                {
                    long size = (bytes != null) ? bytes : 0;
                    int time = detailedRecord.getTransferDuration();
                    Integer average, maximum, duration;

                    average = (reportTask.getAverage() != null) ? reportTask.getAverage() : 0;
                    maximum = (reportTask.getMaximum() != null) ? reportTask.getMaximum() : 0;
                    duration = (reportTask.getTransferDuration() != null) ? reportTask.getTransferDuration() : 0;

                    // Throughput in bits per second, with the duration taken as milliseconds:
                    // 1000000 bytes in 2000 ms give 8000000 / 2.0 = 4000000. The double division
                    // keeps fractions until rounding.
                    int speed = (int) Math.round((size * 8) / (time / 1000d));

                    // Check if maximum should be updated
                    if (speed > maximum)
                    {
                        // maximum keeps the highest single-repetition speed, while average sums
                        // the speeds and transferDuration sums the durations; onTaskEnded later
                        // divides both sums.
                        reportTask.setMaximum(speed);
                    }

                    // Update the variable
                    average += speed;
                    reportTask.setAverage(average);

                    // Update transfer duration
                    duration += time;
                    reportTask.setTransferDuration(duration);
                }

                reportTask.setExecRepetitions(reportTask.getExecRepetitions() + 1);

                logMessage("Received ftp result from JobExecutor. Rep: " + (jobResult.getPriority() + 1) + " Total: " + jobResult.getLimit());
            }
            else if (jobResult instanceof NoOpMessageState)
            {
                // Video streaming result
                NoOpMessageState messageState = (NoOpMessageState) jobResult;
                VideoSpec videoCommand = (VideoSpec) messageState.getSpec();

                LogVideoStreaming logVideo = database.videoStreamingTable.newEntity();
                logVideo.setSecsElapsed(firstSecond);
                logVideo.setActivityStarts(firstSecond);
                logVideo.setActivityEnds(lastSecond);
                logVideo.setSessionId(session.getSessionId());
                logVideo.setTaskId(videoCommand.getResourceId());
                logVideo.setRepetition(messageState.getPriority() + 1);
                logVideo.setRepetitions(messageState.getLimit());

                logVideo.setVideoID(videoCommand.getLabel());

                if (messageState.getCause() != null)
                {
                    logVideo.setAccessStatus(messageState.getCause());
                }
                logVideo.setAccessTime(messageState.getRank());

                if (messageState.getReason() != null)
                {
                    logVideo.setTransferStatus(messageState.getReason());
                }

                // The remaining result getters map one to one onto the video log columns, under
                // the names they have.
                logVideo.setTransferDuration(messageState.getTier());
                logVideo.setInitialBuffering(messageState.getGroup());
                logVideo.setVideoPlayingTime(messageState.getSlot());
                logVideo.setNumBufferingPeriods(messageState.getIndex());
                logVideo.setBufferingTime(messageState.getBufferingTime());
                logVideo.setBufferingTimestamps(messageState.getLabel());
                logVideo.setErrorCause(messageState.getSummary());

                logVideo.setTaskGroup(messageState.getTaskGroup() + 1);
                logVideo.setToken(messageState.getToken());

                database.videoStreamingTable.stage(logVideo);

                // ReportTask
                reportTask.setType(ReportTaskType.VideoStreaming);
                reportTask.setRepetitions(messageState.getLimit());
                // Every video result counts as executed, before its status is checked.
                reportTask.setExecRepetitions(reportTask.getExecRepetitions() + 1);

                reportTask.setConnectionStatus(messageState.getCause());
                reportTask.setTransferStatus(messageState.getReason());

                // The statuses are read back from the log entity, so a null status in the result
                // leaves whatever value the entity already held.
                JobResult accessStatus = logVideo.getAccessStatus();
                JobResult retStatus = logVideo.getTransferStatus();

                // Buffering counts as a success, just like Ok. An access failure counts against
                // accessibility and is checked first; otherwise a transfer failure counts against
                // retainability. E.g. access Ok with transfer Buffering is a success.
                if ((accessStatus != RESULT_OK) && (accessStatus != RESULT_BUFFERING))
                {
                    reportTask.setFailedRepetitions(reportTask.getFailedRepetitions() + 1);
                    reportTask.setFailedAccessibility(reportTask.getFailedAccessibility() + 1);
                }
                else if ((retStatus != RESULT_OK) && (retStatus != RESULT_BUFFERING))
                {
                    reportTask.setFailedRepetitions(reportTask.getFailedRepetitions() + 1);
                    reportTask.setFailedRetainability(reportTask.getFailedRetainability() + 1);
                }
                else
                {
                    // Video transfers keep the sum of the initial buffering times of the successful repetitions to later compute the average
                    int average = (reportTask.getAverage() != null) ? reportTask.getAverage() : 0;
                    // getGroup is the value stored as initial buffering above, so average holds
                    // the sum of initial buffering times, which onTaskEnded divides by the
                    // successful count.
                    reportTask.setAverage(average + messageState.getGroup());
                }

                logMessage("Received video streaming result from JobExecutor. Rep: " + (jobResult.getPriority() + 1) + " Total: " + jobResult.getLimit());
            }
            else if (jobResult instanceof NoOpServiceState)
            {
                // Web browsing result
                {
                    NoOpServiceState noOpServiceSpec = (NoOpServiceState) jobResult;
                    BrowsingSpec browsing = (BrowsingSpec) noOpServiceSpec.getSpec();

                    LogWebBrowsing logWebbrowsing = database.webBrowsingTable.newEntity();

                    logWebbrowsing.setSecsElapsed(firstSecond);
                    logWebbrowsing.setActivityStarts(firstSecond);
                    logWebbrowsing.setActivityEnds(lastSecond);

                    logWebbrowsing.setSessionId(session.getSessionId());
                    logWebbrowsing.setTaskId(browsing.getResourceId());
                    logWebbrowsing.setRepetition(noOpServiceSpec.getPriority() + 1);
                    logWebbrowsing.setRepetitions(noOpServiceSpec.getLimit());

                    logWebbrowsing.setUrl(browsing.getLabel());

                    if (noOpServiceSpec.getOrigin() != null)
                    {
                        logWebbrowsing.setConnectionStatus(noOpServiceSpec.getOrigin());
                    }

                    logWebbrowsing.setConnectionDelay(noOpServiceSpec.getConnectionDelay());

                    if (noOpServiceSpec.getTarget() != null)
                    {
                        logWebbrowsing.setTransferStatus(noOpServiceSpec.getTarget());
                    }

                    logWebbrowsing.setTransferDuration(noOpServiceSpec.getSerial());
                    logWebbrowsing.setJitter(noOpServiceSpec.getIndex());
                    logWebbrowsing.setJitterRepetitions(noOpServiceSpec.getGroup());
                    logWebbrowsing.setTaskGroup(noOpServiceSpec.getTaskGroup() + 1);
                    logWebbrowsing.setToken(noOpServiceSpec.getToken());

                    reportTask.setType(ReportTaskType.Browsing);
                    reportTask.setRepetitions(noOpServiceSpec.getLimit());
                    reportTask.setConnectionStatus(noOpServiceSpec.getOrigin());
                    reportTask.setTransferStatus(noOpServiceSpec.getTarget());

                    // Check status. If connection status is not Ok, this is considered a session failure
                    // If connection status is ok but transfer is not ok, then it is considered a transfer failure (session failure)
                    boolean failedRepetition = false;

                    // A bad connection status and a bad transfer status each count as one failure.
                    // Only a success adds getSerial, the value logged as transfer duration, to the
                    // summed duration; browsing records no speed, average or maximum.
                    if (noOpServiceSpec.getOrigin() != RESULT_OK)
                    {
                        failedRepetition = true;
                    }
                    else if (noOpServiceSpec.getTarget() != RESULT_OK)
                    {
                        failedRepetition = true;
                    }
                    else
                    {
                        Integer transferDuration = reportTask.getTransferDuration();

                        if (transferDuration == null)
                        {
                            transferDuration = 0;
                        }

                        reportTask.setTransferDuration(transferDuration += noOpServiceSpec.getSerial());
                    }

                    if (failedRepetition)
                    {
                        reportTask.setFailedRepetitions(reportTask.getFailedRepetitions() + 1);
                    }
                    reportTask.setExecRepetitions(reportTask.getExecRepetitions() + 1);

                    database.webBrowsingTable.stage(logWebbrowsing);

                    logMessage("Received webbrowsing result from JobExecutor. Rep: " + (jobResult.getPriority() + 1) + " Total: " + jobResult.getLimit());
                }
            }
            else if (jobResult instanceof ReadOnlyRecord)
            {
                // Call result
                ReadOnlyRecord readOnlyRecord = (ReadOnlyRecord) jobResult;
                CallSpec callCommand = (CallSpec) readOnlyRecord.getSpec();

                LogActiveCall logActiveCall = database.activeCallTable.newEntity();

                logActiveCall.setSecsElapsed(firstSecond);
                logActiveCall.setActivityStarts(firstSecond);
                logActiveCall.setActivityEnds(lastSecond);
                logActiveCall.setSessionId(session.getSessionId());
                logActiveCall.setTaskId(callCommand.getResourceId());
                logActiveCall.setRepetition(readOnlyRecord.getPriority() + 1);
                logActiveCall.setRepetitions(readOnlyRecord.getLimit());

                String phoneAlias = "";

                // The spec's names are joined with single spaces; e.g. ["a", "b"] gives "a b", and
                // an empty list gives an empty string.
                for (int i = 0; i < callCommand.getNames().size(); i++)
                {
                    phoneAlias += callCommand.getNames().get(i);

                    if (i < (callCommand.getNames().size() - 1))
                    {
                        phoneAlias += " ";
                    }
                }

                logActiveCall.setPhoneNumber(phoneAlias);

                if (readOnlyRecord.getAccessStatus() != null)
                {
                    logActiveCall.setAccessStatus(readOnlyRecord.getAccessStatus());
                }

                logActiveCall.setAccessTime(readOnlyRecord.getAccessTime());
                // Active time is taken from the record's retryLimit field.
                logActiveCall.setActiveTime(readOnlyRecord.retryLimit);

                logActiveCall.setConfiguredCallDuration(readOnlyRecord.getConfiguredCallDuration());
                logActiveCall.setDirection(callCommand.getCallType());
                logActiveCall.setRetDuration(readOnlyRecord.getRetDuration());

                if (readOnlyRecord.getRetStatus() != null)
                {
                    logActiveCall.setRetStatus(readOnlyRecord.getRetStatus());
                }

                logActiveCall.setTotalCallDuration(readOnlyRecord.getTotalCallDuration());
                logActiveCall.setTaskGroup(readOnlyRecord.getTaskGroup() + 1);
                logActiveCall.setToken(readOnlyRecord.getToken());

                database.activeCallTable.stage(logActiveCall);

                // Any call type other than Moc is reported as MTCall.
                if (callCommand.getCallType() == CallDirection.Moc)
                {
                    reportTask.setType(ReportTaskType.MOCall);
                }
                else
                {
                    reportTask.setType(ReportTaskType.MTCall);
                }

                reportTask.setCallDirection(callCommand.getCallType());
                reportTask.setRepetitions(readOnlyRecord.getLimit());
                reportTask.setExecRepetitions(reportTask.getExecRepetitions() + 1);
                // Calls keep no connection or transfer status and no average or maximum; only the
                // counters change.
                reportTask.setConnectionStatus(RESULT_NULL);
                reportTask.setTransferStatus(RESULT_NULL);

                CallStatus callStatus = logActiveCall.getAccessStatus();
                RetainabilityStatus retStatus = logActiveCall.getRetStatus();

                // An access status other than Ok counts as an accessibility failure and is checked
                // first; otherwise a retainability status other than Ok counts as a retainability
                // failure.
                if (callStatus != CallStatus.Ok)
                {
                    reportTask.setFailedRepetitions(reportTask.getFailedRepetitions() + 1);
                    reportTask.setFailedAccessibility(reportTask.getFailedAccessibility() + 1);
                }
                else if (retStatus != RetainabilityStatus.Ok)
                {
                    reportTask.setFailedRepetitions(reportTask.getFailedRepetitions() + 1);
                    reportTask.setFailedRetainability(reportTask.getFailedRetainability() + 1);
                }

                logMessage("Received call result from JobExecutor. Rep: " + (jobResult.getPriority() + 1) + " Total: " + jobResult.getLimit());
            }
            else if  (jobResult instanceof ReadOnlyExtendedRecord)
            {
                // HTTP result
                ReadOnlyExtendedRecord extendedRecord = (ReadOnlyExtendedRecord) jobResult;
                HttpSpec httpCommand = (HttpSpec) extendedRecord.getSpec();

                StringBuilder hosts = new StringBuilder();

                // Streaming transfers list every stream host separated by spaces; other transfers
                // use the first entry of the spec's headers array, or nothing if it is null or
                // empty.
                if (httpCommand.getStreaming())
                {
                    for (String hostStream : extendedRecord.getStreamHosts())
                    {
                        if (hosts.length() > 0)
                        {
                            hosts.append(" ");
                        }

                        hosts.append(hostStream);
                    }
                }
                else
                {
                    String[] host = httpCommand.getHeaders();

                    if (host != null && host.length > 0)
                    {
                        hosts.append(host[0]);
                    }
                }

                // Log HTTP transfer
                LogHttp logHttp = database.httpTable.newEntity();

                logHttp.setSecsElapsed(firstSecond);
                logHttp.setActivityStarts(firstSecond);
                logHttp.setActivityEnds(lastSecond);

                logHttp.setSessionId(session.getSessionId());
                logHttp.setTaskId(httpCommand.getResourceId());
                logHttp.setRepetition(extendedRecord.getPriority() + 1);
                logHttp.setRepetitions(extendedRecord.getLimit());
                logHttp.setHost(hosts.toString());

                logHttp.setHostsAlias(httpCommand.getUrl());

                Long bytes = extendedRecord.getTransferSize();

                logHttp.setTransferSize(bytes);
                logHttp.setIsStreams(httpCommand.getStreaming());

                // The spec's getProxy value is stored here as the method and later as the report
                // task direction.
                logHttp.setMethod(httpCommand.getProxy());

                logHttp.setAccessTime(extendedRecord.getAccessTime());

                if (extendedRecord.getAccessStatus() != null)
                {
                    logHttp.setAccessStatus(extendedRecord.getAccessStatus());
                }

                logHttp.setTransferTime(extendedRecord.getTransferTime());

                if (extendedRecord.getTransferStatus() != null)
                {
                    logHttp.setTransferStatus(extendedRecord.getTransferStatus());
                }

                logHttp.setJitter(extendedRecord.getJitter());
                logHttp.setJitterRepetitions(extendedRecord.getJitterRepetitions());
                logHttp.setTaskGroup(extendedRecord.getTaskGroup() + 1);

                // Objects.toString with a null default keeps a missing window byte count as null
                // instead of the text "null".
                logHttp.setTransferBytesWindow(Objects.toString(extendedRecord.getTransferBytesWindow(), null));
                logHttp.setWindowSize(extendedRecord.getWindowSize());
                logHttp.setActiveStreams(extendedRecord.getActiveStreams());
                logHttp.setToken(extendedRecord.getToken());

                database.httpTable.stage(logHttp);

                // Streaming and plain transfers get separate report types; onTaskEnded sends both
                // to the location summary when the direction is Down.
                if (httpCommand.getStreaming())
                {
                    reportTask.setType(ReportTaskType.HttpStreams);
                }
                else
                {
                    reportTask.setType(ReportTaskType.Http);
                }

                reportTask.setDirection(httpCommand.getProxy());
                reportTask.setRepetitions(extendedRecord.getLimit());
                reportTask.setConnectionStatus(extendedRecord.getAccessStatus());
                reportTask.setTransferStatus(extendedRecord.getTransferStatus());

                // A failed access counts as a failed repetition and skips all speed figures; a
                // successful access first updates the window speed and then checks the transfer.
                if (extendedRecord.getAccessStatus() != RESULT_OK)
                {
                    reportTask.setFailedRepetitions(reportTask.getFailedRepetitions() + 1);
                }
                else
                {

                    Integer windowSize = extendedRecord.getWindowSize();

                    if (windowSize != null)
                    {
                        Long windowtransferBytes = extendedRecord.getTransferBytesWindow();

                        if (windowtransferBytes != null)
                        {
                            // Compute the bitrate of the window and update the report task
                            int bitrate = Math.round(((windowtransferBytes * 8f) / (windowSize / 1000f)));

                            // Window bitrate in bits per second, with the window size taken as
                            // milliseconds: 500000 bytes over a 1000 ms window give 4000000.
                            // transferSpeed keeps the highest window bitrate across repetitions; a
                            // missing byte count sets it to 0 and a missing window size clears it
                            // to null.
                            if (reportTask.getTransferSpeed() != null)
                            {
                                reportTask.setTransferSpeed(Math.max(reportTask.getTransferSpeed(), bitrate));
                            }
                            else
                            {
                                reportTask.setTransferSpeed(bitrate);
                            }
                        }
                        else
                        {
                            reportTask.setTransferSpeed(0);
                        }
                    }
                    else
                    {
                        reportTask.setTransferSpeed(null);
                    }

                    // As in the FTP branch, only a successful transfer adds its speed to the
                    // summed average, may raise maximum and adds to the summed duration.
                    if (extendedRecord.getTransferStatus() != RESULT_OK)
                    {
                        reportTask.setFailedRepetitions(reportTask.getFailedRepetitions() + 1);
                    }
                    else
                    {
                        //
                        // Compute the bitrate of the transfer
                        //
                        long size = (bytes != null) ? bytes : 0;

                        int time = (extendedRecord.getTransferTime() != null) ? extendedRecord.getTransferTime() : 0;

                        int average = (reportTask.getAverage() != null) ? reportTask.getAverage() : 0;
                        int maximum = (reportTask.getMaximum() != null) ? reportTask.getMaximum() : 0;
                        int duration = (reportTask.getTransferDuration() != null) ? reportTask.getTransferDuration() : 0;

                        // Uses float here instead of the double used for FTP; e.g. 2000000 bytes
                        // in 4000 ms give 16000000 / 4.0 = 4000000. A missing transfer time counts
                        // as 0.
                        int speed = Math.round((size * 8f) / (time / 1000f));

                        // Check if maximum should be updated
                        if (speed > maximum)
                        {
                            reportTask.setMaximum(speed);
                        }

                        // Update the variable
                        average += speed;
                        reportTask.setAverage(average);

                        // Update transfer duration
                        duration += time;
                        reportTask.setTransferDuration(duration);
                    }
                }
                // Every HTTP result counts as executed.
                reportTask.setExecRepetitions(reportTask.getExecRepetitions() + 1);

                logMessage("Received HTTP result from JobExecutor. Rep: " + (jobResult.getPriority() + 1) + " Total: " + jobResult.getLimit());
            }
            else if (jobResult instanceof ReadOnlyRecordList)
            {
                // SMS result
                ReadOnlyRecordList records = (ReadOnlyRecordList) jobResult;

                // Sums the access times of all records in this result; after the loop the sum
                // replaces the report task's average.
                int totalTransferTime = 0;

                for (PhoneRecord logSmsRecord : records.getRecords())
                {
                    //Fill properties of base record:
                    logSmsRecord.copyFrom(records);
                    SmsSpec smsCommand = (SmsSpec) logSmsRecord.getSpec();

                    LogSmsA logSmsA = database.smsTable.newEntity();

                    // All records of one SMS result share the same window start, and the SMS log
                    // entity gets no activity bounds.
                    logSmsA.setSecsElapsed(firstSecond);
                    logSmsA.setSessionId(session.getSessionId());
                    logSmsA.setTaskId(smsCommand.getResourceId());
                    logSmsA.setUuid(logSmsRecord.getUuid());
                    logSmsA.setNtpTimestamp(logSmsRecord.getNtpTimestamp());
                    logSmsA.setDestinationNumber(logSmsRecord.getDestinationNumber());
                    logSmsA.setAccessStatus(logSmsRecord.getAccessStatus());
                    logSmsA.setAccessibilityExtraErrorCode(logSmsRecord.getAccessibilityExtraErrorCode());
                    logSmsA.setRepetition(logSmsRecord.getPriority() + 1);
                    logSmsA.setRepetitions(logSmsRecord.getLimit());
                    logSmsA.setTaskGroup(logSmsRecord.getTaskGroup() + 1);
                    logSmsA.setBodyHash(logSmsRecord.getBodyHash());
                    logSmsA.setBodyLength(logSmsRecord.getBodyLength());

                    if (logSmsRecord.getAccessTime() != null)
                    {
                        logSmsA.setAccessTime(logSmsRecord.getAccessTime());
                        totalTransferTime += logSmsRecord.getAccessTime();
                    }

                    if (logSmsRecord.getSmscNumber() != null)
                    {
                        logSmsA.setSmscNumber(logSmsRecord.getSmscNumber());
                    }

                    // A delivery timeout counts against accessibility here and, not being Ok, also
                    // as a failed repetition just below.
                    if (logSmsRecord.getAccessStatus() == SmsSendResult.SmscDeliveryTimeout)
                    {
                        reportTask.setFailedAccessibility(reportTask.getFailedAccessibility() + 1);
                    }

                    // Ok and a user cancellation while waiting for delivery both count as sent.
                    // Only those raise execRepetitions, so it counts sent messages rather than
                    // results, which is what the average time needs.
                    if (logSmsRecord.getAccessStatus() != SmsSendResult.Ok && logSmsRecord.getAccessStatus() != SmsSendResult.CancelledByUserWaitingSmscDelivery)
                    {
                        reportTask.setFailedRepetitions(reportTask.getFailedRepetitions() + 1);
                    }
                    else
                    {
                        //To compute average time, execRepetitions represent only the repetitions sent.
                        reportTask.setExecRepetitions(reportTask.getExecRepetitions() + 1);
                    }

                    // SMS never save connection and transfer status for ReportTasks.
                    reportTask.setConnectionStatus(RESULT_NULL);
                    reportTask.setTransferStatus(RESULT_NULL);
                    logSmsA.setToken(logSmsRecord.getToken());

                    database.smsTable.stage(logSmsA);
                }

                // Set once after the loop; an empty record list still marks the task as SmsA and
                // sets its average to 0.
                reportTask.setType(ReportTaskType.SmsA);
                reportTask.setRepetitions(records.getLimit());

                // SMS transfers keep the sum of all accessTimes from all the sms repetitions, so to later compute the average.
                reportTask.setAverage(totalTransferTime);

                logMessage("Received smsA result from JobExecutor. Rep: " + (jobResult.getPriority() + 1) + " Total: " + jobResult.getLimit());
            }
            else if (jobResult instanceof NoOpCallState)
            {
                // UDP result
                NoOpCallState udpResult = (NoOpCallState) jobResult;

                UdpSpec udpSpec = (UdpSpec) jobResult.getSpec();

                LogUdp logUdp = database.udpTable.newEntity();
                logUdp.setSessionId(session.getSessionId());
                logUdp.setSecsElapsed(firstSecond);
                logUdp.setActivityStarts(firstSecond);
                logUdp.setActivityEnds(lastSecond);

                logUdp.setTaskId(udpSpec.getResourceId());
                logUdp.setTaskGroup(udpResult.getTaskGroup() + 1);
                logUdp.setRepetition(udpResult.getPriority() + 1);
                logUdp.setRepetitions(udpResult.getLimit());
                // The repetition duration is the difference between the result's getDuration and
                // timestamp, cast to int.
                logUdp.setRepetitionDuration((int) (udpResult.getDuration() - udpResult.timestamp));
                logUdp.setHost(udpSpec.getLabel());

                logUdp.setPort(udpSpec.getPort());
                // The spec's port range and rate getters fill the packet count, size, timeout and
                // interval columns as shown.
                logUdp.setNumberPackets(udpSpec.getMinPort());
                logUdp.setPacketSize(udpSpec.getMaxPort());
                logUdp.setPacketTimeout(udpSpec.getMinRate());
                logUdp.setPacketInterval(udpSpec.getMaxRate());
                logUdp.setStatus(udpResult.getCause());
                logUdp.setPacketsSent(udpResult.getMode());
                logUdp.setPacketsReceived(udpResult.getLevel());

                // Scores are scaled by 1000 and truncated to int, so 0.0457 becomes 45; a null
                // score or peak stays null in the log.
                logUdp.setLatencyAvg(udpResult.getScore() != null ? (int) (udpResult.getScore() * 1000.0) : null);
                logUdp.setJitter(udpResult.getPeak() != null ? (int) (udpResult.getPeak() * 1000.0) : null);
                logUdp.setToken(udpResult.getToken());

                database.udpTable.stage(logUdp);

                // ReportTask
                reportTask.setType(ReportTaskType.Udp);
                reportTask.setRepetitions(udpResult.getLimit());
                reportTask.setConnectionStatus(udpResult.getCause());
                reportTask.setTransferStatus(RESULT_NULL);

                // A cause other than Ok is a failed repetition; otherwise the scaled latency adds
                // to the summed average and may raise maximum.
                if (udpResult.getCause() != RESULT_OK)
                {
                    reportTask.setFailedRepetitions(reportTask.getFailedRepetitions() + 1);
                }
                else
                {
                    // UDP transfers keep the sum of all latencies from all the UDP repetitions to later compute the average
                    int average = (reportTask.getAverage() != null) ? reportTask.getAverage() : 0;
                    int maximum = (reportTask.getMaximum() != null) ? reportTask.getMaximum() : 0;
                    int latency = (int) (udpResult.getScore() * 1000.0); // Adjust to ms

                    if (latency > maximum)
                    {
                        reportTask.setMaximum(latency);
                    }

                    average += latency;
                    reportTask.setAverage(average);
                }
                reportTask.setExecRepetitions(reportTask.getExecRepetitions() + 1);

                logMessage("Received udp result from JobExecutor. Rep: " + (jobResult.getPriority() + 1) + " Total: " + jobResult.getLimit());
            }
            else
            {
                // Unknown result kinds write nothing and leave reportTask unchanged, but their
                // repetition window has already been consumed above.
                logMessage("[ALERT] Received unknown " + jobResult.getClass() + " result from JobExecutor. Not implemented ! !");
            }
        }
    }

    /**
     * Adds the download throughput of the report task to the location summaries of its location,
     * at the resolutions of 1000, 8000 and 64000 micro degrees.
     * @param reportTask - the report task of the ended task
     */
    public final void updateLocationSummary(ReportTask reportTask)
    {
        // Nothing is summarized unless both coordinates are present.
        if (reportTask.getLatitude() != null && reportTask.getLongitude() != null)
        {
            if (reportTask.getHorizontalAccuracy() > 200)
            {
                // Locations with an accuracy worse than 200 meters are not summarized.
                return;
            }

            Integer mcc = nxState.ticker.current.stable.signalLevel;
            Integer mnc = nxState.ticker.current.stable.signalStrength;

            // The summary key also needs both operator readings; without them nothing is written.
            if (mcc != null && mnc != null)
            {
                // The current time, formatted by the environment's timestamp format, starts the
                // key, so summaries are grouped by that formatted value.
                String timestamp = nxState.environment.timestampFormat.format(new Date(System.currentTimeMillis()));
                int part = session.getPartCount();

                int numRes = 3;
                int[] resolutions = {1000, 8000, 64000};

                for (int i = 0; i < numRes; ++i)
                {
                    int res = resolutions[i];

                    //Reduce Lat and Lon according to the provided resolution:
                    int lat = (int) (reportTask.getLatitude() * 1000000);
                    int lon = (int) (reportTask.getLongitude() * 1000000);

                    // Coordinates are scaled to micro degrees and truncated. For negative values,
                    // subtracting res - 1 before the integer division turns Java's rounding toward
                    // zero into rounding down, so every cell is keyed by its lower corner: -1500
                    // at res 1000 becomes -2499, then -2 * 1000 = -2000, while 47376900 becomes
                    // 47376000.
                    if (lat < 0)
                    {
                        lat = lat - res + 1;
                    }
                    if (lon < 0)
                    {
                        lon = lon - res + 1;
                    }

                    lat = (lat / res) * res;
                    lon = (lon / res) * res;

                    // The key has the form timestamp/mcc/mnc/resolution/lat/lon/part, so each
                    // resolution and each session part gets its own summary.
                    StringBuilder key = new StringBuilder();
                    key.append(timestamp);
                    key.append("/");
                    key.append(mcc);
                    key.append("/");
                    key.append(mnc);
                    key.append("/");
                    key.append(res);
                    key.append("/");
                    key.append(lat);
                    key.append("/");
                    key.append(lon);
                    key.append("/");
                    key.append(part);

                    // An existing summary with the same key is reused and added to; otherwise a
                    // new one is created with the key and part.
                    LogLocationSummary locationSummary = database.locationSummaryTable.findById(key.toString());

                    if (locationSummary == null)
                    {
                        locationSummary = database.locationSummaryTable.newEntity();
                        locationSummary.setKey(key.toString());
                        locationSummary.setPart(part);
                    }

                    Integer average = reportTask.getAverage();

                    // The task's average, already divided in onTaskEnded, is added as one sample;
                    // e.g. a total of 8000 over 2 tasks plus an average of 4000 gives 12000 over
                    // 3.
                    if (average != null && average >= 0)
                    {
                        long totalDownload = (locationSummary.getTotalThroughputDown() != null) ? locationSummary.getTotalThroughputDown() : 0;
                        int samples = (locationSummary.getThroughputDownTasks() != null) ? locationSummary.getThroughputDownTasks() : 0;

                        totalDownload += average;
                        samples += 1;

                        locationSummary.setTotalThroughputDown(totalDownload);
                        locationSummary.setThroughputDownTasks(samples);
                    }

                    // The summary is staged at every resolution, even when the average was null or
                    // negative and nothing was added.
                    database.locationSummaryTable.stage(locationSummary);
                }
            }
        }
    }

    /**
     * Called by startJobSession after the log session entity is staged, always with 0 elapsed
     * seconds.
     */
    public abstract void writeSessionStart(Session session, long elapsedSeconds);

    /**
     * Called on each processExpiry call that has an open session with a supported operator, after
     * elapsedSeconds has grown by deltaSeconds and before the samples are flushed.
     */
    public abstract void onSecondsElapsed(long elapsedSeconds, long deltaSeconds);

    /**
     * Called by closeJobSession with the final elapsed seconds, while session is still set and
     * before the session entity is saved.
     */
    public abstract void recordSessionEnd(Session session, long elapsedSeconds);
}
