/*
 * Keeps a passive, day-long measurement session running. It opens a new session store or recovers
 * an existing one, advances a session clock on each periodic tick, and writes activity, operator,
 * location, event, call, traffic and coverage rows into the current store. Ticks enter through
 * logPeriodicKpis, which calls acquirePassiveSession and ensurePassiveSession. Either may throw
 * PassiveDbNotReadyException after opening or replacing a session, and the rest of that tick is
 * then skipped. The fields secsElapsed, screenOffSecs and screenOffStart together give the session
 * time that most methods write. Closing hands the store to a background thread that writes the
 * end-of-session logs; subclasses supply the open, close and custom-KPI hooks.
 */
package app.device.agent;

import android.os.SystemClock;
import android.provider.Settings;

import app.call.model.SessionTrigger;
import app.call.model.SimState;

import ch.dorlevan.meltemex.core.NxConfig;
import ch.dorlevan.meltemex.core.agents.PassiveDbNotReadyException;
import ch.dorlevan.meltemex.core.persistence.coverageentities.Coverage2g;
import ch.dorlevan.meltemex.core.persistence.coverageentities.Coverage3g;
import ch.dorlevan.meltemex.core.persistence.coverageentities.Coverage4g;
import ch.dorlevan.meltemex.core.persistence.coverageentities.LevelIndex;
import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;
import ch.dorlevan.meltemex.core.persistence.entities.DayCallResults;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.logentities.LogActivity;
import ch.dorlevan.meltemex.core.persistence.logentities.LogActivityPlus;
import ch.dorlevan.meltemex.core.persistence.logentities.LogEvents;
import ch.dorlevan.meltemex.core.persistence.logentities.LogLocation;
import ch.dorlevan.meltemex.core.persistence.logentities.LogOperator;
import ch.dorlevan.meltemex.core.persistence.logentities.LogProcessTraffic;
import ch.dorlevan.meltemex.core.persistence.logentities.LogSession;
import ch.dorlevan.meltemex.core.subscribers.ReportSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ServerCommSubscriber;

import app.analytics.CommonUtils;
import app.call.model.AppTraffic;
import app.call.model.CallDirection;
import app.call.model.CallStatus;
import app.call.model.LicenseType;
import app.call.model.LocationProvider;
import app.call.model.DataTechnology;
import app.call.model.RadioTech;
import app.call.model.RetainabilityStatus;
import app.call.model.SessionEvent;
import app.call.model.TriggerReason;
import app.core.AppFlavor;
import app.core.BaseService;
import app.core.Preferences;
import app.core.SdkCore;
import app.client.store.CallDataCleaner;
import app.client.store.ClientService;
import app.client.store.SessionManager;
import app.device.WakeLocks;
import app.events.EventInfo;
import app.events.EventReport;
import app.events.ServiceEvent;
import app.events.ServiceEventType;
import app.events.ServiceStateReporter;
import app.events.SystemEvent;
import app.events.SystemEventType;
import app.eventbus.EventData;
import app.eventbus.EventQueue;
import app.eventbus.SubscriberRunnable;
import app.format.DateFormats;
import app.format.GeoPoint;
import app.traffic.stats.TrafficTracker.LocationFix;
import app.traffic.stats.TrafficTracker.StableData;
import app.meltemex.util.NxUtils;
import app.persistence.cache.CachedRepository;
import app.persistence.Condition;
import app.persistence.Repository;
import app.persistence.Selection;
import app.telephony.monitor.call.CallMonitor;
import app.telephony.monitor.call.CallRecord;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract base on top of TelemetryCollector, from which session, nxState, lastRssi and the last*
 * rows come. Most entry points are synchronized on this instance, and the coverage-trimming thread
 * also locks this instance. So logging, session open and close, and trimming never interleave on
 * the shared counters. Subclasses must implement onSessionOpened, onSessionClosed and
 * logCustomKpis.
 */
public abstract class PassiveSessionManager extends TelemetryCollector {

    /**
     * Session time in seconds, counted from the session start. A new session sets it to 0.
     * Recovery sets it to now minus the session's daily timestamp, and each screen-on tick adds
     * its delta plus any held screen-off seconds.
     */
    public long secsElapsed;
    /**
     * Value of secsElapsed at the end of the last completed screen-on tick. logPeriodicKpis uses
     * it to check that secsElapsed grew by exactly the seconds it booked. Recovery sets it from
     * the stored per-second rows plus 1.
     */
    public long lastSecsElapsed;
    /**
     * Registered with the server communication subscriber in the constructor, so license and
     * profile changes reach this manager.
     */
    public ServerListener listener;
    /**
     * Service captured once at construction. The session tables are reached through its
     * sessionState, and coverage tables through its requestStore.
     */
    public BaseService database = SdkCore.instance.defaultService;
    /**
     * Seconds spent with the screen off or on an unsupported operator that are not yet folded into
     * secsElapsed. A screen-on tick adds them to secsElapsed and resets this field to 0. Until
     * then, writers use secsElapsed + screenOffSecs as the current time.
     */
    public long screenOffSecs = 0;
    /**
     * Set at the start of every periodic tick from currentOnTimestamp. flushTrafficTime,
     * onSystemShutdown and convertElapsed subtract it from elapsedRealtime()/1000, so it is held
     * in seconds of device uptime.
     */
    public long screenOffStart = 0;

    /**
     * Two-slot buffer of pending activity sample times shared by logPassiveActivity and
     * logScreenOff. Slot 0 holds the older sample.
     */
    public int[] activityTimes = new int[2];
    /**
     * Screen state recorded with each slot of activityTimes, at the same index.
     */
    public boolean[] activityScreenOn = new boolean[2];
    /**
     * Number of valid slots in activityTimes, normally 0 to 2. Values at or above the slot count
     * are logged and reset through clearActivityCache.
     */
    public int activityCount = 0;
    public LogActivityPlus lastActivityPlus = null;
    /**
     * Calendar reused by saveProcessTraffic to get the year and day of year. Only that
     * synchronized method touches it.
     */
    public GregorianCalendar calendar = new GregorianCalendar();

    /**
     * Calls of logCoverage left before the next trimming thread starts. It starts at 0, so the
     * first call that passes the guards trims, and then it is reset to 3600.
     */
    public int coverageCleanCountdown = 0;
    /**
     * True after a shutdown or after background monitoring was disabled. While true, logKpis and
     * logPeriodicKpis skip their logging. onBackgroundMonitoringEnabled clears it.
     */
    public Boolean inShutdown = false;
    /**
     * Set by closePassiveSession when the session manager asked for a forced expiry. The next
     * close reads and clears it and adds the Scheduled trigger to the closed session.
     */
    public boolean closeScheduled = false;

    /**
     * Set during recovery when a shutdown event was found or a hard shutdown was written. The next
     * reopen then logs SystemStart and clears it, and a call that finds a session already held
     * also clears it.
     */
    public AtomicBoolean shutdownPending = new AtomicBoolean(false);
    /**
     * When set at reopen, a BackgroundMonitoringEnabled event is logged after SystemStart, and the
     * flag is cleared.
     */
    public AtomicBoolean backgroundEnablePending = new AtomicBoolean(false);
    /**
     * Ticks left before the part-passive log writer starts after a failed or dropped call. For
     * example, logCalls sets it to 2; the same logKpis call lowers it to 1, the next to 0, and the
     * one after clears pendingFlag and starts the writer.
     */
    public AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Set by logCalls on a failed or dropped call, and cleared by closePassiveSession or when
     * pendingCount reaches 0 in logKpis.
     */
    public AtomicBoolean pendingFlag = new AtomicBoolean(false);
    /**
     * Last roaming state seen by a periodic tick, or null before the first one. saveProcessTraffic
     * books app traffic as roaming only when it is non-null and true.
     */
    public Boolean roaming = null;

    /**
     * Makes acquirePassiveSession log the config line only once while no session is held. It is
     * set back to true when a held session is checked.
     */
    public Boolean configLogged = true;

    /**
     * Lower bound for the saved boot clock, compared with elapsedRealtime() in milliseconds.
     * 100000 ms is 100 s of uptime.
     */
    public final Long minRealClock = 100000L;

    // The saved boot clock is invalid if it lies in the future or is implausibly small (reboot happened)
    public final boolean isClockInvalid() {
        boolean invalid;
        Long syncedLastBoot = Preferences.lastSendLogCheckCache;
        // A missing preference reads as 0. Since 0 is below minRealClock, a missing value counts
        // as invalid.
        long clock = Long.valueOf(Preferences.getLong("start_real_clock", 0L, SdkCore.instance.context));

        long bootClock = clock;
        // For example, a saved clock of 5000000 ms with an uptime of 3000000 ms is invalid,
        // because the device has rebooted since the value was saved. A saved 50000 ms is also
        // invalid, because it is below 100000.
        invalid = (bootClock > SystemClock.elapsedRealtime()) || (bootClock < minRealClock);
        return invalid;
    }

    /**
     * Registers the license and profile listener with the server communication subscriber.
     */
    public PassiveSessionManager() {
        listener = new ServerListener();
        // The listener's callbacks are synchronized on the ServerListener object, not on this
        // manager. Only the calls they make into this manager's synchronized methods take this
        // manager's lock.
        nxState.subscribers.serverCommSubscriber.addListener(listener);
    }

    /**
     * Stores the current session time as the session's last flushed second. When no monitor is
     * active and the operator is supported, it also flushes the ticker bucket, the pending event
     * lists and the event caches. It does nothing beyond a log line unless a session exists and a
     * tick has set screenOffStart.
     */
    public void flushTrafficTime() {
        if (this.session != null && screenOffStart > 0) {
            // Seconds since the last periodic tick. For example, an uptime of 5000 s and
            // screenOffStart 4970 give 30; with secsElapsed 600 and screenOffSecs 40, the stored
            // total is 670.
            long lastScreenOffStart = SystemClock.elapsedRealtime() / 1000 - screenOffStart;
            long totalSecsElapsed = secsElapsed + lastScreenOffStart + screenOffSecs;
            SessionManager sessionManager = nxState.repositories.sessionManager;
            Session currentSession = this.session;
            Long secondsLogged = totalSecsElapsed;

            // Locks the session manager's database object, so the read-modify-stage of the stored
            // session does not interleave with other writers on that object. A session missing
            // from the store is skipped.
            synchronized (sessionManager.app.database) {
                Session storedSession = sessionManager.app.database.sessions.findById(currentSession);
                if (storedSession != null) {
                    storedSession.setLastTimeFlushed(secondsLogged);
                    sessionManager.app.database.sessions.stage(storedSession);
                }
            }

            boolean monitorActive = SdkCore.monitorActive;
            boolean monitoringPaused = SdkCore.monitoringPaused;
            // Flushing only happens while SdkCore.monitorActive is false. The monitorActive and
            // monitoringPaused values read above are passed on as the flush flags.
            if (!monitorActive) {
                Client client = nxState.repositories.clientService.getCurrentClient();
                if (client != null) {
                    if (nxState.repositories.whiteLists.isOperatorSupported(client, nxState.ticker.current.stable.signalLevel, nxState.ticker.current.stable.signalStrength)) {
                        nxState.ticker.flushBucket(lastScreenOffStart, screenOffSecs, monitorActive);
                        flushOldLogs(monitorActive, monitoringPaused, totalSecsElapsed);
                        // If the events cache flush throws, the located-events flush is skipped as
                        // well. The exception is only logged.
                        try {
                            ((CachedRepository) database.sessionState.events).flushCache();
                            ((CachedRepository) database.sessionState.locatedEvents).flushCache();
                        } catch (Exception ignored) {
                            String message = "Time alive saved: Flush Daos failed... events passive data lost";
                            nxState.logManager.defaultTarget.log(message);
                        }
                    }
                }
            }
        } else {
            String message = "Ignoring flush time, there is not a passive session.";
            SdkCore.instance.logManager.defaultTarget.log(message);
        }
    }

    /**
     * Collects finished call records up to the current session time, and then writes them and the
     * pending event lists when a client and session exist and the operator is supported. On an
     * unsupported operator it logs OperatorNotSupported once per MCC/MNC pair instead. The
     * part-passive countdown at the end runs only when the method does not return early.
     */
    public synchronized void logKpis(boolean periodicLog, boolean backgroundSleep) {
        // A periodic call uses secsElapsed alone; otherwise the held screen-off seconds are added.
        // With secsElapsed 600 and screenOffSecs 40, this gives 600 or 640, and collectCalls
        // receives 600000 or 640000 ms.
        long currentTimestamp = periodicLog ? secsElapsed : secsElapsed + screenOffSecs;
        // Calls are collected before the shutdown, client and session checks. A call that returns
        // early still runs this collection.
        List<CallRecord> newCallRecords = nxState.defaultService.modules.eventQueue.collectCalls(nxState.ticker.current, 1000L * currentTimestamp, periodicLog);

        if (!inShutdown) {
            Client client = nxState.repositories.clientService.getCurrentClient();
            if (client == null) return;
            if (session == null) return;

            Objects.requireNonNull(nxState.repositories.clientService);
            // When the configured user-id method is in the allowed set and the SIM is absent, only
            // the pending logs are flushed. This return also skips the pendingFlag countdown
            // below.
            if (ClientService.allowedMethodIds.contains(NxConfig.GetUserIdMethod())
                    && nxState.ticker.current.stable.session == SimState.Absent) {
                flushOldLogs(periodicLog, backgroundSleep, currentTimestamp);
                return;
            }

            if (nxState.repositories.whiteLists.isOperatorSupported(client, nxState.ticker.current.stable.signalLevel, nxState.ticker.current.stable.signalStrength)) {
                // The list overload below counts and stores the records; the second call is an
                // inherited overload that writes them into the session's calls table.
                logCalls(newCallRecords);

                logCalls(database.sessionState.calls, newCallRecords, session);

                flushOldLogs(periodicLog, backgroundSleep, currentTimestamp);

                lastRssi = null; // Allow forcing new 'operator not supported'
            } else {
                // signalLevel and signalStrength are the same pair passed to isOperatorSupported,
                // and here they are read as MCC and MNC. If either is null, the method returns and
                // skips the countdown.
                Integer mcc = nxState.ticker.current.stable.signalLevel;
                Integer mnc = nxState.ticker.current.stable.signalStrength;
                if (mcc == null || mnc == null) return;

                Integer baseNx = lastRssi;
                // OperatorNotSupported is logged only when the MCC/MNC pair differs from the one
                // last reported, encoded as mcc * 1000 + mnc (MCC 123 and MNC 45 give 123045). A
                // supported tick resets lastRssi to null, so the event can be logged again.
                if (baseNx == null || baseNx != (mcc * 1000 + mnc)) {
                    ServiceEvent event = new ServiceEvent(SystemClock.elapsedRealtime(), ServiceEventType.OperatorNotSupported, true);
                    ServiceStateReporter ev = new ServiceStateReporter(event, periodicLog);
                    LinkedList<ServiceStateReporter> newEvents = new LinkedList<>();
                    newEvents.add(ev);
                    // The cast binds before the multiplication, so seconds are converted to int
                    // and then multiplied in int. 640 s gives 640000 ms, and the product stays in
                    // range only up to 2147483 s.
                    logSystemEvents(newEvents, database.sessionState.events, (int) currentTimestamp * 1000);

                    lastRssi = mcc * 1000 + mnc;

                    // Traffic is saved and pending logs are flushed right after the event, so the
                    // rows up to the operator change are written out together.
                    saveTraffic(null);
                    database.flushPendingLogs();
                }
            }
        }

        // Counts down ticks after a failed or dropped call. When the count is already 0 at this
        // point, the flag is cleared and the part-passive log writer starts on the default
        // service's state holder.
        if (pendingFlag.get()) {
            if (pendingCount.get() == 0) {
                pendingFlag.set(false);
                BaseService jobScheduler = nxState.defaultService;
                jobScheduler.gpsSink.startPartPassiveLogWritingAgent(jobScheduler.stateHolder, true);
            } else {
                pendingCount.set(pendingCount.get() - 1);
            }
        }
    }

    /**
     * Main tick. On a supported operator with the screen on, it folds held screen-off time into
     * secsElapsed, checks that the clock moved consistently, and runs custom KPIs and coverage.
     * Otherwise it only adds the gap to screenOffSecs and writes off-state rows or a location. It
     * then tracks roaming and stores the last flushed second. PassiveDbNotReadyException from
     * opening or replacing the session propagates to the caller.
     */
    public synchronized void logPeriodicKpis(long secondsBetweenKpis, boolean screenOn, boolean screenRecentlyOff, long currentOnTimestamp) throws PassiveDbNotReadyException {
        // Recorded first and on every call, even during shutdown, so the time since this tick can
        // later be computed from uptime seconds.
        screenOffStart = currentOnTimestamp;
        if (!inShutdown) {
            Client client = nxState.repositories.clientService.getCurrentClient();
            if (client == null) return;

            // Returns false when there is no client or passive sessions are not allowed, and then
            // no rows are written. It throws after opening or recovering a session, which skips
            // the rest of this method, including the roaming check and the flushed-time save.
            if (acquirePassiveSession()) {
                if (screenOn) {
                    if (nxState.repositories.whiteLists.isOperatorSupported(client, nxState.ticker.current.stable.signalLevel, nxState.ticker.current.stable.signalStrength)) {
                        long secsDelta = secondsBetweenKpis;
                        long updateOffset = 1;

                        // After the screen was off, the gap is booked as screen-off time and only
                        // 1 s counts as screen-on. With nothing held, a 30 s gap gives
                        // screenOffSecs 29 and secsDelta 1. With 10 s already held it gives 10 +
                        // 29 = 39 and secsDelta 1.
                        if (screenRecentlyOff && secondsBetweenKpis > 1) {
                            if (screenOffSecs == 0) {
                                screenOffSecs = secsDelta - updateOffset;
                            } else {
                                screenOffSecs += (secsDelta - updateOffset);
                            }
                            secsDelta = updateOffset;
                        }

                        long secsScreenOff = screenOffSecs;
                        // Seconds this tick is expected to add to secsElapsed, used by the
                        // consistency check below.
                        long totalAwakeSeconds = secsDelta + secsScreenOff;

                        // Both the screen-on delta and all held screen-off seconds move into
                        // secsElapsed here. screenOffSecs is zeroed only after the custom KPIs and
                        // coverage have run.
                        secsElapsed += secsDelta + secsScreenOff;

                        if (secsDelta > 60 || secsScreenOff > 0) {
                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("Passive secsDelta: %d; secsScreenOff: %d", secsDelta, secsScreenOff));
                        }

                        // Because lastSecsElapsed is set to secsElapsed at the end of each
                        // screen-on tick, the difference should equal the booked seconds. It
                        // differs after recovery or a clock reset. For example, with secsElapsed
                        // 1000, lastSecsElapsed 901 and a 1 s tick, the difference is 101 - 1 =
                        // 100 against an expected 1, so screenOffSecs becomes 100. secsElapsed
                        // itself is left unchanged; only the reported split is corrected.
                        boolean inconsistentDelta = secsElapsed - lastSecsElapsed != totalAwakeSeconds;
                        if (inconsistentDelta) {
                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("logKpis: wrong values: secsDelta=%d, secsScreenOff=%d (mSecsElapsed=%d, mLastSecsElapsed=%d)", secsDelta, screenOffSecs, secsElapsed, lastSecsElapsed));
                            secsScreenOff = screenOffSecs = secsElapsed - lastSecsElapsed;
                            // secsDelta is 0 only when secondsBetweenKpis was 0. It is raised to 1
                            // so the custom KPIs see at least one on-screen second.
                            if (secsDelta == 0) secsDelta = updateOffset;
                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("logKpis: corrected values: secsDelta=%d, secsScreenOff=%d", secsDelta, screenOffSecs));
                        }

                        // May close the current session and open a new one, and then throws. In
                        // that case the custom KPIs, the coverage and the lastSecsElapsed update
                        // are all skipped for this tick.
                        ensurePassiveSession(secsElapsed);

                        nxState.profiler.beginEvent("logCustomKpis");
                        // Failures in custom KPIs and in coverage are only logged, so one of them
                        // cannot stop the other or the clock bookkeeping that follows.
                        try {
                            logCustomKpis(secsElapsed, secsDelta, screenOffSecs, screenOn);
                        } catch (Exception e) {
                            nxState.logManager.defaultTarget.logError(e);
                        }
                        nxState.profiler.endEvent("logCustomKpis");

                        nxState.profiler.beginEvent("logCoverageMap");
                        try{ logCoverage(); } catch(Exception e) { nxState.logManager.defaultTarget.logError(e); }
                        nxState.profiler.endEvent("logCoverageMap");

                        // Recorded only after a completed screen-on tick, which is what the
                        // consistency check on the next tick compares against.
                        lastSecsElapsed = secsElapsed;
                        screenOffSecs = 0;
                    } else {
                        // The compound assignment grows screenOffSecs by the gap, and the new
                        // total is used. For example, with secsElapsed 600, screenOffSecs 20 and a
                        // 10 s gap, screenOffSecs becomes 30 and currentSeconds 630.
                        long lastScreenOffAndSecs = screenOffSecs += secondsBetweenKpis;
                        long currentSeconds = secsElapsed + lastScreenOffAndSecs;

                        ensurePassiveSession(currentSeconds);

                        // On an unsupported operator with the screen on, an all-false activity row
                        // and an operator-off row are written at the current time, unless the last
                        // rows already match.
                        logActivityAt(currentSeconds);
                        logOperatorOff(currentSeconds);
                    }
                } else {
                    long lastScreenOffAndSecs = screenOffSecs += secondsBetweenKpis;
                    long currentSeconds = secsElapsed + lastScreenOffAndSecs;

                    ensurePassiveSession(currentSeconds);

                    if (nxState.repositories.whiteLists.isOperatorSupported(client, nxState.ticker.current.stable.signalLevel, nxState.ticker.current.stable.signalStrength)) {
                        // With the screen off, only a location row is written, and only while the
                        // operator is supported.
                        logLocation(database.sessionState.locations, currentSeconds);
                    }
                }
            }

            boolean newRoaming = nxState.environment.connectivityMonitor.isRoaming();
            // The first tick only records the state. A later change saves traffic before roaming
            // is updated on the line below, so traffic gathered so far is booked under the old
            // roaming state.
            if (roaming != null && roaming != newRoaming) {
                nxState.logManager.defaultTarget.log(CommonUtils.formatUs("SWITCH Roaming state: %s -> %s", String.valueOf(roaming), String.valueOf(newRoaming)));

                saveTraffic(null);
            }

            roaming = newRoaming;
        }

        // Runs on every tick that holds a session, even during shutdown, so the stored last
        // flushed second includes screen-off time not yet folded in.
        if (session != null) {
            long totalScreenOffSessionTime = secsElapsed + screenOffSecs;
            nxState.repositories.sessionManager.saveLastTimeFlushed(session, totalScreenOffSessionTime);
        }
    }

    /**
     * Discards the ticker's pending upload and download flags, whose values are not used, and
     * empties the two-slot activity buffer.
     */
    public final void clearActivityCache() {
        nxState.ticker.takeUploadFlags();
        nxState.ticker.takeDownloadFlags();

        activityCount = 0;
    }

    // Searches backwards in 10 minute windows for the latest stored entry
    public final synchronized LogActivity recoverLastActivity(long sec) {
        // The search moves back through windows (prevChecked, checkedSec] of 600 s. For sec 1000,
        // it tries (400, 1000], then (-200, 400], and stops once prevChecked would drop below
        // -600. Every non-negative second is therefore covered.
        LogActivity activity = null;
        int maxFilterSec = 10 * 60;
        long checkedSec = sec;
        long prevChecked = checkedSec - maxFilterSec;
        boolean found = false;
        while (!found && prevChecked >= -maxFilterSec) {
            Selection filter = new Selection();

            Condition<LogActivity> c = database.sessionState.activities.query();
            Condition<LogActivity> sessionCondition = c.equalTo(LogActivity.SESSION_ID, session.getSessionId());
            Condition<LogActivity> startCondition = c.greaterThan(LogActivity.SECS_ELAPSED, prevChecked);
            Condition<LogActivity> endCondition = c.lessOrEqual(LogActivity.SECS_ELAPSED, checkedSec);

            filter.andClauses.add(sessionCondition);
            filter.andClauses.add(startCondition);
            filter.andClauses.add(endCondition);
            List<LogActivity> rs = database.sessionState.activities.select(filter);
            int rsCount = rs.size();
            if (rsCount > 0) {
                // The last row of the selection is taken as the latest one. A copy is kept because
                // remove is called on every selected row below, including this one.
                activity = database.sessionState.activities.copy(rs.get(rsCount - 1));
                nxState.logManager.defaultTarget.log(CommonUtils.formatUs("Recovered last activity: Down=%s, Up=%s, User=%s",
                        activity.getActivityIpDown().toString(),
                        activity.getActivityIpUp().toString(),
                        activity.getUserActivity().toString()));
                found = true;
            } else {
                checkedSec = prevChecked;
                prevChecked -= maxFilterSec;
            }

            for (LogActivity r : rs) {
                database.sessionState.activities.remove(r);
            }
        }

        // When no row is found, an all-false activity row is written at second 0 through
        // logActivityAt, and null is returned.
        if (activity == null) logActivityAt(0);

        return activity;
    }

    /**
     * Same backward 600 s window search as recoverLastActivity, but over the LogActivityPlus
     * table. The copy is logged with its IP and user flags.
     */
    public final synchronized LogActivityPlus recoverLastActivityPlus(long sec) {
        LogActivityPlus activity = null;
        long maxFilterSec = 10 * 60;
        Long checkedSec = sec;
        Long prevChecked = checkedSec - maxFilterSec;
        boolean found = false;
        while (!found && prevChecked >= -maxFilterSec) {
            Selection filter = new Selection();
            Condition<LogActivityPlus> c = database.sessionState.activityPlus.query();
            Condition<LogActivityPlus> sessionCondition = c.equalTo(LogActivityPlus.SESSION_ID, session.getSessionId());
            Condition<LogActivityPlus> startCondition = c.greaterThan(LogActivityPlus.SECS_ELAPSED, prevChecked);
            Condition<LogActivityPlus> endCondition = c.lessOrEqual(LogActivityPlus.SECS_ELAPSED, checkedSec);

            filter.andClauses.add(sessionCondition);
            filter.andClauses.add(startCondition);
            filter.andClauses.add(endCondition);
            List<LogActivityPlus> rs = database.sessionState.activityPlus.select(filter);
            int rsCount = rs.size();
            if (rsCount > 0) {
                activity = database.sessionState.activityPlus.copy(rs.get(rsCount - 1));
                nxState.logManager.defaultTarget.log(CommonUtils.formatUs("Recovered last activityPlus: Down=%s, Up=%s, User=%s",
                        activity.getActivityIpDown().toString(),
                        activity.getActivityIpUp().toString(),
                        activity.getUserActivity().toString()));
                found = true;
            } else {
                checkedSec = prevChecked;
                prevChecked -= maxFilterSec;
            }

            for (LogActivityPlus r : rs) {
                database.sessionState.activityPlus.remove(r);
            }
        }

        // logActivityAt picks its table by app flavor, so the fallback row goes to whichever
        // activity table that flavor uses.
        if (activity == null) logActivityAt(0);

        return activity;

    }

    /**
     * Rebuilds a LocationFix from the latest stored location using the same backward window
     * search. The stored direction maps to bearing and the vertical accuracy maps to
     * speedAccuracy. No fallback row is written, and null is returned when nothing is found.
     */
    public final synchronized LocationFix recoverLastLocation(long sec) {
        LocationFix fix = null;

        long maxFilterSec = 10 * 60;
        Long checkedSec = sec;
        Long prevChecked = checkedSec - maxFilterSec;
        boolean found = false;
        while (!found && prevChecked >= -maxFilterSec) {
            Selection filter = new Selection();

            Condition<LogLocation> c = database.sessionState.locations.query();
            Condition<LogLocation> sessionCondition = c.equalTo(LogLocation.SESSION_ID, session.getSessionId());
            Condition<LogLocation> startCondition = c.greaterThan(LogLocation.SECS_ELAPSED, prevChecked);
            Condition<LogLocation> endCondition = c.lessOrEqual(LogLocation.SECS_ELAPSED, checkedSec);

            filter.andClauses.add(sessionCondition);
            filter.andClauses.add(startCondition);
            filter.andClauses.add(endCondition);
            List<LogLocation> rs = database.sessionState.locations.select(filter);
            int rsCount = rs.size();
            if (rsCount > 0) {
                LogLocation location = rs.get(rsCount - 1);
                fix = new LocationFix();
                fix.latitude = location.getLatitude();
                fix.longitude = location.getLongitude();
                fix.altitude = location.getAltitude();
                fix.speed = location.getSpeed();
                fix.bearing = location.getDirection();
                fix.accuracy = location.getHorizontalAccuracy();
                fix.speedAccuracy = location.getVerticalAccuracy();
                nxState.logManager.defaultTarget.log(CommonUtils.formatUs("Recovered location(%f, %f)", fix.latitude, fix.longitude));
                found = true;
            } else {
                checkedSec = prevChecked;
                prevChecked -= maxFilterSec;
            }

            for (LogLocation l : rs) {
                database.sessionState.locations.remove(l);
            }
        }

        return fix;
    }

    /**
     * Rebuilds the last operator from the latest stored LogOperator row. MCC and MNC go into
     * signalLevel and signalStrength, the same fields logKpis reads as MCC and MNC. The downlink
     * and uplink data technologies go into accuracyClass and trafficClass. When nothing is found,
     * an operator-off row is written at second 0.
     */
    public final synchronized StableData recoverLastOperator(long sec) {
        StableData operator = null;
        long maxFilterSec = 10 * 60;
        boolean found = false;
        Long checkedSec = sec;
        Long prevChecked = checkedSec - maxFilterSec;
        while (!found && prevChecked >= -maxFilterSec) {
            Selection filter = new Selection();

            Condition<LogOperator> c = database.sessionState.operators.query();
            Condition<LogOperator> sessionCondition = c.equalTo(LogOperator.SESSION_ID, session.getSessionId());
            Condition<LogOperator> startCondition = c.greaterThan(LogOperator.SECS_ELAPSED, prevChecked);
            Condition<LogOperator> endCondition = c.lessOrEqual(LogOperator.SECS_ELAPSED, checkedSec);

            filter.andClauses.add(sessionCondition);
            filter.andClauses.add(startCondition);
            filter.andClauses.add(endCondition);
            List<LogOperator> rs = database.sessionState.operators.select(filter);
            int rsCount = rs.size();
            if (rsCount > 0) {
                LogOperator op = rs.get(rsCount - 1);
                operator = new StableData();
                operator.networkName = op.getName();
                operator.signalLevel = op.getMcc();
                operator.signalStrength = op.getMnc();
                operator.radioType = op.getRat();
                operator.accuracyClass = op.getDataTechnologyDownlink();
                operator.trafficClass = op.getDataTechnologyUplink();
                operator.signalQuality = op.getLac();
                operator.technologyId = op.getCellId();
                nxState.logManager.defaultTarget.log("Recovered last operator");
                found = true;
            } else {
                checkedSec = prevChecked;
                prevChecked -= maxFilterSec;
            }

            for (LogOperator r : rs) {
                database.sessionState.operators.remove(r);
            }
        }

        if (operator == null) logOperatorOff(0);

        return operator;
    }

    /**
     * Restores lastRssi from the latest event before sec, so a reopened session does not
     * repeat OperatorNotSupported for the same operator. Events are keyed in milliseconds, so the
     * windows are 600000 ms.
     */
    public final synchronized void recoverOperatorCode(long sec) {
        Long checkedMillis = sec * 1000L;
        // Cleared first, so that no match, another event type or a parse failure all leave it
        // null.
        lastRssi = null;
        Long maxFilterMillis = 10 * 60 * 1000L;
        Long prevChecked = checkedMillis - maxFilterMillis;
        boolean found = false;
        while (!found && prevChecked >= -maxFilterMillis) {
            Selection filter = new Selection();

            Condition<LogEvents> c = database.sessionState.events.query();
            Condition<LogEvents> sessionCondition = c.equalTo(LogEvents.SESSION_ID, session.getSessionId());
            Condition<LogEvents> startCondition = c.greaterThan(LogEvents.MILISECS_ELAPSED, prevChecked);
            Condition<LogEvents> endCondition = c.lessOrEqual(LogEvents.MILISECS_ELAPSED, checkedMillis);

            filter.andClauses.add(sessionCondition);
            filter.andClauses.add(startCondition);
            filter.andClauses.add(endCondition);
            List<LogEvents> rs = database.sessionState.events.select(filter);
            int rsCount = rs.size();
            // Only the latest event of the first non-empty window counts. If it is any other
            // event, the search stops with lastRssi null.
            if (rsCount > 0) {
                LogEvents event = rs.get(rsCount - 1);
                if (event.getName().equals(ServiceEventType.OperatorNotSupported.toString())) {
                    String params = event.getParams();
                    // Params hold "MCC=<n>;" and "MNC=<n>", the latter with an optional trailing
                    // ';'. Without that ';' indexOf returns -1 and the rest of the string is
                    // parsed. For MCC=123;MNC=45 the code is 123045. A non-numeric value is logged
                    // and leaves lastRssi null.
                    int start = params.indexOf("MCC=") + 4;
                    int end = params.indexOf(";", start);
                    try {
                        int mcc = Integer.parseInt(params.substring(start, end));
                        start = params.indexOf("MNC=") + 4;
                        end = params.indexOf(";", start);
                        int mnc = end > 0 ? Integer.parseInt(params.substring(start, end)) : Integer.parseInt(params.substring(start));
                        lastRssi = mcc * 1000 + mnc;
                    } catch (NumberFormatException e) {
                        nxState.logManager.defaultTarget.logError(e);
                    }
                }

                found = true;
            } else {
                checkedMillis = prevChecked;
                prevChecked -= maxFilterMillis;
            }

            for (LogEvents r : rs) {
                database.sessionState.events.remove(r);
            }
        }

    }

    /**
     * Uses the same backward 600000 ms window search over events. It returns true only when the
     * latest event of the first non-empty window is SystemShutdown or SystemShutdownHard. Any
     * other latest event ends the search with false. On a match, the method returns before remove
     * is called on that window's rows.
     */
    public final synchronized boolean hasShutdownEvent(long sec) {
        long maxFilterMillis = 10 * 60 * 1000L;
        Long checkedMillis = sec * 1000L;
        Long prevChecked = checkedMillis - maxFilterMillis;
        boolean found = false;
        while (!found && prevChecked >= -maxFilterMillis) {
            Selection filter = new Selection();

            Condition<LogEvents> c = database.sessionState.events.query();
            Condition<LogEvents> sessionCondition = c.equalTo(LogEvents.SESSION_ID, session.getSessionId());
            Condition<LogEvents> startCondition = c.greaterThan(LogEvents.MILISECS_ELAPSED, prevChecked);
            Condition<LogEvents> endCondition = c.lessOrEqual(LogEvents.MILISECS_ELAPSED, checkedMillis);

            filter.andClauses.add(sessionCondition);
            filter.andClauses.add(startCondition);
            filter.andClauses.add(endCondition);
            List<LogEvents> rs = database.sessionState.events.select(filter);
            if (rs != null) {
                int rsCount = rs.size();
                if (rsCount > 0) {
                    LogEvents event = rs.get(rsCount - 1);
                    if (event.getName().equals(ServiceEventType.SystemShutdown.toString())
                            || event.getName().equals(ServiceEventType.SystemShutdownHard.toString())) {
                        nxState.logManager.defaultTarget.log(CommonUtils.formatUs("Recovered last shutdown event: '%s: %s'", event.getName(), event.getParams()));
                        return true;
                    }

                    found = true;
                } else {
                    checkedMillis = prevChecked;
                    prevChecked -= maxFilterMillis;
                }

                for (LogEvents r : rs) {
                    database.sessionState.events.remove(r);
                }
            }
        }

        return false;
    }

    /**
     * Deletes old traffic and call data only when previousDay is set. saveProcessTraffic passes
     * the calendar day of year and the year after moving the calendar back one day.
     */
    public final synchronized void updateDayCounters(boolean previousDay, int daysSince2000, int year) {
        if (previousDay) {
            nxState.repositories.trafficRepository.deleteOldTraffic(daysSince2000, year);
            nxState.repositories.callDataCleaner.deleteOldCallData(daysSince2000, year);
        }
    }

    /**
     * packageName is not used. Every call saves process traffic with bypassPassiveLock false.
     */
    public synchronized void saveTraffic(String packageName) {
        saveProcessTraffic(false);
    }

    /**
     * Writes the traffic that trafficSource.getAppTraffic() returns. On a supported operator with
     * passive sessions and the EULA accepted, it writes per-app LogProcessTraffic rows keyed by
     * second, session and uid, plus one shared uid -1 row. Every app is also added to the day
     * totals. It then flushes the traffic caches and commits the traffic source. With
     * bypassPassiveLock set, the traffic is booked one day earlier and older day data is deleted
     * first.
     */
    public synchronized void saveProcessTraffic(boolean bypassPassiveLock) {
        Client client = nxState.repositories.clientService.getCurrentClient();
        if (client == null) return;

        boolean inNetwork = nxState.repositories.whiteLists.isOperatorSupported(
                client, nxState.ticker.current.stable.signalLevel, nxState.ticker.current.stable.signalStrength);

        Config config = nxState.repositories.configService.getOrCreateConfig(client.getInstallId());
        boolean passiveSessionAllowed = config.getPassiveSessionsAllowed();

        int sessionSeconds = 0;
        // Passive sessions allowed but none held means nothing can be keyed, so nothing is saved.
        // When passive sessions are not allowed, only the day totals are written below.
        if (passiveSessionAllowed && session == null) return;

        nxState.profiler.beginEvent("saveProcessTraffic");

        boolean eulaAccepted = Preferences.isEulaAccepted();

        // The rows take the second after the last logged one, so they follow the session's
        // existing per-second data. For example, a last second of 899 gives 900; with nothing
        // found, the second stays 0.
        if (passiveSessionAllowed && Preferences.isEulaAccepted()) {
            nxState.database.sessions.update(session, session);
            Integer lastSeen = nxState.repositories.sessionManager.getLastSecsElapsed(session);

            if (lastSeen != null) {
                sessionSeconds = lastSeen + 1;
            }
        }

        calendar.setTimeInMillis(System.currentTimeMillis());
        // Set by closePassiveSession during a day-end close. For example, a close during day 32
        // books traffic to day 31.
        if (bypassPassiveLock) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_YEAR);

        updateDayCounters(bypassPassiveLock, day, year);

        // The generation comes from accuracyClass, the field recovered from the stored downlink
        // data technology, and is handed to the traffic source.
        DataTechnology.TechnologyGeneration generation = DataTechnology.TechnologyGeneration.fromDataTechnology(nxState.ticker.current.stable.accuracyClass);
        nxState.defaultService.modules.trafficSource.setGeneration(generation);

        LogProcessTraffic buffer = null;
        // The shared row with uid -1 collects traffic of negative uids that are not tethering. Its
        // counters start at 0 so the sums below add from zero.
        if (passiveSessionAllowed && eulaAccepted) {
            buffer = database.sessionState.processTraffic.newEntity();
            buffer.setSecsElapsed(sessionSeconds);
            buffer.setSessionId(session.getSessionId());
            buffer.setUid(-1);
            buffer.setKey(sessionSeconds, session.getSessionId(), -1);
            buffer.setWifiUp(0L);
            buffer.setWifiDown(0L);

            buffer.set3gUp(0L);
            buffer.set3gDown(0L);

            buffer.set2gUp(0L);
            buffer.set2gDown(0L);

            buffer.set4gUp(0L);
            buffer.set4gDown(0L);

            buffer.setUnknownUp(0L);
            buffer.setUnknownDown(0L);

            buffer.setBytesDownBackgroundWifi(0L);
            buffer.setBytesUpBackgroundWifi(0L);
            buffer.setBytesDownForegroundWifi(0L);
            buffer.setBytesUpForegroundWifi(0L);
            buffer.setSecsForegroundWifi(0);

            buffer.setBytesDownBackgroundCellular(0L);
            buffer.setBytesUpBackgroundCellular(0L);
            buffer.setBytesDownForegroundCellular(0L);
            buffer.setBytesUpForegroundCellular(0L);
            buffer.setSecsForegroundCellular(0);

            buffer.setDiskSpace(0L);

            buffer.setRamUsageSampleCount(0L);
            buffer.setRamUsageSampleSum(0L);
            buffer.setCpuUsageSampleCount(0L);
            buffer.setCpuUsageSampleSum(0d);
            buffer.setCpuUsagePeak(0d);
            buffer.setCpuUsageMillis(0L);
        }

        for (AppTraffic appTraffic : nxState.defaultService.modules.trafficSource.getAppTraffic()) {

            // Per-app session rows need a supported operator. Day totals at the end of the loop
            // are written for every app whatever the operator.
            if (inNetwork && passiveSessionAllowed && eulaAccepted) {
                LogProcessTraffic process = database.sessionState.processTraffic.newEntity();
                process.setSecsElapsed(sessionSeconds);
                process.setSessionId(session.getSessionId());
                process.setUid(appTraffic.uid);
                process.setKey(sessionSeconds, session.getSessionId(), appTraffic.uid);
                // Looks up an existing row with the same second, session and uid. A hit means this
                // second was already written, so the new counts are added to it instead of
                // creating a duplicate.
                LogProcessTraffic processTraffic = database.sessionState.processTraffic.findById(process);

                if (processTraffic == null) {
                    // Traffic of negative uids that are not app uids is summed up in the shared buffer
                    if (appTraffic.uid >= 0 || nxState.components.packageHelper.isTetheringUid(appTraffic.uid)) {
                        process.setPackageName(appTraffic.packageName);
                        process.setWifiUp(appTraffic.bytesUpWifi);
                        process.setWifiDown(appTraffic.bytesDownWifi);
                        process.set3gUp(appTraffic.bytesUp3g);
                        process.set3gDown(appTraffic.bytesDown3g);
                        process.set2gUp(appTraffic.bytesUp2g);
                        process.set2gDown(appTraffic.bytesDown2g);
                        process.set4gUp(appTraffic.bytesUp4g);
                        process.set4gDown(appTraffic.bytesDown4g);
                        process.setUnknownUp(appTraffic.bytesUpUnknown);
                        process.setUnknownDown(appTraffic.bytesDownUnknown);

                        process.setSecsForegroundWifi(appTraffic.secondsForegroundWifi);
                        process.setBytesDownBackgroundWifi(appTraffic.bytesDownBackgroundWifi);
                        process.setBytesUpBackgroundWifi(appTraffic.bytesUpBackgroundWifi);
                        process.setBytesDownForegroundWifi(appTraffic.bytesDownForegroundWifi);
                        process.setBytesUpForegroundWifi(appTraffic.bytesUpForegroundWifi);
                        process.setSecsForegroundCellular(appTraffic.secondsForegroundCellular);
                        process.setBytesDownBackgroundCellular(appTraffic.bytesDownBackgroundCellular);
                        process.setBytesUpBackgroundCellular(appTraffic.bytesUpBackgroundCellular);
                        process.setBytesDownForegroundCellular(appTraffic.bytesDownForegroundCellular);
                        process.setBytesUpForegroundCellular(appTraffic.bytesUpForegroundCellular);

                        process.setRamUsageSampleCount(appTraffic.ramSampleCount);
                        process.setRamUsageSampleSum(appTraffic.ramSampleSum);
                        process.setCpuUsageSampleCount(appTraffic.cpuSampleCount);
                        process.setCpuUsageSampleSum(appTraffic.cpuSampleSum);
                        process.setCpuUsagePeak(appTraffic.cpuPeak);
                        process.setDiskSpace(appTraffic.diskSpace);
                        process.setCpuUsageMillis(appTraffic.cpuUsageMillis);

                        database.sessionState.processTraffic.stage(process);
                    } else {
                        // The shared row keeps the package name of the last app added to it.
                        buffer.setPackageName(appTraffic.packageName);
                        buffer.setWifiUp(buffer.getWifiUp() + appTraffic.bytesUpWifi);
                        buffer.setWifiDown(buffer.getWifiDown() + appTraffic.bytesDownWifi);
                        buffer.set3gUp(buffer.get3gUp() + appTraffic.bytesUp3g);
                        buffer.set3gDown(buffer.get3gDown() + appTraffic.bytesDown3g);
                        buffer.set2gUp(buffer.get2gUp() + appTraffic.bytesUp2g);
                        buffer.set2gDown(buffer.get2gDown() + appTraffic.bytesDown2g);
                        buffer.set4gUp(buffer.get4gUp() + appTraffic.bytesUp4g);
                        buffer.set4gDown(buffer.get4gDown() + appTraffic.bytesDown4g);
                        buffer.setUnknownUp(buffer.getUnknownUp() + appTraffic.bytesUpUnknown);
                        buffer.setUnknownDown(buffer.getUnknownDown() + appTraffic.bytesDownUnknown);
                        buffer.setSecsForegroundWifi(buffer.getSecsForegroundWifi() + appTraffic.secondsForegroundWifi);
                        buffer.setBytesDownBackgroundWifi(buffer.getBytesDownBackgroundWifi() + appTraffic.bytesDownBackgroundWifi);
                        buffer.setBytesUpBackgroundWifi(buffer.getBytesUpBackgroundWifi() + appTraffic.bytesUpBackgroundWifi);
                        buffer.setBytesDownForegroundWifi(buffer.getBytesDownForegroundWifi() + appTraffic.bytesDownForegroundWifi);
                        buffer.setBytesUpForegroundWifi(buffer.getBytesUpForegroundWifi() + appTraffic.bytesUpForegroundWifi);
                        buffer.setSecsForegroundCellular(buffer.getSecsForegroundCellular() + appTraffic.secondsForegroundCellular);
                        buffer.setBytesDownBackgroundCellular(buffer.getBytesDownBackgroundCellular() + appTraffic.bytesDownBackgroundCellular);
                        buffer.setBytesUpBackgroundCellular(buffer.getBytesUpBackgroundCellular() + appTraffic.bytesUpBackgroundCellular);
                        buffer.setBytesDownForegroundCellular(buffer.getBytesDownForegroundCellular() + appTraffic.bytesDownForegroundCellular);
                        buffer.setBytesUpForegroundCellular(buffer.getBytesUpForegroundCellular() + appTraffic.bytesUpForegroundCellular);

                        buffer.setRamUsageSampleCount(buffer.getRamUsageSampleCount() + appTraffic.ramSampleCount);
                        buffer.setRamUsageSampleSum(buffer.getRamUsageSampleSum() + appTraffic.ramSampleSum);
                        buffer.setCpuUsageSampleCount(buffer.getCpuUsageSampleCount() + appTraffic.cpuSampleCount);
                        buffer.setCpuUsageSampleSum(buffer.getCpuUsageSampleSum() + appTraffic.cpuSampleSum);
                        // CPU peak is kept as a maximum, while all other counters are summed.
                        buffer.setCpuUsagePeak(Math.max(appTraffic.cpuPeak, buffer.getCpuUsagePeak()));
                        buffer.setDiskSpace(buffer.getDiskSpace() + appTraffic.diskSpace);
                        buffer.setCpuUsageMillis(buffer.getCpuUsageMillis() + appTraffic.cpuUsageMillis);
                    }
                } else {

                    // Null stored counters count as 0 when adding. Disk space further down
                    // replaces the stored value instead of adding to it.
                    processTraffic.setWifiUp((processTraffic.getWifiUp() != null ? processTraffic.getWifiUp() : 0) + appTraffic.bytesUpWifi);
                    processTraffic.setWifiDown((processTraffic.getWifiDown() != null ? processTraffic.getWifiDown() : 0) + appTraffic.bytesDownWifi);

                    processTraffic.set4gUp((processTraffic.get4gUp() != null ? processTraffic.get4gUp() : 0) + appTraffic.bytesUp4g);
                    processTraffic.set4gDown((processTraffic.get4gDown() != null ? processTraffic.get4gDown() : 0) + appTraffic.bytesDown4g);

                    processTraffic.set3gUp((processTraffic.get3gUp() != null ? processTraffic.get3gUp() : 0) + appTraffic.bytesUp3g);
                    processTraffic.set3gDown((processTraffic.get3gDown() != null ? processTraffic.get3gDown() : 0) + appTraffic.bytesDown3g);

                    processTraffic.set2gUp((processTraffic.get2gUp() != null ? processTraffic.get2gUp() : 0) + appTraffic.bytesUp2g);
                    processTraffic.set2gDown((processTraffic.get2gDown() != null ? processTraffic.get2gDown() : 0) + appTraffic.bytesDown2g);

                    processTraffic.setUnknownUp((processTraffic.getUnknownUp() != null ? processTraffic.getUnknownUp() : 0) + appTraffic.bytesUpUnknown);
                    processTraffic.setUnknownDown((processTraffic.getUnknownDown() != null ? processTraffic.getUnknownDown() : 0) + appTraffic.bytesDownUnknown);

                    processTraffic.setSecsForegroundWifi((processTraffic.getSecsForegroundWifi() != null ? processTraffic.getSecsForegroundWifi() : 0) + appTraffic.secondsForegroundWifi);
                    processTraffic.setBytesDownBackgroundWifi((processTraffic.getBytesDownBackgroundWifi() != null ? processTraffic.getBytesDownBackgroundWifi() : 0) + appTraffic.bytesDownBackgroundWifi);
                    processTraffic.setBytesUpBackgroundWifi((processTraffic.getBytesUpBackgroundWifi() != null ? processTraffic.getBytesUpBackgroundWifi() : 0) + appTraffic.bytesUpBackgroundWifi);
                    processTraffic.setBytesDownForegroundWifi((processTraffic.getBytesDownForegroundWifi() != null ? processTraffic.getBytesDownForegroundWifi() : 0) + appTraffic.bytesDownForegroundWifi);
                    processTraffic.setBytesUpForegroundWifi((processTraffic.getBytesUpForegroundWifi() != null ? processTraffic.getBytesUpForegroundWifi() : 0) + appTraffic.bytesUpForegroundWifi);
                    processTraffic.setSecsForegroundCellular((processTraffic.getSecsForegroundCellular() != null ? processTraffic.getSecsForegroundCellular() : 0) + appTraffic.secondsForegroundCellular);
                    processTraffic.setBytesDownBackgroundCellular((processTraffic.getBytesDownBackgroundCellular() != null ? processTraffic.getBytesDownBackgroundCellular() : 0) + appTraffic.bytesDownBackgroundCellular);
                    processTraffic.setBytesUpBackgroundCellular((processTraffic.getBytesUpBackgroundCellular() != null ? processTraffic.getBytesUpBackgroundCellular() : 0) + appTraffic.bytesUpBackgroundCellular);
                    processTraffic.setBytesDownForegroundCellular((processTraffic.getBytesDownForegroundCellular() != null ? processTraffic.getBytesDownForegroundCellular() : 0) + appTraffic.bytesDownForegroundCellular);
                    processTraffic.setBytesUpForegroundCellular((processTraffic.getBytesUpForegroundCellular() != null ? processTraffic.getBytesUpForegroundCellular() : 0) + appTraffic.bytesUpForegroundCellular);

                    processTraffic.setRamUsageSampleCount((processTraffic.getRamUsageSampleCount() != null ? processTraffic.getRamUsageSampleCount() : 0) + appTraffic.ramSampleCount);
                    processTraffic.setRamUsageSampleSum((processTraffic.getRamUsageSampleSum() != null ? processTraffic.getRamUsageSampleSum() : 0) + appTraffic.ramSampleSum);
                    processTraffic.setCpuUsageSampleCount((processTraffic.getCpuUsageSampleCount() != null ? processTraffic.getCpuUsageSampleCount() : 0) + appTraffic.cpuSampleCount);
                    processTraffic.setCpuUsageSampleSum((processTraffic.getCpuUsageSampleSum() != null ? processTraffic.getCpuUsageSampleSum() : 0d) + appTraffic.cpuSampleSum);
                    processTraffic.setCpuUsagePeak(Math.max((processTraffic.getCpuUsagePeak() != null ? processTraffic.getCpuUsagePeak() : 0d), appTraffic.cpuPeak));
                    processTraffic.setCpuUsageMillis((processTraffic.getCpuUsageMillis() != null ? processTraffic.getCpuUsageMillis() : 0) + appTraffic.cpuUsageMillis);
                    processTraffic.setDiskSpace(appTraffic.diskSpace);

                    database.sessionState.processTraffic.stage(processTraffic);
                    database.sessionState.processTraffic.remove(processTraffic);
                }

                database.sessionState.processTraffic.remove(process);
            }

            // A null roaming state counts as not roaming.
            nxState.repositories.trafficRepository.saveTraffic(day, year, appTraffic, roaming != null && roaming);
        }

        nxState.profiler.beginEvent("process.flushAndClear");
        ((CachedRepository) database.eventStore.dayTraffic).flushCache();
        ((CachedRepository) database.eventStore.kernelTraffic).flushCache();

        database.modules.trafficSource.commit();

        if (passiveSessionAllowed && eulaAccepted) {

            // The shared uid -1 row is staged once after the loop, even when every counter is
            // still 0.
            database.sessionState.processTraffic.stage(buffer);

            ((CachedRepository) database.sessionState.processTraffic).flushCache();
        }

        nxState.profiler.endEvent("process.flushAndClear");
        nxState.profiler.endEvent("saveProcessTraffic");
    }

    /**
     * Synchronized with the tick methods that read and replace roaming.
     */
    public synchronized void setRoaming(boolean value) {
        roaming = value;
    }

    public synchronized Boolean getRoaming() { return  roaming; }

    /**
     * Adds one ended call and one ended-ok call under the key. Outgoing (Moc) calls use the MOC
     * counters, and any other direction uses the MTC counters. A missing counter starts at 1. The
     * inner map is put back so a newly created map becomes visible in counters.
     */
    public final void countCallEndedOk(CallRecord record, HashMap<String, HashMap<String, Integer>> counters, String keyAccess) {
        HashMap<String, Integer> all = counters.get(keyAccess);
        if (all == null) all = new HashMap<>();

        if (record.firstEventInfo == CallDirection.Moc) {
            Integer callsEnded = all.get("callsEndedMOC");
            all.put("callsEndedMOC", callsEnded == null ? 1 : callsEnded + 1);
            Integer callsEndedOk = all.get("callsEndedOkMOC");
            all.put("callsEndedOkMOC", callsEndedOk == null ? 1 : callsEndedOk + 1);
        } else {
            Integer callsEnded = all.get("callsEndedMTC");
            all.put("callsEndedMTC", callsEnded == null ? 1 : callsEnded + 1);
            Integer callsEndedOk = all.get("callsEndedOkMTC");
            all.put("callsEndedOkMTC", callsEndedOk == null ? 1 : callsEndedOk + 1);
        }

        counters.put(keyAccess, all);
    }

    /**
     * Adds one ended call under the key without touching the ended-ok counter. logCalls uses it
     * for dropped calls.
     */
    public final void countCallEnded(CallRecord record, HashMap<String, HashMap<String, Integer>> counters, String keyAccess) {
        HashMap<String, Integer> all = counters.get(keyAccess);
        if (all == null) all = new HashMap<>();

        if (record.firstEventInfo == CallDirection.Moc) {
            Integer callsEnded = all.get("callsEndedMOC");
            all.put("callsEndedMOC", callsEnded == null ? 1 : callsEnded + 1);
        } else {
            Integer callsEnded = all.get("callsEndedMTC");
            all.put("callsEndedMTC", callsEnded == null ? 1 : callsEnded + 1);
        }

        counters.put(keyAccess, all);
    }

    /**
     * Adds one started and one started-ok call. For outgoing calls, a positive alertDelay is added
     * to callsSetupTime. For example, delays of 1200 and 800 give 2000, so the sum divided by
     * callsStartedOkMOC gives the mean.
     */
    public final void countCallStartedOk(CallRecord record, HashMap<String, HashMap<String, Integer>> counters, String keyAccess) {
        HashMap<String, Integer> all = counters.get(keyAccess);
        if (all == null) all = new HashMap<>();

        if (record.firstEventInfo == CallDirection.Moc) {
            Integer callsStarted = all.get("callsStartedMOC");
            all.put("callsStartedMOC", callsStarted == null ? 1 : callsStarted + 1);
            Integer callsStartedOk = all.get("callsStartedOkMOC");
            all.put("callsStartedOkMOC", callsStartedOk == null ? 1 : callsStartedOk + 1);

            if (record.alertDelay != null && record.alertDelay > 0) {
                Integer setupTime = all.get("callsSetupTime");
                all.put("callsSetupTime", setupTime == null ? record.alertDelay : setupTime + record.alertDelay);
            }
        } else {
            Integer callsStarted = all.get("callsStartedMTC");
            all.put("callsStartedMTC", callsStarted == null ? 1 : callsStarted + 1);
            Integer callsStartedOk = all.get("callsStartedOkMTC");
            all.put("callsStartedOkMTC", callsStartedOk == null ? 1 : callsStartedOk + 1);
        }

        counters.put(keyAccess, all);
    }

    /**
     * Adds one started call without the ok counter. logCalls uses it for failed setups.
     */
    public final void countCallStarted(CallRecord record, HashMap<String, HashMap<String, Integer>> counters, String keyAccess) {
        HashMap<String, Integer> all = counters.get(keyAccess);
        if (all == null) all = new HashMap<>();

        if (record.firstEventInfo == CallDirection.Moc) {
            Integer callsStarted = all.get("callsStartedMOC");
            all.put("callsStartedMOC", callsStarted == null ? 1 : callsStarted + 1);
        } else {
            Integer callsStarted = all.get("callsStartedMTC");
            all.put("callsStartedMTC", callsStarted == null ? 1 : callsStarted + 1);
        }

        counters.put(keyAccess, all);
    }

    /**
     * Processes each finished call record in list order. A failed or dropped call marks the
     * session part and starts the two-tick countdown. A day result is stored, and a new-call-list
     * message is posted. Started and ended counters are added at each of three grid sizes, in both
     * the precise and the general maps.
     */
    public final void logCalls(List<CallRecord> events) {
        if (events == null) return;

        for (CallRecord call : events) {
            // Both checks may fire for one record. Each resets pendingCount to 2, so the countdown
            // restarts from the latest such call.
            if (call.alertInfo == CallStatus.Fail) {
                nxState.repositories.sessionManager.assignPartTrigger(session, TriggerReason.FailedCall);
                pendingFlag.set(true);
                pendingCount.set(2);
            }

            if (call.pickupInfo == RetainabilityStatus.Drop) {
                nxState.repositories.sessionManager.assignPartTrigger(session, TriggerReason.DroppedCall);
                pendingFlag.set(true);
                pendingCount.set(2);
            }

            CallDataCleaner cleaner = nxState.repositories.callDataCleaner;

            // Locks the sequence counter so that reading the client and staging day results does
            // not interleave with other users of that counter. Nothing is stored without a client.
            synchronized (cleaner.core.defaultService.sequenceCounter) {
                Client client = cleaner.core.repositories.clientService.getCurrentClient();
                if (client != null) {
                    EventReport entry;
                    if (call.firstEventInfo == CallDirection.Moc) {
                        // The position comes from the Dialing event for outgoing calls and from
                        // the Incoming event for others. Without such an event, the latitude and
                        // longitude stay unset.
                        entry = call.stateEvents.get(CallMonitor.CallState.Dialing);
                    } else {
                        entry = call.stateEvents.get(CallMonitor.CallState.Incoming);
                    }

                    cleaner.calendar.setTimeInMillis(call.endTime);
                    // The day id packs the year and the day of year as year * 1000 + day, so day
                    // 45 of year Y gives Y045.
                    int dayId = cleaner.calendar.get(Calendar.YEAR) * 1000 + cleaner.calendar.get(Calendar.DAY_OF_YEAR);

                    DayCallResults dayResult = cleaner.core.defaultService.sequenceCounter.callResults.newEntity();
                    dayResult.setInstallId(client.getInstallId());
                    dayResult.setInitTimestamp(call.endTime);
                    dayResult.setDayId(dayId);
                    if (entry != null) {
                        dayResult.setLatitude(entry.latitude);
                        dayResult.setLongitude(entry.longitude);
                    }
                    dayResult.setDirection(call.firstEventInfo);
                    dayResult.setAccessStatus(call.alertInfo);
                    dayResult.setAccessTime(call.alertDelay);
                    if (call.releaseTimestamp != null) {
                        dayResult.setActiveTime(call.releaseTimestamp.intValue());
                    }

                    // Retainability status and duration only apply when the setup succeeded.
                    if (call.alertInfo == CallStatus.Ok) {
                        dayResult.setRetStatus(call.pickupInfo);
                        dayResult.setRetDuration(call.pickupDelay);
                        dayResult.setRetDurationForMyUsage(call.pickupDelay);
                    }

                    dayResult.setRoaming(cleaner.core.environment.connectivityMonitor.isRoaming());
                    cleaner.core.defaultService.sequenceCounter.callResults.stage(dayResult);
                }
            }

            // One MSG_NEW_CALL_LIST message is posted per record, run on the report queue's
            // executor.
            EventData event = new EventData(ReportSubscriber.ReportMessage.MSG_NEW_CALL_LIST);
            EventQueue eventQueue = nxState.subscribers.reportQueue;
            eventQueue.executor.execute(new SubscriberRunnable(eventQueue, event));

            // Failed setups and all end results read their position from the Idle state event.
            CallMonitor.CallState state = CallMonitor.CallState.Idle;

            int sessionLength = session.getPartCount();

            // Grid cell sizes for buildCallKey, which scales degrees by 1e6. 1000, 8000 and 64000
            // are cells of 0.001, 0.008 and 0.064 degrees.
            int[] umbrellaKeys = new int[] { 1000, 8000, 64000 };

            for (int umbrellaKey : umbrellaKeys) {
                // A null setup or end status adds no counter. Entries without a latitude or
                // longitude are skipped as well.
                if (call.alertInfo != null) {
                    if (call.alertInfo == CallStatus.Ok) {
                        EventReport entry;
                        if (call.firstEventInfo == CallDirection.Moc) {
                            entry = call.stateEvents.get(CallMonitor.CallState.Alerting);
                        } else {
                            entry = call.stateEvents.get(CallMonitor.CallState.Active);
                        }

                        // A successful setup uses the Alerting event for outgoing calls and the
                        // Active event for incoming calls.
                        if (entry != null && entry.latitude != null && entry.longitude != null) {
                            String key = buildCallKey(entry, umbrellaKey, sessionLength);

                            // Positions with accuracy under 200 are counted in both
                            // preciseCallCounts and callCounts. All others are counted only in
                            // callCounts.
                            boolean locatedCall = entry.accuracy != null && entry.accuracy < 200.0;

                            if (locatedCall)
                                countCallStartedOk(call, preciseCallCounts, key);

                            countCallStartedOk(call, callCounts, key);
                        }
                    } else if (call.alertInfo == CallStatus.Fail) {
                        EventReport entry = call.stateEvents.get(state);
                        if (entry != null && entry.latitude != null && entry.longitude != null) {
                            String key = buildCallKey(entry, umbrellaKey, sessionLength);

                            boolean locatedCall = entry.accuracy != null && entry.accuracy < 200.0;

                            if (locatedCall)
                                countCallStarted(call, preciseCallCounts, key);

                            countCallStarted(call, callCounts, key);
                        }
                    }
                }

                if (call.pickupInfo != null) {
                    if (call.pickupInfo == RetainabilityStatus.Ok) {
                        EventReport entry = call.stateEvents.get(state);
                        if (entry != null && entry.latitude != null && entry.longitude != null) {
                            String key = buildCallKey(entry, umbrellaKey, sessionLength);

                            boolean locatedCall = entry.accuracy != null && entry.accuracy < 200.0;

                            if (locatedCall) countCallEndedOk(call, preciseCallCounts, key);

                            countCallEndedOk(call, callCounts, key);
                        }
                    } else if (call.pickupInfo == RetainabilityStatus.Drop) {
                        EventReport entry = call.stateEvents.get(state);
                        if (entry != null && entry.latitude != null && entry.longitude != null) {
                            String key = buildCallKey(entry, umbrellaKey, sessionLength);

                            boolean locatedCall = entry.accuracy != null && entry.accuracy < 200.0;

                            if (locatedCall) countCallEnded(call, preciseCallCounts, key);

                            countCallEnded(call, callCounts, key);
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs an event at elapsedSeconds plus secsOffset milliseconds, with optional parameters and
     * without user or location flags.
     */
    public final void logEvent(long elapsedSeconds, ServiceEventType eventType, int secsOffset, HashMap<String, Object> params) {
        logEventFull(elapsedSeconds, eventType, secsOffset, params, null, null);
    }

    /**
     * Logs an event at elapsedSeconds with no offset or parameters. flagToilet and flagLocation
     * fill the event's userPresent and sendable fields.
     */
    public final void logEventNoFlags(long elapsedSeconds, ServiceEventType eventType, Boolean flagToilet, Boolean flagLocation) {
        logEventFull(elapsedSeconds, eventType, 0, null, flagToilet, flagLocation);
    }

    /**
     * Builds a ServiceEvent at the current uptime and wraps it in a reporter, with flagToilet when
     * given. It appends the parameters and stages a LogEvents row keyed in session milliseconds. A
     * non-null flagToilet also marks the activity as corrected.
     */
    public final void logEventFull(long elapsedSeconds, ServiceEventType eventType, int secsOffset, HashMap<String, Object> params, Boolean flagToilet, Boolean flagLocation) {
        ServiceEvent event = new ServiceEvent(SystemClock.elapsedRealtime(), eventType, false);
        if (flagToilet != null) {
            event.userPresent = flagToilet;
            event.activityCorrected = true;
        }
        if (flagLocation != null) {
            event.sendable = flagLocation;
        }

        EventReport reporter;

        if (flagToilet == null) {
            reporter = new ServiceStateReporter(event);
        } else {
            reporter = new ServiceStateReporter(event, flagToilet);
        }

        if (params != null) {
            for (String param : params.keySet()) {
                reporter.appendKeyValue(param, params.get(param));
            }
        }

        LogEvents log = database.sessionState.events.newEntity();
        long timestamp = nxState.defaultService.flushTarget.convertElapsed(SystemClock.elapsedRealtime());

        // secsOffset is added as milliseconds. For example, logEvent(1001, type, 2, null) keys the
        // row at 1001002. acquirePassiveSession passes rising offsets so events at the same second
        // get distinct keys.
        int totalMillis = (int) (elapsedSeconds * 1000 + secsOffset);
        log.setId(database.sessionState.events, session.getSessionId(), totalMillis, timestamp, reporter);
        log.setName(event.toString());
        log.fillParameters(reporter);

        // A staging or flush failure is dropped without logging.
        try {
            nxState.defaultService.sessionState.events.stage(log);
            ((CachedRepository) nxState.defaultService.sessionState.events).flushCache();
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing without a client or a session. When the session manager finds the session
     * invalid at realSecsElapsed, or the session was invalidated, it closes the session and opens
     * a new one if passive sessions are still allowed. It then throws in both cases, so the caller
     * ends the tick.
     */
    public final void ensurePassiveSession(long realSecsElapsed) throws PassiveDbNotReadyException {
        Client client = nxState.repositories.clientService.getCurrentClient();
        if (client == null) return;

        if (session == null) {
            return;
        }

        boolean recreateSession = !nxState.repositories.sessionManager.isSessionValid(session, realSecsElapsed);
        if (recreateSession || session.getInvalidated()) {
            closePassiveSession(realSecsElapsed, true, false,false);

            Config config = nxState.repositories.configService.getOrCreateConfig(client.getInstallId());
            if (config.getPassiveSessionsAllowed()) {
                createPassiveSession(SessionTrigger.Passive);
                onSessionOpened(session);
            }
            throw new PassiveDbNotReadyException("New Passive DB Session");
        }
    }

    /**
     * Writes the final rows of a device shutdown under a shutdown wake lock: it closes the
     * activity at screen off, logs SystemShutdown, saves traffic and flushes. The finally block
     * sets inShutdown and releases the lock even without a session or after a failure.
     */
    public synchronized void onSystemShutdown(boolean userSpace) {
        long currentTimeMillis = SystemClock.elapsedRealtime();
        long currentSeconds = currentTimeMillis / 1000;
        long screenOnTimeStart = screenOffStart;
        try {
            // Seconds since the last periodic tick, counted in uptime seconds.
            long screenTimeOffsetSecs = currentSeconds - screenOnTimeStart;

            WakeLocks.acquireShutdownWakeLock(nxState.context);

            nxState.logManager.defaultTarget.log("DETECTED SYSTEM SHUTDOWN (elapsed: " + secsElapsed + " secs, screen off: " + screenTimeOffsetSecs + " secs)");

            if (session == null) return;

            // Closes the activity buffer one second later and writes an operator-off row, so the
            // shutdown is preceded by an off state.
            logScreenOff(1);

            updateActivity(false);

            HashMap<String, Object> params;
            if (userSpace) {
                params = new HashMap<>();
                params.put("USER_SPACE", Boolean.TRUE);
            } else {
                params = null;
            }

            long eventSeconds = secsElapsed + screenTimeOffsetSecs;
            // The event time is secsElapsed plus the seconds since the last tick. For example, 600
            // with a tick 20 s ago gives 620. userPresent is false and sendable is true.
            logEventFull(eventSeconds, ServiceEventType.SystemShutdown, 0, params, false, true);

            saveTraffic(null);
            database.flushPendingLogs();
            inShutdown = true;
        } catch (Exception e) {
            String message = e.getMessage();
            nxState.logManager.defaultTarget.log(message);
        } finally {
            inShutdown = true;
            WakeLocks.releaseShutdownWakeLock();
        }
    }

    /**
     * Writes a new all-false activity row carrying the given screen state at secsElapsed +
     * screenOffSecs. It does so only when there is no last row, the last row has an IP flag set,
     * or its user flag differs; the Plus-flavor table also checks the radio flags. The last row is
     * removed, the new one staged and remembered.
     */
    public synchronized void updateActivity(boolean screenOn) {
        if (SdkCore.appFlavor != AppFlavor.MelteMexPlus)
        {
            LogActivity oldActivity = lastActivity;
            if (oldActivity == null ||
                    oldActivity.getActivityIpDown() || oldActivity.getActivityIpUp() ||
                    oldActivity.getUserActivity() != screenOn) {
                LogActivity newActivity = database.sessionState.activities.newEntity();
                newActivity.setSecsElapsed((int) (secsElapsed + screenOffSecs));
                newActivity.setSessionId(session.getSessionId());
                newActivity.setActivityIpUp(false);
                newActivity.setActivityIpDown(false);
                newActivity.setActivityRadioUp(false);
                newActivity.setActivityRadioDown(false);
                newActivity.setUserActivity(screenOn);
                if (lastActivity != null) database.sessionState.activities.remove(lastActivity);
                database.sessionState.activities.stage(newActivity);


                lastActivity = newActivity;
            }
        } else {
            LogActivityPlus oldActivity = lastActivityPlus;
            if (oldActivity == null || oldActivity.getActivityRadioDown() ||
                    lastActivityPlus.getActivityRadioUp() || lastActivityPlus.getActivityIpDown() ||
                    lastActivityPlus.getActivityIpUp() || lastActivityPlus.getUserActivity() != screenOn) {
                LogActivityPlus newActivity = database.sessionState.activityPlus.newEntity();
                newActivity.setSecsElapsed((int) (secsElapsed + screenOffSecs));
                newActivity.setSessionId(session.getSessionId());
                newActivity.setActivityIpUp(false);
                newActivity.setActivityIpDown(false);
                newActivity.setActivityRadioUp(false);
                newActivity.setActivityRadioDown(false);
                newActivity.setUserActivity(screenOn);
                if (lastActivityPlus != null) database.sessionState.activityPlus.remove(lastActivityPlus);
                // At this point lastActivityPlus is the previous row, so an equal row is not
                // staged a second time.
                if (lastActivityPlus == null || !lastActivityPlus.equals(newActivity)) {
                    database.sessionState.activityPlus.stage(newActivity);
                }

                lastActivityPlus = newActivity;
            }
        }
    }

    // True if no shutdown was logged or the app was started after the last logged shutdown
    public final boolean startedAfterLastShutdown() {
        // Looks for events named SYSTEM SHUTDOWN in this session with a millisecond key below
        // Integer.MAX_VALUE. The first row of the selection is used.
        Selection filter = new Selection();
        Condition<LogEvents> c = database.sessionState.events.query();
        Condition<LogEvents> sessionCondition = c.equalTo(LogEvents.SESSION_ID, session.getSessionId());
        Condition<LogEvents> nameCondition = c.equalTo(LogEvents.NAME, "SYSTEM SHUTDOWN");
        Condition<LogEvents> elapsedCondition = c.lessThan(LogEvents.MILISECS_ELAPSED, Integer.MAX_VALUE);

        filter.andClauses.add(sessionCondition);
        filter.andClauses.add(nameCondition);
        filter.andClauses.add(elapsedCondition);
        filter.enabled = false;
        filter.setKey(1);

        List<LogEvents> rs = database.sessionState.events.select(filter);
        int rsCount = rs.size();
        Long lastShutdown = null;
        if (rsCount > 0) {
            Long start = rs.get(0).getMilisecsElapsed();
            if (start != null) {
                // Milliseconds are rounded up to whole seconds. For example, 12345 ms gives 13 s,
                // so an AppOn at 13 s does not count as later.
                lastShutdown = (long) Math.ceil(start / 1000f);
            } else {
                lastShutdown = start;
            }

        }

        // The local variable shadows the session field. It holds the latest AppOn log, whose
        // second must be strictly greater than the shutdown second.
        LogSession session = nxState.repositories.logSessionManager.findLatestSession(nxState.defaultService.sessionState, this.session.getSessionId(), SessionEvent.AppOn);

        Integer lastStart = session != null ? session.getSecsElapsed() : null;

        boolean startLater = lastShutdown == null || (lastStart != null && lastStart > lastShutdown);

        return startLater;
    }

    /**
     * Ends the current session. It saves traffic (one day back when bypassPassiveLock is set),
     * caps the end second at the day end, calls onSessionClosed, hands the store off, and marks
     * the session Closing. A background thread then writes the end logs and closes the store.
     * Afterwards the in-memory last* state and the activity buffer are reset, and a forced expiry
     * is turned into closeScheduled for the next close.
     */
    public synchronized void closePassiveSession(long secsElapsed, boolean bypassPassiveLock, boolean ranTasks, boolean forceClose) {
        if (session == null) return;

        WakeLocks.acquireCpuWakeLock(nxState.context, "Close passive session");

        // Cancels any pending part-passive writer start, since the session it belonged to is
        // ending.
        pendingFlag.set(false);

        String sessionName = NxUtils.getSessionDbName(session);

        nxState.logManager.defaultTarget.log("Prepare to close database: " + sessionName + " (savingProcessTraffic)");

        saveProcessTraffic(bypassPassiveLock);

        long correspondingLastSecond = nxState.repositories.sessionManager.getSecondsUntilDayEnd(session);

        // A negative value skips the cap. For example, with a day end at 86399 and secsElapsed
        // 86410, the session is closed at 86399.
        if (correspondingLastSecond >= 0 && secsElapsed > correspondingLastSecond) {

            String message = CommonUtils.formatUs("Correct secsEnd to 23:59:59 (%d -> %d)", secsElapsed, correspondingLastSecond);
            nxState.logManager.defaultTarget.log(message);

            secsElapsed = correspondingLastSecond;
        }

        onSessionClosed(session, secsElapsed);

        // The thread below works only through this returned service and its sessionState, not
        // through the database field.
        BaseService baseService = nxState.defaultService.handOffSessionState();

        Session sessionToClose = session;
        // Cleared before the thread starts, so other synchronized methods see no session from here
        // on.
        session = null;

        synchronized (nxState.database) {
            nxState.database.sessions.update(sessionToClose, sessionToClose);
            sessionToClose.setStatus(Session.SessionStatus.Closing);
            nxState.database.sessions.stage(sessionToClose);
        }

        long secsEnd = secsElapsed;
        boolean scheduledClose = closeScheduled;
        // Cleared here, so a scheduled expiry found at the end of this call applies to the next
        // close and not to this one.
        closeScheduled = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                WakeLocks.acquireCpuWakeLock(nxState.context, "Flush closing passive session");

                // The thread uses the closeScheduled value taken when the close was requested.
                if (ranTasks || scheduledClose || forceClose) {
                    if (ranTasks)
                        nxState.repositories.sessionManager.assignPartTrigger(sessionToClose, TriggerReason.Feedback);
                    if (scheduledClose)
                        nxState.repositories.sessionManager.assignPartTrigger(sessionToClose, TriggerReason.Scheduled);
                    if (forceClose)
                        nxState.repositories.sessionManager.assignPartTrigger(sessionToClose, TriggerReason.ChangeProfile);
                }

                try {

                    String message = "closing database: " + sessionName + "(flushing DB)";
                    nxState.logManager.defaultTarget.log(message);

                    // A flush failure is logged, and the close continues with the end logs.
                    baseService.flushPendingLogs();
                } catch (Exception dbError) {
                    try {
                        nxState.logManager.defaultTarget.logError(dbError);
                    } catch (Exception ignored) {
                    }
                }

                try {
                    LogSession disconnectingLog = nxState.repositories.logSessionManager.findLatestSession(baseService.sessionState, sessionToClose.getSessionId(), SessionEvent.AppOff);

                    LogSession onLog = nxState.repositories.logSessionManager.findLatestSession(baseService.sessionState, sessionToClose.getSessionId(), SessionEvent.AppOn);

                    // Close an open AppOn period with an AppOff at the session end
                    if ((disconnectingLog == null && onLog != null)
                            || (disconnectingLog != null && onLog != null && disconnectingLog.getSecsElapsed() != null && onLog.getSecsElapsed() != null && disconnectingLog.getSecsElapsed() < onLog.getSecsElapsed())) {

                        // For example, with AppOn at 500 and AppOff at 300, an AppOff is added at
                        // secsEnd, so the session does not end inside an open app period.
                        nxState.repositories.logSessionManager.createSessionLog(baseService.sessionState, sessionToClose, SessionEvent.AppOff, secsEnd);
                    }

                    // The end logs are written in this order, all at secsEnd: Disconnecting,
                    // Disconnected, PartEnd, SessionEnd.
                    nxState.repositories.logSessionManager.createSessionLog(baseService.sessionState, sessionToClose, SessionEvent.Disconnecting, secsEnd);
                    nxState.repositories.logSessionManager.createSessionLog(baseService.sessionState, sessionToClose, SessionEvent.Disconnected, secsEnd);
                    nxState.repositories.logSessionManager.createSessionLog(baseService.sessionState, sessionToClose, SessionEvent.PartEnd, secsEnd);
                    nxState.repositories.logSessionManager.createSessionLog(baseService.sessionState, sessionToClose, SessionEvent.SessionEnd, secsEnd);

                    nxState.logManager.defaultTarget.log("closing database: " + sessionName + ". Secs End: " + secsEnd);
                    nxState.repositories.sessionManager.updateSessionStatus(sessionToClose);

                    nxState.database.sessions.remove(sessionToClose);

                    baseService.sessionState.close();

                    // After a feedback, scheduled or profile-change close, background monitoring
                    // is reported as disabled and the log writer agent is started.
                    if (ranTasks || scheduledClose || forceClose) {

                        nxState.defaultService.flushTarget.onBackgroundMonitoringDisabled();
                        nxState.defaultService.gpsSink.startLogWritingAgent(SdkCore.instance.defaultService.stateHolder, true);
                    }

                } catch (Exception finalDbError) {
                    // On failure, the session is invalidated and the store is still closed. Errors
                    // in this recovery are dropped.
                    try {
                        nxState.logManager.defaultTarget.logError(finalDbError);
                        nxState.logManager.defaultTarget.log("Invalidate closing session");
                        nxState.repositories.sessionManager.invalidateSession(sessionToClose);
                        baseService.sessionState.close();
                    } catch (Exception ignore) {

                    }
                }
            }
        }).start();

        // These resets run on the calling thread right after the thread starts, so they happen
        // while the end logs are being flushed.
        if (lastActivity != null) {
            database.sessionState.activities.remove(lastActivity);
        }
        lastActivity = null;
        lastLocation = null;
        lastOperator = null;
        lastRadioTech = null;
        lastServiceEvent = null;
        lastDataEvent = null;
        lastRssi = null;

        nxState.ticker.takeUploadFlags();
        nxState.ticker.takeDownloadFlags();
        activityCount = 0;

        if (!ranTasks) {
            boolean schedule = false;

            // The forced-expiry flag is read and cleared under the session manager's lock, so only
            // one close consumes it.
            synchronized (nxState.repositories.sessionManager) {
                if (nxState.repositories.sessionManager.forceSessionExpire) {
                    nxState.repositories.sessionManager.forceSessionExpire = false;
                    schedule = true;
                }
            }

            if (schedule) {
                closeScheduled = true;
            }
        }
    }

    /**
     * Opens a fresh session. It takes the next store id for the client, opens the session store,
     * resets the traffic source, connectivity monitor and session clock, and writes the start logs
     * and device rows at second 0. For passive sessions, it also writes off-state rows, handles
     * send scheduling and notes airplane mode. The client is not null-checked here; the shown
     * callers check it first.
     */
    public synchronized void createPassiveSession(SessionTrigger trigger) {
        WakeLocks.acquireCpuWakeLock(nxState.context, "Create passive session");
        Client client = nxState.repositories.clientService.getCurrentClient();
        int sessionIndex = nxState.repositories.clientService.nextDbId(client);
        session = nxState.repositories.sessionManager.createSession(sessionIndex, LicenseType.QoE, trigger, false);

        String dbName = NxUtils.qoeDbName(client.getInstallId(), sessionIndex);
        nxState.logManager.defaultTarget.log("Creating database: " + dbName);
        database.sessionState.open(dbName, 6003000);

        nxState.defaultService.modules.trafficSource.reset();
        nxState.environment.connectivityMonitor.reset();

        lastSecsElapsed = 0;
        secsElapsed = 0;
        screenOffSecs = 0;

        // The five start logs are written in this order: SessionStart, PartStart, Connecting,
        // Connected, AppOn. secsElapsed has just been reset, so all five are at second 0.
        nxState.repositories.logSessionManager.createSessionLog(database.sessionState, session, SessionEvent.SessionStart, 0L);
        nxState.repositories.logSessionManager.createSessionLog(database.sessionState, session, SessionEvent.PartStart, secsElapsed);
        nxState.repositories.logSessionManager.createSessionLog(database.sessionState, session, SessionEvent.Connecting, secsElapsed);
        nxState.repositories.logSessionManager.createSessionLog(database.sessionState, session, SessionEvent.Connected, secsElapsed);
        nxState.repositories.logSessionManager.createSessionLog(database.sessionState, session, SessionEvent.AppOn, secsElapsed);

        logDevice(database.sessionState.devices, session);
        logOsInfo(database.sessionState.operatingSystems, session);
        logMobileInfo(database.sessionState.mobiles, client, session);
        logNxRay(database.sessionState.nxRays, session);

        if (trigger == SessionTrigger.Passive) {
            logActivityAt(0L);
            logOperatorOff(0L);

            // When a send is due, the next one is scheduled for the client. Otherwise the stored
            // send time is only logged in GMT.
            if (database.stateHolder.isSendDue()) {
                database.stateHolder.scheduleNextSend(client);
            } else {
                SimpleDateFormat format = CommonUtils.createGmtDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                nxState.logManager.defaultTarget.log(CommonUtils.formatUs("Next send was scheduled at: %s", format.format(Long.valueOf(Preferences.getRandomSendSeconds()))));
            }

            // A session created in airplane mode starts with the radio powered off
            if (Settings.System.getInt(nxState.context.getContentResolver(), "airplane_mode_on", 0) != 0) {
                LogEvents events = database.sessionState.events.newEntity();
                long timestamp = nxState.defaultService.flushTarget.convertElapsed(SystemClock.elapsedRealtime());
                // The row is keyed at 0 ms. remove is called right after staging, and
                // lastServiceEvent is set to RadioPowerOff so later event logging starts from the
                // radio-off state.
                events.setId(database.sessionState.events, session.getSessionId(), 0L, timestamp, null);
                events.setName("RADIO POWER OFF");
                nxState.logManager.defaultTarget.log("SESSION CREATED IN " + events.getName());
                database.sessionState.events.stage(events);
                database.sessionState.events.remove(events);
                lastServiceEvent = new SystemEvent(SystemClock.elapsedRealtime(), SystemEventType.RadioPowerOff, "");
            }
        }
    }

    /**
     * Returns true when a session is already held and still usable. Returns false when there is no
     * client, or passive sessions or the EULA are not allowed. When no session is held and
     * sessions are allowed, it creates or recovers one, writes the recovery events, and then
     * throws PassiveDbNotReadyException. It throws IllegalStateException when a recovered store is
     * unusable or the held session belongs to another install.
     */
    public final boolean acquirePassiveSession() throws PassiveDbNotReadyException {
        TriggerReason shutdownReason = TriggerReason.SystemShutdown;
        ServiceEventType hardShutdown = ServiceEventType.SystemShutdownHard;
        SessionTrigger passiveTrigger = SessionTrigger.Passive;
        Client client = nxState.repositories.clientService.getCurrentClient();
        if (client == null) {
            return false;
        }

        String lastVersion = Preferences.getLastKnownVersion();
        SdkCore sdkInstance = SdkCore.instance;
        // A stored version that differs from the built-in version string counts as a change. On
        // first run no version is stored, so nothing counts as changed, and the version is saved
        // further down.
        boolean versionChanged = lastVersion != null && !"6.8.100.184".equals(lastVersion);

        String lastFirmwareVersion = Preferences.getString("last_known_firmware_version", null, SdkCore.instance.context);
        String firmwareVersion = nxState.ticker.deviceInfo.firmwareVersion;
        // The firmware counts as changed only when both values are known, the current one is not
        // empty, and they differ.
        boolean firmwareChanged = lastFirmwareVersion != null && firmwareVersion != null
                && !firmwareVersion.equals("") && !firmwareVersion.equals(lastFirmwareVersion);

        String lastOsVersion = Preferences.getString("last_known_os_version", null, SdkCore.instance.context);
        String osVersion = nxState.ticker.deviceInfo.osVersion;
        boolean osChanged = lastOsVersion != null && !osVersion.equals(lastOsVersion);

        Session currentSession = this.session;
        if (currentSession == null) {
            Config config = nxState.repositories.configService.getOrCreateConfig(client.getInstallId());
            if (configLogged) {
                nxState.logManager.defaultTarget.log("Passive allowed: " + config.getPassiveSessionsAllowed()
                        + " - is SLAVE: " + config.getSlave()
                        + " - Feedback allowed: " + config.getFeedbackSessionsAllowed()
                        + " - One button allowed: " + config.getOneButtonTestAllowed()
                        + " - QoS status: " + config.getActiveTestAllowed());
                configLogged = Boolean.FALSE;
            }

            // Both the config and the EULA must allow passive sessions. Otherwise the method ends
            // with false.
            if (config.getPassiveSessionsAllowed() && Preferences.isEulaAccepted()) {
                // An open passive session from an earlier run is recovered; without one, a new
                // session is created.
                Session openSession = nxState.repositories.sessionManager.findPassiveSession();
                this.session = openSession;
                if (openSession == null) {
                    createPassiveSession(passiveTrigger);
                    onSessionOpened(this.session);
                } else {
                    String dbName = NxUtils.getSessionDbName(openSession);
                    nxState.logManager.defaultTarget.log("Recovered daily database: " + dbName);
                    nxState.defaultService.sessionState.open(dbName, 6003000);

                    LogSession sessionStart = nxState.repositories.logSessionManager.findEarliestSession(database.sessionState, this.session.getSessionId(), SessionEvent.SessionStart);
                    // A recovered store without a timestamped SessionStart is unusable, so the
                    // session is invalidated and dropped before throwing.
                    if (sessionStart == null || sessionStart.getTimestamp() == null) {
                        nxState.repositories.sessionManager.invalidateSession(this.session);
                        this.session = null;
                        throw new IllegalStateException("Aborting: SessionStart not logged. Invalidate session.");
                    }

                    String dailyTimestamp = this.session.getDailyTimestamp();
                    SimpleDateFormat isoFormat = DateFormats.dateTimeFormat;
                    long currentTimeMillis = System.currentTimeMillis();
                    long dailyMillis = Long.parseLong(dailyTimestamp);
                    // Each value is truncated to seconds before subtracting. For example, 4600900
                    // ms now and a daily timestamp of 1000500 ms give 4600 - 1000 = 3600.
                    long recoveredSecs = currentTimeMillis / 1000L - dailyMillis / 1000L;
                    this.secsElapsed = recoveredSecs;
                    if (recoveredSecs < 0L) {
                        nxState.logManager.defaultTarget.log(CommonUtils.formatUs("Recovered a negative secsElapsed (%d). Close session.", recoveredSecs));
                        nxState.repositories.sessionManager.updateSessionStatus(this.session);
                        String message = CommonUtils.formatUs("Aborting: Recovered a negative secsElapsed %d (%s). Close session.",
                                this.secsElapsed, DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), this.secsElapsed));
                        this.session = null;
                        throw new IllegalStateException(message);
                    }

                    nxState.logManager.defaultTarget.log(CommonUtils.formatUs("Current session SecsElapsed detected: %d (%s)",
                            recoveredSecs, DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), this.secsElapsed)));

                    // The app flavor decides which activity table is recovered.
                    if (SdkCore.appFlavor != AppFlavor.MelteMexPlus) {
                        lastActivity = recoverLastActivity(this.secsElapsed);
                    } else {
                        this.lastActivityPlus = recoverLastActivityPlus(this.secsElapsed);
                    }

                    long lastLoggedSecs = computeLastFlushTime(this.session, database.sessionState, this.secsElapsed);
                    lastSecsElapsed = findLastSecBySec(this.session, database.sessionState, this.secsElapsed);
                    // The operator and location are recovered after the activity, and
                    // recoverOperatorCode runs last, so each of them reads rows from the restored
                    // session.
                    lastOperator = recoverLastOperator(this.secsElapsed);
                    lastLocation = recoverLastLocation(this.secsElapsed);
                    // Raised by one so that the next screen-on tick compares against the second
                    // after the last stored one.
                    lastSecsElapsed += 1L;
                    recoverOperatorCode(this.secsElapsed);

                    nxState.logManager.defaultTarget.log(CommonUtils.formatUs("Last secsElapsed recovered: %d (%s)", lastLoggedSecs,
                            DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), lastLoggedSecs)));
                    nxState.logManager.defaultTarget.log(CommonUtils.formatUs("Last secBySec recovered: %d (%s)", lastSecsElapsed,
                            DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), lastSecsElapsed)));

                    long checkedSecs = this.secsElapsed;
                    if (checkedSecs < 0L) {
                        nxState.logManager.defaultTarget.log(CommonUtils.formatUs("Recovered a negative secsElapsed (%d). Close session.", checkedSecs));
                        nxState.repositories.sessionManager.updateSessionStatus(this.session);
                        String message = CommonUtils.formatUs("Aborting: Recovered a negative secsElapsed %d (%s). Close session.",
                                this.secsElapsed, DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), this.secsElapsed));
                        this.session = null;
                        throw new IllegalStateException(message);
                    }

                    nxState.repositories.sessionManager.markUpdateVersionDetected(this.session, versionChanged);
                    SessionManager sessionManager = nxState.repositories.sessionManager;
                    Session recoveredSession = this.session;
                    // Stores the previous and the built-in version on the session record under the
                    // session manager's database lock.
                    synchronized (sessionManager.app.database) {
                        Session storedSession = sessionManager.app.database.sessions.findById(recoveredSession);
                        storedSession.setOldVersion(lastVersion);
                        storedSession.setNewVersion("6.8.100.184");
                        sessionManager.app.database.sessions.stage(storedSession);
                        sessionManager.app.database.sessions.remove(storedSession);
                    }

                    // Decides how the last run ended. A stored shutdown marks shutdownPending.
                    // With no shutdown and an invalid saved clock, the device rebooted, so a hard
                    // shutdown is written at the last logged second when the app had started after
                    // the last shutdown. With a valid clock, the same boot continues, so
                    // ProcessKilled is written instead.
                    if (!shutdownPending.get()) {
                        if (!hasShutdownEvent(this.secsElapsed)) {
                            nxState.logManager.defaultTarget.log("Shutdown not found");
                            nxState.logManager.defaultTarget.log("Saved clock: "
                                    + Long.valueOf(Preferences.getLong("start_real_clock", 0L, SdkCore.instance.context))
                                    + " Real clock: " + SystemClock.elapsedRealtime());
                            if (isClockInvalid()) {
                                if (startedAfterLastShutdown()) {
                                    nxState.logManager.defaultTarget.log("Write System Shutdown Hard at "
                                            + DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), Long.valueOf(lastLoggedSecs)));
                                    logEventNoFlags(lastLoggedSecs, hardShutdown, Boolean.FALSE, Boolean.FALSE);
                                    shutdownPending.set(true);
                                }
                            } else {
                                nxState.logManager.defaultTarget.log("Write Process Killed at "
                                        + DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), Long.valueOf(lastLoggedSecs)));
                                logEventNoFlags(lastLoggedSecs, ServiceEventType.ProcessKilled, Boolean.FALSE, Boolean.FALSE);
                            }
                        } else {
                            nxState.logManager.defaultTarget.log("Shutdown found");
                            shutdownPending.set(true);
                        }
                    } else if (!hasShutdownEvent(this.secsElapsed) && startedAfterLastShutdown()) {
                        nxState.logManager.defaultTarget.log("Write System Shutdown Hard at "
                                + DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), Long.valueOf(lastLoggedSecs)));
                        logEventNoFlags(lastLoggedSecs, hardShutdown, Boolean.FALSE, Boolean.FALSE);
                    }

                    // With no version, firmware or OS change, the same session continues. The
                    // previous run is closed with AppOff at the last logged second and reopened
                    // with AppOn at secsElapsed + 1.
                    if (!versionChanged && !firmwareChanged && !osChanged) {
                        onSessionOpened(this.session);
                        long continueMillis = System.currentTimeMillis();
                        // Resets the GPS sink's start point to now, so later times are measured
                        // from the continuation.
                        nxState.defaultService.gpsSink.startElapsed = nxState.defaultService.gpsSink.zeroTimestamp;
                        nxState.defaultService.gpsSink.startMillis = continueMillis;
                        nxState.logManager.defaultTarget.log(CommonUtils.formatUs("Continue session at: %s (elapsedTimeSecond: %d)",
                                DateFormats.formatMillis(continueMillis), nxState.defaultService.gpsSink.zeroTimestamp));

                        LogSession appOffLog = nxState.repositories.logSessionManager.findLatestSession(nxState.defaultService.sessionState, this.session.getSessionId(), SessionEvent.AppOff);
                        LogSession appOnLog = nxState.repositories.logSessionManager.findLatestSession(nxState.defaultService.sessionState, this.session.getSessionId(), SessionEvent.AppOn);
                        nxState.logManager.defaultTarget.log("Reopen session.");
                        if (appOffLog != null) {
                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("AppOff detected. SecsElapsed: %s (%s)",
                                    appOffLog.getSecsElapsed() != null ? appOffLog.getSecsElapsed() : "",
                                    DateFormats.formatTimestamp(this.session.getDailyTimestamp(), appOffLog.getSecsElapsed())));
                        }
                        if (appOnLog != null) {
                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("AppOn detected. SecsElapsed: %s (%s)",
                                    appOnLog.getSecsElapsed() != null ? appOnLog.getSecsElapsed() : "",
                                    DateFormats.formatTimestamp(this.session.getDailyTimestamp(), appOnLog.getSecsElapsed())));
                        }

                        // Close the previous run with AppOff and reopen with AppOn
                        if (appOffLog == null && appOnLog == null) {
                            nxState.logManager.defaultTarget.log("Case 0.");
                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("AppOff will be set in %s (%s)", lastLoggedSecs,
                                    DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), lastLoggedSecs)));
                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("AppOn will be set in %s (%s)", this.secsElapsed + 1L,
                                    DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), this.secsElapsed + 1L)));
                            nxState.repositories.logSessionManager.createSessionLog(database.sessionState, this.session, SessionEvent.AppOff, lastLoggedSecs);
                            nxState.repositories.logSessionManager.createSessionLog(database.sessionState, this.session, SessionEvent.AppOn, this.secsElapsed + 1L);
                        } else if (appOffLog != null && appOnLog == null) {
                            nxState.logManager.defaultTarget.log("Case 1.");
                            // An AppOff already at the last logged second is not written again.
                            if (appOffLog.getSecsElapsed().intValue() != lastLoggedSecs) {
                                nxState.logManager.defaultTarget.log(CommonUtils.formatUs("AppOff will be set in %s (%s)", lastLoggedSecs,
                                        DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), lastLoggedSecs)));
                                nxState.repositories.logSessionManager.createSessionLog(database.sessionState, this.session, SessionEvent.AppOff, lastLoggedSecs);
                            }
                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("AppOn will be set in %s (%s)", this.secsElapsed + 1L,
                                    DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), this.secsElapsed + 1L)));
                            nxState.repositories.logSessionManager.createSessionLog(database.sessionState, this.session, SessionEvent.AppOn, this.secsElapsed + 1L);
                        } else if (appOffLog == null && appOnLog != null) {
                            nxState.logManager.defaultTarget.log("Case 2.");
                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("AppOff will be set in %s (%s)", lastLoggedSecs,
                                    DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), lastLoggedSecs)));
                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("AppOn will be set in %s (%s)", this.secsElapsed + 1L,
                                    DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), this.secsElapsed + 1L)));
                            nxState.repositories.logSessionManager.createSessionLog(database.sessionState, this.session, SessionEvent.AppOff, lastLoggedSecs);
                            nxState.repositories.logSessionManager.createSessionLog(database.sessionState, this.session, SessionEvent.AppOn, this.secsElapsed + 1L);
                        } else {
                            nxState.logManager.defaultTarget.log("Case 3.");
                            if (appOnLog.getSecsElapsed() != null && appOffLog.getSecsElapsed() != null) {
                                // For example, with AppOff at 800, AppOn at 500 and a last logged
                                // second of 900, AppOff is added at 900 and AppOn at secsElapsed +
                                // 1. If AppOn is later than AppOff, both are written. If either
                                // second is null, nothing is written.
                                if (appOffLog.getSecsElapsed().intValue() > appOnLog.getSecsElapsed().intValue()) {
                                    if (appOffLog.getSecsElapsed().intValue() != lastLoggedSecs) {
                                        nxState.logManager.defaultTarget.log(CommonUtils.formatUs("AppOff will be set in %s (%s)", lastLoggedSecs,
                                                DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), lastLoggedSecs)));
                                        nxState.repositories.logSessionManager.createSessionLog(database.sessionState, this.session, SessionEvent.AppOff, lastLoggedSecs);
                                    }
                                    nxState.logManager.defaultTarget.log(CommonUtils.formatUs("AppOn will be set in %s (%s)", this.secsElapsed + 1L,
                                            DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), this.secsElapsed + 1L)));
                                    nxState.repositories.logSessionManager.createSessionLog(database.sessionState, this.session, SessionEvent.AppOn, this.secsElapsed + 1L);
                                } else {
                                    nxState.logManager.defaultTarget.log(CommonUtils.formatUs("AppOff will be set in %s (%s)", lastLoggedSecs,
                                            DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), lastLoggedSecs)));
                                    nxState.logManager.defaultTarget.log(CommonUtils.formatUs("AppOn will be set in %s (%s)", this.secsElapsed + 1L,
                                            DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), this.secsElapsed + 1L)));
                                    nxState.repositories.logSessionManager.createSessionLog(database.sessionState, this.session, SessionEvent.AppOff, lastLoggedSecs);
                                    nxState.repositories.logSessionManager.createSessionLog(database.sessionState, this.session, SessionEvent.AppOn, this.secsElapsed + 1L);
                                }
                            }
                        }
                        // Off-state rows at the last logged second close any activity or operator
                        // state left open by the previous run.
                        logActivityAt(lastLoggedSecs);
                        logOperatorOff(lastLoggedSecs);
                    } else {
                        // Version, firmware or OS changed: start a new session
                        if (osChanged) {
                            // OS and firmware changes both mark the part with the SystemShutdown
                            // reason, while an app version change uses ApplicationUpdate.
                            nxState.repositories.sessionManager.assignPartTrigger(this.session, shutdownReason);
                        }
                        if (firmwareChanged) {
                            nxState.repositories.sessionManager.assignPartTrigger(this.session, shutdownReason);
                        }
                        if (versionChanged) {
                            nxState.repositories.sessionManager.assignPartTrigger(this.session, TriggerReason.ApplicationUpdate);
                        }
                        // The old session is closed at its recovered second, and a new session
                        // replaces it.
                        closePassiveSession(this.secsElapsed, false, false, false);
                        createPassiveSession(passiveTrigger);
                        onSessionOpened(this.session);
                    }
                }

                int eventOffset;
                // SystemStart is written when a shutdown is pending or the saved clock is invalid.
                // Each following event at the same second gets the next millisecond offset. For
                // example, SystemStart at offset 0, BackgroundMonitoringEnabled at 1, then
                // UpgradeVersion at 2.
                if (!shutdownPending.get() && !isClockInvalid()) {
                    eventOffset = 0;
                } else {
                    nxState.logManager.defaultTarget.log("Write System Start at "
                            + DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), Long.valueOf(this.secsElapsed)));
                    logEvent(this.secsElapsed + 1L, ServiceEventType.SystemStart, 0, null);
                    shutdownPending.set(false);
                    eventOffset = 1;
                }

                if (backgroundEnablePending.get()) {
                    nxState.logManager.defaultTarget.log("Write Background Monitoring Enabled at "
                            + DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), Long.valueOf(this.secsElapsed)));
                    logEvent(this.secsElapsed + 1L, ServiceEventType.BackgroundMonitoringEnabled, eventOffset, null);
                    backgroundEnablePending.set(false);
                    eventOffset++;
                }

                nxState.logManager.defaultTarget.log("lastVersion = " + lastVersion + ". currentVersion = 6.8.100.184. versionHasChanged = " + versionChanged + ".");
                nxState.logManager.defaultTarget.log("lastFirmwareVersion = " + lastFirmwareVersion + ". currentFirmwareVersion = " + firmwareVersion
                        + ". versionHasChanged = " + firmwareChanged + ".");

                if (versionChanged) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("OLD_VERSION", lastVersion);
                    params.put("NEW_VERSION", "6.8.100.184");
                    logEvent(this.secsElapsed + 1L, ServiceEventType.UpgradeVersion, eventOffset, params);
                    nxState.logManager.defaultTarget.log("Reloading config because of MelteMex update detected");
                    nxState.defaultService.gpsSink.requestReloadConfig();
                    eventOffset++;
                }
                // The built-in version is also saved on first run, so the next start has something
                // to compare against.
                if (versionChanged || lastVersion == null) {
                    Preferences.putString("last_known_version", "6.8.100.184", SdkCore.instance.context);
                }

                if (firmwareChanged) {
                    nxState.logManager.defaultTarget.log("Write Firmware changed at "
                            + DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), Long.valueOf(this.secsElapsed)));
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("OLD_VERSION", lastFirmwareVersion);
                    params.put("NEW_VERSION", firmwareVersion);
                    logEvent(this.secsElapsed + 1L, ServiceEventType.FirmwareChanged, eventOffset, params);
                    eventOffset++;
                }
                if (firmwareChanged || lastFirmwareVersion == null) {
                    Preferences.putString("last_known_firmware_version", firmwareVersion, SdkCore.instance.context);
                }

                if (osChanged) {
                    nxState.logManager.defaultTarget.log("Write OS changed at "
                            + DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), Long.valueOf(this.secsElapsed)));
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("OLD_VERSION", lastOsVersion);
                    params.put("NEW_VERSION", osVersion);
                    logEvent(this.secsElapsed + 1L, ServiceEventType.OsChanged, eventOffset, params);
                    eventOffset++;
                }
                if (osChanged || lastOsVersion == null) {
                    Preferences.putString("last_known_os_version", osVersion, SdkCore.instance.context);
                }

                String lastApn = Preferences.getString("last_known_apn", null, SdkCore.instance.context);
                String apn = nxState.ticker.current.stable.apn;
                // An APN change is logged only when both the stored and the current APN are known
                // and differ. When none is stored yet, the current value is saved even if it is
                // null.
                boolean apnChanged = apn != null && !apn.equals(lastApn) && lastApn != null;
                if (apnChanged) {
                    nxState.logManager.defaultTarget.log("Write APN changed at "
                            + DateFormats.formatTimestampWithOffset(this.session.getDailyTimestamp(), Long.valueOf(this.secsElapsed)));
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("OLD_VERSION", lastApn);
                    params.put("NEW_VERSION", apn);
                    logEvent(this.secsElapsed + 1L, ServiceEventType.ApnChanged, eventOffset, params);
                }
                if (apnChanged || lastApn == null) {
                    Preferences.putString("last_known_apn", apn, SdkCore.instance.context);
                }

                // Reached after every create or recover in this branch, so the caller skips the
                // current tick.
                throw new PassiveDbNotReadyException("Reopen Passive DB Session");
            }
            return false;
        }

        nxState.repositories.sessionManager.markUpdateVersionDetected(currentSession, versionChanged);
        if (shutdownPending.get()) {
            shutdownPending.set(false);
        }

        boolean passiveAllowed = nxState.repositories.configService.getOrCreateConfig(client.getInstallId()).getPassiveSessionsAllowed();
        // Only passive-triggered sessions are checked. A session of another install is dropped,
        // which leads to the exception below. A session whose passive mode was switched off is
        // invalidated once, and false is returned.
        if (this.session.getSessionTrigger() == passiveTrigger) {
            if (!client.getInstallId().equals(this.session.getInstallId())) {
                this.session = null;
            } else if (!passiveAllowed) {
                if (!this.session.getInvalidated()) {
                    nxState.repositories.sessionManager.invalidateSession(this.session);
                }
                configLogged = Boolean.TRUE;
                return false;
            }
        }

        if (this.session == null) {
            throw new IllegalStateException("No Passive Session available");
        }
        configLogged = Boolean.TRUE;
        return true;
    }

    /**
     * Writes the final rows when background monitoring is turned off. It closes the activity at
     * screen off, ignoring failures, logs BackgroundMonitoringDisabled at secsElapsed, saves
     * traffic and flushes. It then marks the part and closes the session one second later, and
     * inShutdown stops further tick logging.
     */
    public synchronized void onBackgroundMonitoringDisabled() {
        nxState.logManager.defaultTarget.log("DETECTED BACKGROUND MONITORING DISABLED");

        if (session == null) return;

        try {
            logScreenOff(1);

            updateActivity(false);
        } catch (Exception ignored) {
        }

        logEventFull(secsElapsed, ServiceEventType.BackgroundMonitoringDisabled, 0, null, null, null);

        saveTraffic(null);
        database.flushPendingLogs();

        nxState.repositories.sessionManager.assignPartTrigger(session, TriggerReason.BackgroundDisabled);
        closePassiveSession(secsElapsed + 1, false, false,false);

        inShutdown = true;
    }

    /**
     * Clears inShutdown so ticks log again. The pending-enable flag is set on the default
     * service's flush target rather than on this instance's field.
     */
    public synchronized void onBackgroundMonitoringEnabled() {
        inShutdown = false;

        database.flushTarget.backgroundEnablePending.set(true);
    }

    // Converts an elapsed realtime in millis into millis since the session start
    public long convertElapsed(long elapsedMillis) {
        // For example, 5000250 ms of uptime with screenOffStart 4990, secsElapsed 600 and
        // screenOffSecs 30 give (600 + 10 + 30) * 1000 + 250 = 640250.
        long secsSinceScreenOff = elapsedMillis / 1000L - screenOffStart;
        long sessionMillis = (secsElapsed + secsSinceScreenOff + screenOffSecs) * 1000L;
        return elapsedMillis % 1000L + sessionMillis;
    }

    /**
     * Takes at most one up and one down flag from the ticker history, and only when two samples of
     * each are queued. It then shifts the queue and lowers the run count. With flags, a row is
     * written for the older buffered second; without flags, only the sample is buffered. So
     * activity rows trail the ticks by one sample. Exactly one of the two flags being present
     * clears the buffer and throws.
     */
    public void logPassiveActivity(Repository<LogActivity> activities, long secsElapsed, boolean screenOn) {
        Boolean up = null;
        Boolean down = null;

        synchronized (nxState.ticker) {
            // A run of 2 means two queued samples. The oldest is taken and the newer one moves to
            // index 0, leaving a run of 1.
            if (nxState.ticker.history.uploadRun == 2) {
                up = nxState.ticker.history.uploadFlags[0];

                for (int i = 1; i < 2; i++) {
                    nxState.ticker.history.uploadFlags[i - 1] = nxState.ticker.history.uploadFlags[i];
                }

                nxState.ticker.history.uploadRun--;
            }
        }

        synchronized (nxState.ticker) {
            if (nxState.ticker.history.downloadRun == 2) {
                down = nxState.ticker.history.downloadFlags[0];

                for (int i = 1; i < 2; i++) {
                    nxState.ticker.history.downloadFlags[i - 1] = nxState.ticker.history.downloadFlags[i];
                }

                nxState.ticker.history.downloadRun--;
            }
        }

        if ((up == null && down != null) || (up != null && down == null)) {
            clearActivityCache();
            throw new IllegalStateException("logPassiveActivity: exception cached activity null");
        }

        if (up != null) {
            // With flags, a buffer that is already full is treated as broken, so it is cleared
            // without writing.
            if (activityCount >= activityTimes.length) {
                nxState.logManager.defaultTarget.log("o_OU mActivityHeldCount=" + activityCount);
                clearActivityCache();
                return;
            } else {
                // With one held sample, slot 0 takes slot 1's time, so the row below is written
                // for the previous tick's second.
                for (int i = 1; i <= activityCount; i++) {
                    activityTimes[i - 1] = activityTimes[i];
                    activityScreenOn[i - 1] = activityScreenOn[i];
                }

                // The first sample fills both slots and writes nothing, because the flags belong
                // to a second that has no start time yet.
                if (activityCount == 0) {
                    for (int i = 0; i < activityTimes.length; i++) {
                        activityTimes[i] = (int) secsElapsed;
                        activityScreenOn[i] = screenOn;
                    }

                    activityCount++;
                } else {
                    activityTimes[activityCount] = (int) secsElapsed;
                    activityScreenOn[activityCount] = screenOn;

                    // A row is written only when the flags or the screen state differ from the
                    // last row, so runs of the same state give a single row.
                    if (lastActivity == null ||
                            lastActivity.getActivityIpDown() != down ||
                            lastActivity.getActivityIpUp() != up ||
                            lastActivity.getUserActivity() != activityScreenOn[0]) {

                        LogActivity newActivity = activities.newEntity();
                        newActivity.setSecsElapsed(activityTimes[0]);
                        newActivity.setSessionId(session.getSessionId());
                        newActivity.setActivityIpUp(up);
                        newActivity.setActivityIpDown(down);
                        newActivity.setActivityRadioUp(up);
                        newActivity.setActivityRadioDown(down);
                        newActivity.setUserActivity(activityScreenOn[0]);
                        if (lastActivity != null) activities.remove(lastActivity);
                        activities.stage(newActivity);

                        lastActivity = newActivity;
                    }
                }
            }
        } else {
            // Without flags, the buffer fills up to two samples. When full, it shifts, and slot 1
            // takes the newest second.
            if (activityCount == 0) {
                for (int i = 0; i < activityTimes.length; i++) {
                    activityTimes[i] = (int) secsElapsed;
                    activityScreenOn[i] = screenOn;
                }

                activityCount++;
            } else if (activityCount == 2) {
                for (int i = 1; i < activityTimes.length; i++) {
                    activityTimes[i - 1] = activityTimes[i];
                    activityScreenOn[i - 1] = activityScreenOn[i];
                }

                activityTimes[activityCount - 1] = (int) secsElapsed;
                activityScreenOn[activityCount - 1] = screenOn;
            } else if (activityCount > 2) {
                nxState.logManager.defaultTarget.log("o_O mActivityHeldCount=" + activityCount);
                clearActivityCache();
            } else {
                activityTimes[activityCount] = (int) secsElapsed;
                activityScreenOn[activityCount] = screenOn;

                activityCount++;
            }
        }
    }

    /**
     * Writes an all-false activity row at the given second. It is skipped when the last row
     * already has no IP flags and no user activity; the Plus-flavor table also requires the radio
     * flags to be false. lastActivity is replaced before the row is staged.
     */
    public final synchronized void logActivityAt(long secsElapsed) {
        if (SdkCore.appFlavor != AppFlavor.MelteMexPlus) {
            LogActivity oldActivity = lastActivity;
            if (oldActivity == null ||
                    oldActivity.getActivityIpDown() || lastActivity.getActivityIpUp() ||
                    lastActivity.getUserActivity()) {
                LogActivity newActivity = database.sessionState.activities.newEntity();
                newActivity.setSecsElapsed((int) secsElapsed);
                newActivity.setSessionId(session.getSessionId());
                newActivity.setActivityIpUp(false);
                newActivity.setActivityIpDown(false);
                newActivity.setActivityRadioUp(false);
                newActivity.setActivityRadioDown(false);
                newActivity.setUserActivity(false);
                if (lastActivity != null) database.sessionState.activities.remove(lastActivity);
                lastActivity = newActivity;

                database.sessionState.activities.stage(newActivity);
            }
        } else {
            LogActivityPlus oldActivity = lastActivityPlus;
            if (oldActivity == null || oldActivity.getActivityRadioDown() ||
                    lastActivityPlus.getActivityRadioUp() || lastActivityPlus.getActivityIpDown() ||
                    lastActivityPlus.getActivityIpUp() || lastActivityPlus.getUserActivity()) {
                LogActivityPlus newActivity = database.sessionState.activityPlus.newEntity();
                newActivity.setSecsElapsed((int) secsElapsed);
                newActivity.setSessionId(session.getSessionId());
                newActivity.setActivityIpUp(false);
                newActivity.setActivityIpDown(false);
                newActivity.setActivityRadioUp(false);
                newActivity.setActivityRadioDown(false);
                newActivity.setUserActivity(false);
                if (lastActivityPlus != null) database.sessionState.activityPlus.remove(lastActivityPlus);
                lastActivityPlus = newActivity;

                database.sessionState.activityPlus.stage(newActivity);
            }
        }
    }

    /**
     * Flushes the activity buffer when the screen goes off. It takes all queued flags from the
     * ticker and appends a screen-off sample at secsElapsed + secsDelta. It writes a row for each
     * flag pair that changes state, then writes off-state rows at that second. The Plus flavor
     * only writes the off-state rows. lastRadioTech is reset so the next radio reading counts as
     * new.
     */
    public synchronized void logScreenOff(long secsDelta) {
        if (session == null) return;

        if (SdkCore.appFlavor != AppFlavor.MelteMexPlus) {
            boolean[] ipUpFlags = nxState.ticker.takeUploadFlags();
            boolean[] ipDownFlags = nxState.ticker.takeDownloadFlags();

            // Up and down flag lists of different lengths cannot be paired. The buffer is reset,
            // off-state rows are written, and the method throws.
            if(ipUpFlags.length != ipDownFlags.length){
                nxState.logManager.defaultTarget.log(CommonUtils.formatUs("logScreenOff: Up length:%d, Down length:%d",ipUpFlags.length, ipDownFlags.length));
                activityCount = 0;
                logActivityAt(secsElapsed+secsDelta);
                logOperatorOff(secsElapsed+secsDelta);
                throw new IllegalStateException("logScreenOff: exception Up length != Down length");
            }

            for (int i = 1; i <= activityCount && i < activityTimes.length; i++) {
                activityTimes[i - 1] = activityTimes[i];
                activityScreenOn[i - 1] = activityScreenOn[i];
            }

            // With more flags than held samples, the screen-off sample gets its own slot.
            // Otherwise the newest held sample is marked screen off.
            if (ipUpFlags.length > activityCount) {
                activityTimes[activityCount] = (int) (secsElapsed + secsDelta);
                activityScreenOn[activityCount] = false;

                activityCount++;
            } else {
                activityScreenOn[activityCount - 1] = false;
            }

            Repository<LogActivity> activities = database.sessionState.activities;
            // Flag i is paired with buffered second i, and only changes of state produce rows.
            for (int i = 0; i < activityCount && i < ipUpFlags.length; i++) {
                if (lastActivity == null ||
                        lastActivity.getActivityIpDown() != ipDownFlags[i] ||
                        lastActivity.getActivityIpUp() != ipUpFlags[i] ||
                        lastActivity.getUserActivity() != activityScreenOn[i]) {

                    LogActivity newActivity = activities.newEntity();
                    newActivity.setSecsElapsed(activityTimes[i]);
                    newActivity.setSessionId(session.getSessionId());
                    newActivity.setActivityIpUp(ipUpFlags[i]);
                    newActivity.setActivityIpDown(ipDownFlags[i]);
                    newActivity.setActivityRadioUp(ipUpFlags[i]);
                    newActivity.setActivityRadioDown(ipDownFlags[i]);
                    newActivity.setUserActivity(activityScreenOn[i]);

                    if (lastActivity != null) activities.remove(lastActivity);
                    activities.stage(newActivity);

                    lastActivity = newActivity;
                }
            }

            activityCount = 0;

            logActivityAt(secsElapsed + secsDelta);
            logOperatorOff(secsElapsed + secsDelta);
        } else {
            logActivityAt(secsElapsed + secsDelta);
            logOperatorOff(secsElapsed + secsDelta);
        }

        lastRadioTech = null;
    }

    /**
     * Compares a freshly constructed StableData with lastOperator. A row is written only when
     * there was no last operator or the two differ, so repeated calls add no duplicate off rows.
     * The row carries only the second and the session id.
     */
    public final synchronized void logOperatorOff(long secsElapsed) {
        boolean changed;
        StableData current = new StableData();
        if (lastOperator == null) {
            lastOperator = current;
            changed = true;
        } else if (!lastOperator.sameAs(current)) {
            current.copyInto(lastOperator);
            changed = true;
        } else {
            changed = false;
        }

        if (changed) {
            LogOperator logOp = database.sessionState.operators.newEntity();
            logOp.setSecsElapsed((int) secsElapsed);
            logOp.setSessionId(session.getSessionId());

            database.sessionState.operators.stage(logOp);
            database.sessionState.operators.remove(logOp);

            nxState.logManager.defaultTarget.log("Forced operator to OFF");
        }
    }

    /**
     * Adds one location-tagged signal sample to the coverage grid of the current radio type at
     * four region sizes. It skips samples without any signal field, without a location provider,
     * or with an accuracy above 200. Each region keeps a new and an old bucket of sample counts,
     * normalized signal sums and coordinate sums. It also starts a thread that trims each coverage
     * table once the countdown runs out.
     */
    public final synchronized void logCoverage() {
        LocationFix fix = nxState.ticker.current.locationFix;

        if ((nxState.ticker.current.signalStrength == null) &&
                (nxState.ticker.current.band == null)
                && nxState.ticker.current.accuracyClass == null ) {
            return;
        } else if (fix == null || fix.provider == null || fix.provider == LocationProvider.none) {
            return;
        } else if (fix.accuracy > 200.0) {
            return;
        }

        double newValue;

        RadioTech radio = nxState.ticker.current.stable.radioType;

        // pick the signal field that belongs to the current radio type
        int signal;
        // Ordinal 0 reads band, 1 reads signalStrength, and 2 reads accuracyClass. Any other radio
        // type, or a missing value for the chosen field, adds no sample.
        switch (radio.ordinal()) {
            case 0:
                if (nxState.ticker.current.band == null) {
                    return;
                }
                signal = nxState.ticker.current.band;
                break;
            case 1:
                if (nxState.ticker.current.signalStrength == null) {
                    return;
                }

                signal = nxState.ticker.current.signalStrength;
                break;
            case 2:
                if (nxState.ticker.current.accuracyClass == null) {
                    return;
                }

                signal = nxState.ticker.current.accuracyClass;
                break;
            default:
                return;
        }

        // clamp to [-110, -75] and normalize to [0, 1]
        if (signal < -110) {
            signal = -110;
        }
        if (signal > -75) {
            signal = -75;
        }

        // For example, -92 becomes (-92 + 110) / 35 = 18 / 35, about 0.514. Values at or below
        // -110 become 0, and values at or above -75 become 1.
        newValue = (double) (signal - -110) / 35;

        GeoPoint value = new GeoPoint(nxState.ticker.current.locationFix.latitude, nxState.ticker.current.locationFix.longitude);
        // coverage <- new data
        int x = value.latitudeE6;
        int y = value.longitudeE6;
        // day
        int currentTime = (int) (System.currentTimeMillis() / (1000 * 60 * 60 * 24));

        for (int level = 1; level <= 4; level++) {
            // region
            // compute region left bottom point
            int regionSize = (int) (Math.pow(2, level - 1) * 500); // region size 500 < 1000 <
            // 2000 < 4000
            int mX = x >= 0 ? x : x - regionSize + 1;
            // Negative coordinates are shifted before the truncating division, so the region start
            // rounds down. For example, x = -1234 with size 500 gives -1733 / 500 = -3, so the
            // bottom edge is -1500.
            int mY = y >= 0 ? y : y - regionSize + 1;
            // left comes from longitude and bottom from latitude. For example, latitude 10000123
            // and longitude 20000789 at level 1 give the key 1.20000500.10000000.
            int left = regionSize * (mY / regionSize);
            int bottom = regionSize * (mX / regionSize);

            int right = left + regionSize;
            int top = bottom + regionSize;
            // upgrade index auto increment table
            String regionKey = CommonUtils.formatUs("%d.%d.%d", level, left, bottom);
            // Per-level counter for each technology. Each sample gets the current counter as its
            // levelIndex and the counter then grows by one, so a higher index marks a more
            // recently updated region. The trimming thread relies on this.
            LevelIndex lastIndex = database.requestStore.levelIndexCache.findById(level);
            if (lastIndex == null) {
                lastIndex = database.requestStore.levelIndexCache.newEntity();
                lastIndex.setLevel(level);
                lastIndex.setLastId2g(0);
                lastIndex.setLastId3g(0);
                lastIndex.setLastId4g(0);
            }
            if (radio == RadioTech._3g) {
                Coverage3g coverage = database.requestStore.coverage3gCache.findById(regionKey);

                if (coverage == null) {
                    coverage = database.requestStore.coverage3gCache.newEntity();
                    coverage.setKey(regionKey);
                    coverage.setNewTime(currentTime);
                    coverage.setLevel(level);
                    coverage.setLeft(left);
                    coverage.setRight(right);
                    coverage.setBottom(bottom);
                    coverage.setTop(top);

                    coverage.setNumCoverageOld(0);
                    coverage.setSumCoverageOld(0.0);
                    coverage.setLongitudeSumOld(0.0);
                    coverage.setLatitudeSumOld(0.0);
                    coverage.setNumCoverageNew(0);
                    coverage.setSumCoverageNew(0.0);
                    coverage.setLongitudeSumNew(0.0);
                    coverage.setLatitudeSumNew(0.0);
                }
                // Rolls the buckets over only when the new bucket is at least 7 days old and holds
                // at least 100 samples. For example, with a new time of N, 120 samples and current
                // day N + 7, the new bucket becomes old and counting restarts.
                if (coverage.getNewTime() + 7 > currentTime
                        || coverage.getNumCoverageNew() < 100) {

                } else {
                    coverage.setNewTime(currentTime);

                    coverage.setNumCoverageOld(coverage.getNumCoverageNew());
                    coverage.setSumCoverageOld(coverage.getSumCoverageNew());
                    coverage.setLongitudeSumOld(coverage.getLongitudeSumNew());
                    coverage.setLatitudeSumOld(coverage.getLatitudeSumNew());

                    coverage.setNumCoverageNew(0);
                    coverage.setSumCoverageNew(0.0);
                    coverage.setLongitudeSumNew(0.0);
                    coverage.setLatitudeSumNew(0.0);
                }

                coverage.setNumCoverageNew(coverage.getNumCoverageNew() + 1);
                // The sum of normalized values divided by the sample count gives the region's mean
                // coverage, and the coordinate sums give its mean position.
                coverage.setSumCoverageNew(coverage.getSumCoverageNew() + newValue);

                coverage.setLongitudeSumNew(coverage.getLongitudeSumNew() + value.longitudeE6);
                coverage.setLatitudeSumNew(coverage.getLatitudeSumNew() + value.latitudeE6);
                coverage.setLevelIndex(lastIndex.getLastId3g());
                database.requestStore.coverage3gCache.stage(coverage);

                lastIndex.setLastId3g(lastIndex.getLastId3g() + 1);
            } else if (radio == RadioTech._2g) {
                Coverage2g coverage = database.requestStore.coverage2gCache.findById(regionKey);
                if (coverage == null) {
                    coverage = database.requestStore.coverage2gCache.newEntity();
                    coverage.setKey(regionKey);
                    coverage.setNewTime(currentTime);
                    coverage.setLevel(level);
                    coverage.setLeft(left);
                    coverage.setRight(right);
                    coverage.setBottom(bottom);
                    coverage.setTop(top);

                    coverage.setNumCoverageOld(0);
                    coverage.setSumCoverageOld(0.0);
                    coverage.setLongitudeSumOld(0.0);
                    coverage.setLatitudeSumOld(0.0);
                    coverage.setNumCoverageNew(0);
                    coverage.setSumCoverageNew(0.0);
                    coverage.setLongitudeSumNew(0.0);
                    coverage.setLatitudeSumNew(0.0);
                }
                if (coverage.getNewTime() + 7 > currentTime
                        || coverage.getNumCoverageNew() < 100) {
                } else {
                    coverage.setNewTime(currentTime);

                    coverage.setNumCoverageOld(coverage.getNumCoverageNew());
                    coverage.setSumCoverageOld(coverage.getSumCoverageNew());
                    coverage.setLongitudeSumOld(coverage.getLongitudeSumNew());
                    coverage.setLatitudeSumOld(coverage.getLatitudeSumNew());

                    coverage.setNumCoverageNew(0);
                    coverage.setSumCoverageNew(0.0);
                    coverage.setLongitudeSumNew(0.0);
                    coverage.setLatitudeSumNew(0.0);
                }
                coverage.setNumCoverageNew(coverage.getNumCoverageNew() + 1);
                coverage.setSumCoverageNew(coverage.getSumCoverageNew() + newValue);

                coverage.setLongitudeSumNew(coverage.getLongitudeSumNew() + value.longitudeE6);
                coverage.setLatitudeSumNew(coverage.getLatitudeSumNew() + value.latitudeE6);
                coverage.setLevelIndex(lastIndex.getLastId2g());
                database.requestStore.coverage2gCache.stage(coverage);

                lastIndex.setLastId2g(lastIndex.getLastId2g() + 1);
            } else if (radio == RadioTech._4g) {
                Coverage4g coverage = database.requestStore.coverage4gCache.findById(regionKey);
                if (coverage == null) {
                    coverage = database.requestStore.coverage4gCache.newEntity();
                    coverage.setKey(regionKey);
                    coverage.setNewTime(currentTime);
                    coverage.setLevel(level);
                    coverage.setLeft(left);
                    coverage.setRight(right);
                    coverage.setBottom(bottom);
                    coverage.setTop(top);

                    coverage.setNumCoverageOld(0);
                    coverage.setSumCoverageOld(0.0);
                    coverage.setLongitudeSumOld(0.0);
                    coverage.setLatitudeSumOld(0.0);
                    coverage.setNumCoverageNew(0);
                    coverage.setSumCoverageNew(0.0);
                    coverage.setLongitudeSumNew(0.0);
                    coverage.setLatitudeSumNew(0.0);
                }
                if (coverage.getNewTime() + 7 > currentTime
                        || coverage.getNumCoverageNew() < 100) {
                } else {
                    coverage.setNewTime(currentTime);

                    coverage.setNumCoverageOld(coverage.getNumCoverageNew());
                    coverage.setSumCoverageOld(coverage.getSumCoverageNew());
                    coverage.setLongitudeSumOld(coverage.getLongitudeSumNew());
                    coverage.setLatitudeSumOld(coverage.getLatitudeSumNew());

                    coverage.setNumCoverageNew(0);
                    coverage.setSumCoverageNew(0.0);
                    coverage.setLongitudeSumNew(0.0);
                    coverage.setLatitudeSumNew(0.0);
                }

                coverage.setNumCoverageNew(coverage.getNumCoverageNew() + 1);
                coverage.setSumCoverageNew(coverage.getSumCoverageNew() + newValue);

                coverage.setLongitudeSumNew(coverage.getLongitudeSumNew() + value.longitudeE6);
                coverage.setLatitudeSumNew(coverage.getLatitudeSumNew() + value.latitudeE6);
                coverage.setLevelIndex(lastIndex.getLastId4g());
                database.requestStore.coverage4gCache.stage(coverage);

                lastIndex.setLastId4g(lastIndex.getLastId4g() + 1);
            }
            database.requestStore.levelIndexCache.stage(lastIndex);
        }

        // Periodically trims each coverage table to the 5000 newest entries
        if (coverageCleanCountdown <= 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each table is handled under this manager's lock, so trimming does not
                    // interleave with synchronized logging. The tables are sorted with the level
                    // comparators, and the levelIndex of entry 4999 bounds the condition handed to
                    // setOrdering. The sizes before and after are logged.
                    synchronized (PassiveSessionManager.this) {
                        List<Coverage2g> coverage2g = database.requestStore.coverage2gCache.selectAll();
                        if (coverage2g.size() > 5000) {
                            Collections.sort(coverage2g,new CoverageLevelComparator(PassiveSessionManager.this));

                            Integer index = coverage2g.get(4999).getLevelIndex();

                            Selection filter = new Selection();
                            Condition<Coverage2g> condition = database.requestStore.coverage2gCache.query()
                                    .lessOrEqual(Coverage2g.LEVEL_INDEX, index);
                            filter.andClauses.add(condition);

                            database.requestStore.coverage2gCache.setOrdering(filter);

                            List<Coverage2g> coverage2g2 = database.requestStore.coverage2gCache.selectAll();
                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("2g length: %d; LEVEL_STORAGE: %d; index: %d; 2g reduced to: %d",
                                    coverage2g.size(), 5000, index, coverage2g2.size())) ;
                        } else {
                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("2g length: %d; LEVEL_STORAGE: %d", coverage2g.size(), 5000)) ;
                        }
                    }

                    synchronized (PassiveSessionManager.this) {
                        List<Coverage3g> coverage3g = database.requestStore.coverage3gCache.selectAll();

                        if (coverage3g.size() > 5000) {
                            Collections.sort(coverage3g,new Coverage3gLevelComparator(PassiveSessionManager.this));

                            Integer index = coverage3g.get(4999).getLevelIndex();
                            Selection filter = new Selection();
                            Condition<Coverage3g> condition = database.requestStore.coverage3gCache.query()
                                    .lessOrEqual(Coverage3g.LEVEL_INDEX, index);
                            filter.andClauses.add(condition);

                            database.requestStore.coverage3gCache.setOrdering(filter);

                            List<Coverage3g> coverage3g2 = database.requestStore.coverage3gCache.selectAll();

                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("3g length: %d; LEVEL_STORAGE: %d; index: %d; 3g reduced to: %d",
                                    coverage3g.size(), 5000, index, coverage3g2.size()))  ;
                        } else {
                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("3g length: %d; LEVEL_STORAGE: %d", coverage3g.size(), 5000))  ;
                        }
                    }

                    synchronized (PassiveSessionManager.this) {
                        List<Coverage4g> coverage4g = database.requestStore.coverage4gCache.selectAll();

                        if (coverage4g.size() > 5000) {
                            Collections.sort(coverage4g,new Coverage4gLevelComparator(PassiveSessionManager.this));

                            Integer index = coverage4g.get(4999).getLevelIndex();

                            Selection filter = new Selection();
                            Condition<Coverage4g> condition = database.requestStore.coverage4gCache.query()
                                    .lessOrEqual(Coverage4g.LEVEL_INDEX, index);
                            filter.andClauses.add(condition);

                            database.requestStore.coverage4gCache.setOrdering(filter);

                            List<Coverage4g> coverage4g2 = database.requestStore.coverage4gCache.selectAll();

                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("4g length: %d; LEVEL_STORAGE: %d; index: %d; 4g reduced to: %d",
                                    coverage4g.size(), 5000, index, coverage4g2.size()))  ;
                        } else {
                            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("4g length: %d; LEVEL_STORAGE: %d", coverage4g.size(), 5000))  ;
                        }
                    }
                }
            }).start();

            // 3600 further calls that pass the guards must happen before the next trimming thread
            // starts.
            coverageCleanCountdown = 60 * 60;
            nxState.logManager.defaultTarget.log(CommonUtils.formatUs("SecondsToDeleteCoverageData reseted to %d", 60 * 60));
        }

        // Counted down on every call that reaches this point, including the one that started a
        // thread, so after a reset the next trim is 3600 calls away.
        coverageCleanCountdown--;
    }

    /**
     * Writes the pending disconnect, cell, service state, packet, located and activity-record
     * events at secsElapsed converted to milliseconds, then flushes the location summaries. The
     * parameter shadows the field, but the handover log uses this.secsElapsed. logKpis passes
     * backgroundSleep and flushTrafficTime passes monitoringPaused as screenOn.
     */
    public final synchronized void flushOldLogs(boolean fullFlush, boolean screenOn, long secsElapsed) {
        logDisconnectEvents(database.sessionState.events, database.sessionState.locatedEvents, (int) secsElapsed * 1000);

        logCellEvents(database.sessionState.events, database.sessionState.locatedEvents, (int) secsElapsed * 1000);

        logServiceStates(database.sessionState.events, database.sessionState.locatedEvents, (int) secsElapsed * 1000);

        logSystemEvents(nxState.ticker.current.packetEvents, database.sessionState.events, (int) secsElapsed * 1000);

        Objects.requireNonNull(nxState.ticker.current);
        logLocatedEventList(null, database.sessionState.events, database.sessionState.locatedEvents, (int) secsElapsed * 1000);

        logEventList(nxState.ticker.current.activityRecords, database.sessionState.events, (int) secsElapsed * 1000);

        if (fullFlush) {
            // Handover events are written only on a full flush, with the held screen-off seconds.
            logHandover(database.sessionState.events, (int) this.secsElapsed * 1000, screenOffSecs, fullFlush, screenOn);
        }

        flushSummaries(database.sessionState.locationSummaries);
    }

    // Key: date/signalA/signalB/grid size/latitude cell/longitude cell/part
    public final String buildCallKey(EventReport event, int umbrellaForTests, int partId) {
        String date = nxState.environment.timestampFormat.format(new Date(event.event.getTimestampMillis()));
        // Degrees are scaled by 1e6. Negative cells are shifted before the truncating division so
        // they round down. For example, latitude -0.0005 with a cell of 1000 gives -500 - 999 =
        // -1499, which becomes -1000.
        int latitudeCell = (int)(event.latitude * 1E06);
        int longitudeCell = (int)(event.longitude * 1E06);
        if (latitudeCell < 0) latitudeCell -= umbrellaForTests - 1;
        if (longitudeCell < 0) longitudeCell -= umbrellaForTests - 1;
        latitudeCell = (latitudeCell / umbrellaForTests) * umbrellaForTests;
        longitudeCell = (longitudeCell / umbrellaForTests) * umbrellaForTests;

        Object signalA = event.signalStrengthA != null ? event.signalStrengthA : "";
        Object signalB =  event.signalStrengthB != null ? event.signalStrengthB : "";

        // Parts are joined with "/". For example, latitude 10.0012345 with a cell of 1000 puts
        // 10001000 in the latitude part, and the session part count is last.
        return date + "/" + signalA + "/" + signalB + "/" + umbrellaForTests + "/" + latitudeCell + "/" + longitudeCell + "/" + partId;
    }

    /**
     * Reacts to server messages. The start and end of communication are ignored. A license change
     * updates the client's battery thresholds and stages the client. Its methods lock the listener
     * object, while the manager methods they call lock the manager.
     */
    public class ServerListener implements ServerCommSubscriber.Listener {

        @Override
        public void onCommStarted() {

        }

        @Override
        public void onCommEnded() {

        }

        @Override
        public synchronized void onLicenseChanged(Client entry, Integer licenseLevel,  Integer userProfile) {
            nxState.repositories.clientService.updateBatteryThresholds(entry, licenseLevel, userProfile);

            nxState.database.clientRepository.stage(entry);
        }

        @Override
        public synchronized void onUserProfileChanged(Client entry, Integer licenseLevel,  Integer userProfile) {
            // With a session held, a profile change saves traffic, logs UserProfileChange at
            // secsElapsed, marks the part and force-closes the session one second later. The close
            // thread then also adds the ChangeProfile trigger and restarts the log writer.
            if (session != null) {
                saveTraffic(null);

                database.flushPendingLogs();

                nxState.logManager.defaultTarget.log("Write User Profile Changed at " + DateFormats.formatTimestampWithOffset(session.getDailyTimestamp(), secsElapsed));
                logEventFull(secsElapsed, ServiceEventType.UserProfileChange, 0, null, null, null);

                nxState.repositories.sessionManager.assignPartTrigger(session, TriggerReason.ChangeProfile);

                closePassiveSession(1L + secsElapsed, false, false, true);

            }

            // The thresholds are updated and the client is staged whether or not a session was
            // closed.
            nxState.repositories.clientService.updateBatteryThresholds(entry, licenseLevel, userProfile);

            nxState.database.clientRepository.stage(entry);

        }
    }

    /**
     * Called after a session is created, and after a recovered session is continued.
     */
    public abstract void onSessionOpened(Session session);

    /**
     * Called by closePassiveSession before the store is handed off, with the end second already
     * capped at the day end.
     */
    public abstract void onSessionClosed(Session session, long secsEnd);

    /**
     * Called once per screen-on tick on a supported operator, after secsElapsed has absorbed the
     * held screen-off seconds and before screenOffSecs is zeroed. Exceptions are logged by the
     * caller.
     */
    public abstract void logCustomKpis(long secsElapsed, long secsDelta, long screenOffSecs, boolean screenOn);
}
