/*
 * Runs one periodic tick of a background monitoring service. tick measures elapsed seconds on the
 * elapsed-realtime clock and collects KPIs. It then calls the subclass's doTick and processTick to
 * persist KPIs. Under the object lock it then handles job-executor shutdown, config reload,
 * passive triggers, location, periodic tasks and the next wake alarm. processPeriodicTasks creates
 * or reuses a passive session at most every five minutes and checks waiting log packets using a
 * back-off index stored in Preferences. scheduleNextAlarm registers a broadcast alarm for the
 * earliest of the next trigger time and the client's next-day midnight. Fields such as
 * zeroTimestamp, lastSaveTime and retryCountdown carry state between ticks, while flags like
 * configRefreshed, jobRunning and paused are changed under synchronized(this).
 */
package app.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import app.analytics.CommonUtils;
import app.call.DeviceIdReporter;
import app.call.LocationTracker;
import app.call.model.LicenseType;
import app.call.model.SessionTrigger;
import app.call.model.TriggerReason;
import app.client.store.LogPacketManager;
import app.client.store.SessionManager;
import app.core.BaseService;
import app.core.Preferences;
import app.core.SdkCore;
import app.core.SendIntervals;
import app.device.WakeLocks;
import app.format.DateFormats;
import app.job.agent.JobExecutorAgent;

import ch.dorlevan.meltemex.core.agents.PassiveDbNotReadyException;
import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;
import ch.dorlevan.meltemex.core.persistence.entities.Job;
import ch.dorlevan.meltemex.core.persistence.entities.LogPacket;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.subscribers.JobListSubscriber;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Core tick logic of the service: obtains the KPIs, drives the agents and
 * schedules the next execution.
 */
public abstract class ServiceLogic extends ServiceLogicBase {

    /**
     * Copied from SdkCore.monitoringPaused on every tick and passed on to processTick and to the
     * passive trigger check.
     */
    public boolean forceSync;

    /**
     * Wall-clock millis of the last log-send check; starting at 0 makes the first check in
     * processPeriodicTasks fire at once.
     */
    public long lastLogSendTime;

	/**
	 * Read once when the object is built; processTick works through its flushTarget and calls
	 * handleFailure on it.
	 */
	public BaseService services = SdkCore.instance.defaultService;
	
	/**
	 * Refreshed on every tick from SdkCore.forceOn; together with passiveMode it decides
	 * newSession.
	 */
	public boolean activeMode = false;
    
    public boolean passiveMode = false;
    
    /**
     * True only on a tick where neither mode is on and the previous tick had one on, or on the
     * very first such tick.
     */
    public boolean justActivated = false;
    
    /**
     * Set to false whenever a mode is on and to true otherwise, so justActivated can detect the
     * first tick without a mode.
     */
    public boolean wasActive = false;

    public boolean gpsAllowed = false;

    /**
     * Used by processTick to mark that background monitoring was switched off while the EULA was
     * not accepted, so the disable and enable calls each happen once per change.
     */
    public boolean roaming = false;

    /**
     * Set by a chargeToMax tick and passed to logPeriodicKpis; cleared only after that call
     * returns without an exception.
     */
    public boolean kpiPending = false;

    /**
     * Wall-clock millis gating the session block of processPeriodicTasks to once per five minutes.
     */
    private long lastCheckTime = 0;

    /**
     * Wall-clock millis of the last forced traffic save in processTick.
     */
    public long lastSaveTime = 0;

    /**
     * -1 means idle. A PassiveDbNotReadyException sets it to 2, and the same call decrements it to
     * 1. The next processTick brings it to 0, which forces a save, and the one after that returns
     * it to -1.
     */
    public int retryCountdown = -1;

    /**
     * Wall-clock millis of the last zip-deleter start; starting at 0 lets the first idle tick
     * start it.
     */
    public long lastPeriodicTime = 0;

    /**
     * Seconds counted across all ticks; once above zero it lets tick skip calls that fall in the
     * same second.
     */
    public long elapsedSeconds = 0;

    /**
     * Elapsed-realtime seconds of the previous tick, or -1 before the first tick.
     */
    public long zeroTimestamp = -1;

    public long startElapsed = 0;

    public long startMillis = System.currentTimeMillis();

    public JobListHandler jobListHandler = null;

    public LocationTracker locationTracker = new LocationTracker();

    public DeviceIdReporter deviceIdReporter = new DeviceIdReporter();

    public boolean wasPassive = false;

	/**
	 * Formats in GMT and is used only to log the time of the scheduled alarm.
	 */
	public SimpleDateFormat dateFormat = CommonUtils.createGmtDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public ServiceLogic() {
        super();

		// Registering the listener makes every job-list load reschedule the wake alarm.
		jobListHandler = new JobListHandler();
		app.subscribers.jobList.addListener(jobListHandler);
    }

	/**
	 * Advances the clock by whole seconds since the previous call and runs all per-tick work. Each
	 * stage catches its own exceptions, so a failure in one stage is logged and later stages still
	 * run.
	 */
	public void tick(boolean chargeToMax) {

		// Whole seconds, so two calls in the same second measure a delay of 0.
		long now = SystemClock.elapsedRealtime() / 1000;
		// First call: the baseline is set to now, so its delay is 0.
		if (zeroTimestamp == -1) {
			zeroTimestamp = now;
			startElapsed = now;
			startMillis = System.currentTimeMillis();
            app.logManager.defaultTarget.log(CommonUtils.formatUs("[ Event ] ZeroTimestamp set to: %s (elapsedTime: %d)",
                    DateFormats.formatMillis(startMillis), now));
		}

		// Calculate delay since last tick
		long timeDelayInSeconds = now - zeroTimestamp;
        long spareDelay = 0;
        // With chargeToMax the seconds beyond the first are passed as spare, for example a
        // 10-second gap gives a spare of 9.
        if (chargeToMax && timeDelayInSeconds > 1) {
			spareDelay = timeDelayInSeconds - 1;
		}
		// A negative delay is logged and counted as 0.
		if (timeDelayInSeconds < 0) {
            app.logManager.defaultTarget.log("Warning: ServiceLogic Tick NEGATIVE delay " + timeDelayInSeconds + " seconds");
			timeDelayInSeconds = 0;
		}

		elapsedSeconds += timeDelayInSeconds;
		zeroTimestamp = now;

        // Returns early for a repeated call within the same second, but not on the first tick,
        // where elapsedSeconds is still 0. For example, ticks at elapsed 100 s and again at 100 s
        // run the second one for nothing.
        if ((elapsedSeconds > 0) && (timeDelayInSeconds == 0)) {
            return;
        }
        if (timeDelayInSeconds > 60) {
            app.logManager.defaultTarget.log("Warning: ServiceLogic Tick delay " + timeDelayInSeconds + " seconds");
        }

        app.profiler.beginEvent("CoreTickBlock");
        app.profiler.beginEvent("obtain_kpis");
		// Obtain all the KPIs in one shot
        app.components.collectors.systemKpis.collect();
        app.components.collectors.radioMonitor.updateState();
        deviceIdReporter.reportImei();
        locationTracker.updateLocation();

		// Query state of the world
        activeMode = SdkCore.forceOn;
		passiveMode = SdkCore.monitorActive;
        forceSync = SdkCore.monitoringPaused;
        gpsAllowed = Preferences.isEulaAccepted();

        // Any active or passive mode makes this tick part of a session; it also drives the
        // justActivated and wasActive pair.
        boolean newSession = activeMode || passiveMode;
        if (newSession) {
            justActivated = false;
            wasActive = false;
        } else {
            justActivated = !wasActive;
            wasActive = true;
        }

		// Failures in fixCauses or the subclass's doTick are logged and do not prevent the cache
		// flush and persisting below.
		try {
			app.defaultService.modules.eventQueue.fixCauses();
			doTick(timeDelayInSeconds, newSession);
		} catch (Exception e) {
			try {
                app.logManager.defaultTarget.logError(e);
			} catch (Exception ignored) { }
		}
        app.profiler.endEvent("obtain_kpis");

        try {
            app.profiler.beginEvent("cache.tick");
			// The spare seconds computed above reach the cache here.
			app.ticker.flushBucket(timeDelayInSeconds, spareDelay, passiveMode);
            app.profiler.endEvent("cache.tick");

            // Persist KPIs
            app.profiler.beginEvent("saveLog");
            long finalTimeDelayInSeconds = timeDelayInSeconds;
            try {
                processTick(
                        finalTimeDelayInSeconds,
                        newSession,
                        justActivated,
                        chargeToMax,
                        forceSync
                );
            } catch (Exception e) {
                try {
                    app.logManager.defaultTarget.logError(e);
                } catch (Exception ignored) { }
            }
            app.profiler.endEvent("saveLog");

            // The tick delay and the queue counter are narrowed to int for the executor.
            app.components.jobExecutor.onConnectivityChanged(
                    (int) finalTimeDelayInSeconds,
                    (int) app.jobStore.queueTask.elapsedSeconds.get(),
                    app.ticker.current.stable.connectionType
            );

            if (app.components.deviceStats != null) {
                app.profiler.beginEvent("deviceStatsAgent.tick");
                app.components.deviceStats.recordSample(app.ticker.current, finalTimeDelayInSeconds, passiveMode);
                app.profiler.endEvent("deviceStatsAgent.tick");
            }

			// Holds this object's lock while reading and writing jobRunning, configRefreshed and
			// the agent flags, which the synchronized setters and requestReloadConfig also use.
			synchronized (this) {

				boolean networkBusy = releaseNetworkLockIfIdle();

				// Job execution is finishing, stop and release locks
                boolean stopExecution;
                JobExecutorAgent jobAgent = app.components.jobExecutor;
                // The executor's state is read under the executor's own lock.
                synchronized (jobAgent) {
                    stopExecution = jobAgent.state == JobExecutorAgent.ExecutorState.CLOSING;
                }
                // The executor is closing, so this branch stops GPS, takes the network wake lock,
                // drops the screen wake lock, optionally starts log writing and then resets the
                // job.
                if (stopExecution) {
					// Stop gps
                    app.components.locationSource.stopIfNotNeeded(SessionTrigger.Unknown, "job stop: request stop gps");
                    WakeLocks.acquireNetworkWakeLock(app.context, "Network in use: forced");
					jobRunning = false;
                    WakeLocks.releaseScreenWakeLock();

                    app.logManager.defaultTarget.log("NxService: executorAgent ended");

                    Integer jobId = currentJobId;

                    Client currentClient = app.repositories.clientService.getCurrentClient();

                    // Upload is allowed by default. It is turned off only when the finished job is
                    // found and refuses upload permission.
                    boolean jobAutoUpload = true;
                    if(jobId != null && currentClient != null) {
                        Job currentJob = app.repositories.jobStore.findJob(currentClient.getInstallId(), jobId);
                        if(currentJob != null) jobAutoUpload = currentJob.getPermissionToUpload();
                    }

                    if (jobAutoUpload) {

                        boolean autoSend = Preferences.getBoolean(
                                "automatically_upload_logs", true, SdkCore.instance.context);
                        // In roaming state we always stop the automatic sending of the logs
                        if (autoSend && app.environment.connectivityMonitor.isRoaming()) {
                            autoSend = false;
                        }

                        Session currentSession;
                        try {
                            Client c = app.repositories.clientService.getCurrentClient();
                            // The oldest waiting session gets a part trigger that matches how it
                            // was started. A disk I/O error leaves it null, and no trigger is
                            // assigned.
                            currentSession = app.repositories.sessionManager.getOldestWaitingSession(c);
                        } catch (SQLiteDiskIOException e) {
                            app.logManager.defaultTarget.logError(e);
                            currentSession = null;
                        }
                        if(currentSession != null) {
                            // Only OneButton, Scheduled and Manual sessions are mapped; sessions
                            // with any other trigger get no part trigger here.
                            if (currentSession.getSessionTrigger() == SessionTrigger.Onebutton) {
                                app.repositories.sessionManager.assignPartTrigger(currentSession, TriggerReason.OneButton);
                            } else if (currentSession.getSessionTrigger() == SessionTrigger.Scheduled) {
                                app.repositories.sessionManager.assignPartTrigger(currentSession, TriggerReason.Scheduled);
                            } else if (currentSession.getSessionTrigger() == SessionTrigger.Manual) {
                                app.repositories.sessionManager.assignPartTrigger(currentSession, TriggerReason.Manual);
                            }
                        }

                        startLogWritingAgent(app.jobStore.sender, autoSend);
                    }

                    // Network busy state is checked again because the log writer may have just
                    // started.
                    networkBusy = releaseNetworkLockIfIdle();
                    app.components.jobExecutor.resetJob();

                } else if (app.components.jobExecutor.isIdle()) {
                    jobRunning = false;
					// no job is running
					networkBusy = releaseNetworkLockIfIdle();

                    SdkCore.updateDozeState();
				}

                Date currentDate = new Date();
                // A pending config reload only starts when neither the network nor a job is busy.
                if (!networkBusy && !jobRunning && configRefreshed) {
                    app.logManager.defaultTarget.log("NeedReloadConfig flag");
                    startServerComm(null, false);
                }

                // Handle passive triggers
                if(!jobRunning && Preferences.isTriggersEnabled()) {
                    app.jobStore.listener.triggerJobs(currentDate, networkBusy, forceSync);
                }

                app.profiler.beginEvent("gpsPassiveBehaviour");
                try {
                    app.components.locationSource.onTick(
                            finalTimeDelayInSeconds,
                            activeMode,
                            passiveMode,
                            gpsAllowed,
                            jobRunning);
                } catch (Exception e) {
                    try {
                        app.logManager.defaultTarget.logError(e);
                    } catch (Exception ignored) { }
                }
                app.profiler.endEvent("gpsPassiveBehaviour");

				// Periodic tasks need a fully idle service: no network use, job, log agent or zip
				// deleter running, and not paused.
				if (!networkBusy && !jobRunning && !logAgentRunning && !zipDeleterRunning && !paused) {
                    try {
                        app.profiler.beginEvent("postTickFreeWindow");
                        processPeriodicTasks();
                    } catch (Exception e) {
                        try {
                            app.logManager.defaultTarget.logError(e);
                        } catch (Exception ignored) { }
                    }
                    app.profiler.endEvent("postTickFreeWindow");
                }

                // 6 * 60 * 60 * 1000 = 21,600,000 ms between zip-deleter runs, started under the
                // same idle conditions.
                if (!networkBusy && !jobRunning && !logAgentRunning && !zipDeleterRunning && !paused
                        && lastPeriodicTime + (6L*60*60*1000) < currentDate.getTime()) { // six hours
                    lastPeriodicTime = currentDate.getTime();
                    startZipDeleterAgent();
                }

                // The next alarm is scheduled only when the log agent is not running and releasing
                // the CPU wake lock reports true.
                if (!logAgentRunning && WakeLocks.releaseCpuWakeLock("Core tick")) {
                    scheduleNextAlarm(true);
                }
			}

		} catch (Exception e) {
			try {
                app.logManager.defaultTarget.logError(e);
			} catch (Exception ignored) { }
		}
        app.profiler.endEvent("CoreTickBlock");
	} // end tick

    /**
     * When a config download is running it only raises forceRefresh. Otherwise it marks the
     * current client's stored config for a dynamic reload and commits the configs.
     */
    public synchronized void requestReloadConfig() {
        configRefreshed = true;
        if (downloadingConfig) {
            forceRefresh = true;
        } else {
            Client client = app.repositories.clientService.getCurrentClient();
            if (client != null) {
                app.repositories.configService.setReloadDynamicConfig(client.getInstallId(), Boolean.TRUE);
            }
            app.repositories.configService.commitConfigs();
        }
    }

    /**
     * Runs the periodic checks: config reload, creation of a passive session
     * (at most every 5 minutes) and sending of waiting log packets with a
     * growing back-off interval.
     */
    public final void processPeriodicTasks() {
        // Registered is the only client status that allows passive session creation below.
        Client.Status status = Client.Status.Registered;

        long nowTime = System.currentTimeMillis();
        boolean allowSwitchedPassiveSession = app.environment.connectivityMonitor.isDataTransferAllowed();
        boolean dataTransferable = app.environment.connectivityMonitor.isConnected();

        // Check for new config
        if (Preferences.isTriggersEnabled() && allowSwitchedPassiveSession && isRoamingAllowedOrConfigured()
                && (app.repositories.clientService.getCurrentClient() != null)) {
            synchronized(ServiceLogic.this) {
                configRefreshed = true;
            }
        }

        // Wait at least 5 minutes
        if (lastCheckTime + 5L*60*1000 < nowTime) {

            lastCheckTime = nowTime;

            if (allowSwitchedPassiveSession) {

                if (isRoamingAllowedOrConfigured()) {

                    Client client = app.repositories.clientService.getCurrentClient();
                    if (client != null) {

                        Config config = app.repositories.configService.getOrCreateConfig(client.getInstallId());

                        // False only for a Registered client whose config has no license or allows
                        // passive sessions. For example, an unregistered client, or a licensed one
                        // without passive sessions, requests a config reload.
                        boolean canSendConfig =
                                !(
                                        client.getStatus() == status
                                                && (
                                                !config.getHaveLicense().booleanValue()
                                                        || config.getPassiveSessionsAllowed().booleanValue()
                                        ));
                        if (canSendConfig) {
                            synchronized (this) {
                                configRefreshed = true;
                            }
                        }
                    }
                }
            } else {
                app.logManager.defaultTarget.log("The check for unregistered clients is not allowed because the network is in roaming");
            }

            SessionManager sl = app.repositories.sessionManager;

            boolean sessionCreated = false;
            Client client = sl.app.repositories.clientService.getCurrentClient();
            if (client == null || client.getStatus() != status) {
                // No client or unregistered, no new session
            } else {
                // The session manager's calendar is set to the client's server time zone before a
                // session is looked up or created.
                sl.calendar.setTimeZone(DateFormats.timeZoneById(client.getServerTimezoneOffset()));

                Session passiveSession = sl.app.repositories.sessionManager.findPassiveSession();
                // Set whenever a passive session already exists; that session is staged again
                // rather than creating a new one.
                boolean sessionOverdue = (passiveSession != null);

                if (sessionOverdue) {

                    // Reuse the passive session
                    sl.app.database.sessions.stage(passiveSession);

                    sessionCreated = true;
                } else {
                    // A new passive QoE session uses the client's next database id; a null result
                    // means no session was made.
                    Session newSession = sl.app.repositories.sessionManager.createSession(
                            sl.app.repositories.clientService.nextDbId(client), LicenseType.QoE, SessionTrigger.Passive, false);
                    if (newSession != null) {
                        // register session
                        sl.app.database.sessions.stage(newSession);
                        sessionCreated = true;
                    }
                }
            }

            if (sessionCreated) {
                // The log-send timer is pushed forward only when data transfer is allowed, which
                // delays the separate send check below.
                if (allowSwitchedPassiveSession) {
                    lastLogSendTime = nowTime;
                    Preferences.setLastSendLogCheck(lastLogSendTime);
                }

                Client c = app.repositories.clientService.getCurrentClient();
                // The passive session is looked up again so it receives the Scheduled part trigger
                // before the log writer starts.
                Session currentSession = app.repositories.sessionManager.findPassiveSession();
                app.repositories.sessionManager.assignPartTrigger(currentSession, TriggerReason.Scheduled);
                startLogWritingAgent(SdkCore.instance.defaultService.stateHolder, allowSwitchedPassiveSession);
            }
        }

        // Check for log sending
        int retryIndex = Preferences.getPassiveRetryIndex();

        // The interval is in seconds and is scaled to millis, so an interval of 300 needs 300,000
        // ms since the last check.
        if (lastLogSendTime + SendIntervals.retryIntervalsSeconds[retryIndex]*1000 < nowTime) {

            lastLogSendTime = nowTime;
            Preferences.setLastSendLogCheck(lastLogSendTime);

            LogPacketManager lpm = this.app.repositories.logPackets;
            LicenseType license = LicenseType.QoE;
            int countSent = 0;

            // A new entity is filled in as a query example for waiting QoE packets of this
            // install, then removed once the matching list is fetched.
            LogPacket newLogPacket = lpm.app.database.logPacketDao.newEntity();

            Client currentClient = lpm.app.repositories.clientService.getCurrentClient();
            if (currentClient != null) {
                newLogPacket.setStatus(LogPacket.PacketStatus.WaitingUpload);
                newLogPacket.setLicense(license);
                newLogPacket.setInstallId(currentClient.getInstallId());

                List<LogPacket> logPackets = lpm.app.database.logPacketDao.findMatching(newLogPacket);
                lpm.app.database.logPacketDao.remove(newLogPacket);
                countSent = logPackets.size();
            }

            if (countSent > 0) {
                // data will be sent, increase back-off timer
                if (retryIndex + 1 < SendIntervals.retryIntervalsSeconds.length) {
                    retryIndex = retryIndex + 1;

                    Preferences.putInt("passive_send_log_retry_seconds_array_index", retryIndex, SdkCore.instance.context);
                    Preferences.retryIndexCache = retryIndex;
                }

                if (dataTransferable) {
                    if (allowSwitchedPassiveSession) {
                        // If roaming is allowed or configured, full server communication starts;
                        // otherwise only log sending starts.
                        if (isRoamingAllowedOrConfigured()) {
                            startServerComm(serverCommListener, /* reliable*/false);
                        } else {
                            startSendingLog();
                        }

                    } else {
                        app.logManager.defaultTarget.log("NxService: Data transfer not allowed");
                    }
                } else {
                    // No network, try again later
                    app.logManager.defaultTarget
                            .log("NxService: No network, trying again in "
                                    + SendIntervals.retryIntervalsSeconds[Preferences.getPassiveRetryIndex()]
                                    + " seconds");

                    Preferences.setLastSendLogCheck(lastLogSendTime);
                }
            }
        }
    } // end processPeriodicTasks

	/** Sets an alarm that starts the service again at the next planned execution time. */
	@SuppressLint("NewApi")
	public synchronized void scheduleNextAlarm(boolean gpsAlreadyStopped) {
        long nextTimeMillis;
        boolean usingAlarmClock;
        // Only an actual trigger time selects the alarm-clock mode; with no trigger both stay at
        // Long.MAX_VALUE and false.
        if (Preferences.isTriggersEnabled()) {
		    Date nowClock = new Date();
            long passiveNext = app.jobStore.listener.nextTriggerTime(nowClock);
            nextTimeMillis = Math.min(Long.MAX_VALUE, passiveNext);
            usingAlarmClock = (passiveNext != Long.MAX_VALUE);
        } else {
            nextTimeMillis = Long.MAX_VALUE;
            usingAlarmClock = false;
        }

        // Check client for the next log sending
        if(gpsAlreadyStopped) {
            Client client = app.repositories.clientService.getCurrentClient();
            if (client != null && client.getStatus() == Client.Status.Registered) {
                long sessionNextSend = app.repositories.sessionManager.getNextDayMidnight(client);
                nextTimeMillis = Math.min(nextTimeMillis, sessionNextSend);
            }
        }

        // Times that are unset or already past are not scheduled.
        if (nextTimeMillis < Long.MAX_VALUE && nextTimeMillis > System.currentTimeMillis()) {
			// There is next scheduling, do it
            String receiverClassName;
            Intent alarmIntent;
            try {
                // The receiver class name comes from the NxBroadcastReceiver meta-data entry in
                // the app manifest.
                ApplicationInfo appInfo = app.context.getPackageManager()
                        .getApplicationInfo(app.context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = appInfo.metaData;
                receiverClassName = metaData.getString("NxBroadcastReceiver");

                Class<?> receiverClass = Class.forName(receiverClassName);
                alarmIntent = new Intent(app.context, receiverClass);
            } catch (PackageManager.NameNotFoundException e) {
                app.logManager.defaultTarget.log("Error: NxBroadcastReceiver is not defined in manifest");
                return;
            } catch (ClassNotFoundException e) {
                app.logManager.defaultTarget.logError(e);
                return;
            }

            AlarmManager am = (AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE);
            // With the same request code and intent, FLAG_UPDATE_CURRENT yields a matching
            // PendingIntent, and AlarmManager replaces the earlier alarm instead of adding one.
            PendingIntent pi = PendingIntent.getBroadcast(app.context, 0, alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Before Android 6 an exact RTC wakeup is used; from Android 6 on, doze-aware calls
            // are used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                am.setExact(AlarmManager.RTC_WAKEUP, nextTimeMillis, pi);
            } else if (usingAlarmClock) {
                PendingIntent mip = null;
                try {
                    Intent intent = app.context.getPackageManager().getLaunchIntentForPackage(app.context.getPackageName());
                    mip = PendingIntent.getActivity(app.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                } catch(Exception e) {
                    // Ignore
                }

                if (mip == null) {
                    mip = pi;
                }
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(nextTimeMillis, mip), pi);
                app.logManager.defaultTarget.log("Android 6+ and triggers detected: Using clock alarm");
            } else {
                // Times without a trigger, such as midnight, use an exact alarm that may also fire
                // while idle.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTimeMillis, pi);
            }
            app.logManager.defaultTarget.log("Scheduled next execution at: " + dateFormat.format(new Date(nextTimeMillis)));
		} else {
			// Nothing to schedule
            app.logManager.defaultTarget.log("No scheduled time");
		}
	} // end scheduleNextAlarm

	// Single place where all sessions log their data
	public final void processTick(long timeDelayInSeconds, boolean newSession, boolean justActivated, boolean chargeToMax, boolean forceSync) {

        // Profiling section that has to be closed if an error occurs inside it
        String section = "";
        boolean sectionOpen = false;
        if (chargeToMax) {
            // A chargeToMax tick marks KPIs as pending until logPeriodicKpis succeeds.
            kpiPending = true;
        }
		try {
            // The database, the coverage database and the job list are opened lazily once a
            // network name is known.
            if (app.ticker.current.networkName != null && !SdkCore.databaseReady) {
                app.ensureDatabase();
                services.requestStore.openUserCoverageDb();
                app.jobStore.listener.reloadJobs(app.repositories.clientService.getCurrentClient());
            }

            // Collect logs
            try {
                // Expiry processing and pending-time updates each catch their own errors so KPI
                // logging still runs.
                app.jobStore.queueTask.processExpiry(timeDelayInSeconds, newSession, forceSync);
            } catch (Exception e) {
                try {
                    app.logManager.defaultTarget.logError(e);
                } catch (Exception ignored) { }
            }

            try {
                app.defaultService.pendingTask.addElapsedMillis(timeDelayInSeconds);
            } catch (Exception e) {
                try {
                    app.logManager.defaultTarget.logError(e);
                } catch (Exception ignored) { }
            }

            // Without an accepted EULA the pending flag is cleared, monitoring is disabled once,
            // and a roaming change saves traffic. The method then returns, which also skips the
            // retry countdown and the forced save below.
            if (!Preferences.isEulaAccepted()) {

                if (services.flushTarget.pendingFlag.get()) {
                    services.flushTarget.pendingFlag.set(false);
                }

                if (!this.roaming) {
                    services.flushTarget.onBackgroundMonitoringDisabled();
                    this.roaming = true;
                }

                boolean newRoaming = app.environment.connectivityMonitor.isRoaming();

                Boolean currentRoamingState = services.flushTarget.getRoaming();
                if (currentRoamingState != null && currentRoamingState.booleanValue() != newRoaming) {
                    app.logManager.defaultTarget.log(CommonUtils.formatUs(
                            "SWITCH Roaming state: %s -> %s",
                            String.valueOf(currentRoamingState), String.valueOf(newRoaming))
                    );

                    section = "processTraffic";
                    sectionOpen = true;
                    app.profiler.beginEvent("processTraffic");
                    services.flushTarget.saveTraffic(null);
                    app.profiler.endEvent("processTraffic");
                    sectionOpen = false;
                }

                services.flushTarget.setRoaming(newRoaming);
                return;
            }

            // Once the EULA is accepted, background monitoring is enabled again a single time.
            if (this.roaming) {
                this.roaming = false;
                services.flushTarget.onBackgroundMonitoringEnabled();
            }

            section = "saveLog.logKpis";
            sectionOpen = true;
            app.profiler.beginEvent("saveLog.logKpis");
            services.flushTarget.logPeriodicKpis(
                    timeDelayInSeconds,
                    newSession,
                    kpiPending,
                    zeroTimestamp
            );
            app.profiler.endEvent("saveLog.logKpis");
            sectionOpen = false;

            kpiPending = false;
            // Screen-off time is logged only on a justActivated tick outside passive mode.
            if (justActivated && !passiveMode) {
                services.flushTarget.logScreenOff(timeDelayInSeconds);
            }
			if (!newSession && !forceSync && wasPassive) {
                services.flushTarget.updateActivity(passiveMode);
			}
			// Stores this tick's forceSync, which the next tick reads when deciding on
			// updateActivity.
			wasPassive = forceSync;

            section = "logEvents";
            sectionOpen = true;
            app.profiler.beginEvent("logEvents");
            services.flushTarget.logKpis(passiveMode, this.forceSync);
            app.profiler.endEvent("logEvents");
            sectionOpen = false;

        } catch (IllegalStateException e) {
            app.logManager.defaultTarget.log(e.getMessage());
        } catch (PassiveDbNotReadyException e) {
            app.logManager.defaultTarget.log(e.getMessage());
            // Arms the countdown so the next processTick forces a save; see the field for the
            // trace.
            this.retryCountdown = 2;
        } finally {
            if (sectionOpen) {
                app.profiler.endEvent(section);
            }
        }

        try {
			if (this.retryCountdown >= 0) {
				this.retryCountdown--;
			}

            long nowTime = System.currentTimeMillis();
            // Every 5 minutes in a session, otherwise every 40 minutes
			boolean backOff = this.retryCountdown == 0 || justActivated
                    || (newSession ? lastSaveTime + 5L*60*1000 < nowTime : lastSaveTime + 40L*60*1000 < nowTime);
			if (backOff) {
                lastSaveTime = nowTime;

                services.flushTarget.saveTraffic(null);
                services.handleFailure();

                // The current elapsed-realtime value is stored after each forced save.
                Long startRealClock = SystemClock.elapsedRealtime();
				Preferences.putLong("start_real_clock", startRealClock, app.context);
			}
        } catch (Exception e) {
            try {
                app.logManager.defaultTarget.logError(e);
            } catch (Exception ignored) { }
        }
	}

    /**
     * Synchronized because tick reads paused inside synchronized(this).
     */
    public synchronized void setPaused(boolean paused) {
		this.paused = paused;
    }

    public synchronized void setActive(boolean active) {
		this.active = active;
    }

    /**
     * Subclass hook called by tick after KPI collection with the tick delay in seconds and whether
     * a mode is on; any exception it throws is logged by tick.
     */
    public abstract void doTick(long timeDelayInSeconds, boolean newSession);

    /** Reschedules the next alarm whenever the job list changes. */
    public class JobListHandler extends Handler implements JobListSubscriber.Listener {

        @Override
        public void onJobsLoaded(List<Job> jobs) {
            // Each job-list load can change the next trigger time, so the alarm is recomputed.
            ServiceLogic.this.scheduleNextAlarm(true);
        }
    }
}
