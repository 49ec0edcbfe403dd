/*
 * Runs SMS-triggered logging sessions. SmsReceiveTask checks isLicensed, calls openSession when no
 * session is open, then hands the messages to saveIncomingSms. openSession builds a new
 * LogDatabase, gets an id from nextSessionId (which opens the database file), creates the Session
 * and writes its start events and device, mobile and ray records. addElapsedMillis advances the
 * shared elapsedCounter and calls closeSession once the counter reaches maxSessionSecs; a user
 * profile change also closes the session through the executor. closeSession detaches daos and
 * session at once and finishes flushing and writing end events on a new thread.
 */
package app.device.agent;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.SmsMessage;

import app.analytics.CommonUtils;
import app.call.model.LicenseType;
import app.call.model.SessionEvent;
import app.call.model.SessionTrigger;
import app.call.model.TriggerReason;
import app.core.AppFlavor;
import app.core.SdkCore;
import app.device.WakeLocks;
import app.format.NtpTimeSync;
import app.meltemex.util.NxUtils;
import app.persistence.LogDatabase;
import app.persistence.cache.CachedRepository;
import app.persistence.Repository;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.logentities.LogNxRay;
import ch.dorlevan.meltemex.core.persistence.logentities.LogSmsB;
import ch.dorlevan.meltemex.core.subscribers.ServerCommSubscriber;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Subclasses supply the three session callbacks; nxState, session and the last* fields are
 * inherited from TelemetryCollector.
 */
public abstract class SmsSessionAgent extends TelemetryCollector
{
    public static final int zero = 0;

    /**
     * Returns true only when the current install's Config has an active-license flag that is
     * non-null and true; a null flag counts as unlicensed. The Config is fetched, or created, for
     * the install id of SdkCore's current client while holding the agent's monitor, the same
     * monitor openSession and closeSession take.
     */
    public static boolean isLicensed(SmsSessionAgent smsAgent)
    {
        boolean hasLicense = false;
        String installId;
        Config config;

        synchronized (smsAgent)
        {
            installId = SdkCore.instance.repositories.clientService.getCurrentClient().getInstallId();
            config = smsAgent.nxState.repositories.configService.getOrCreateConfig(installId);
            if (config.getActiveLicense() != null && config.getActiveLicense().booleanValue())
            {
                hasLicense = true;
            }
        }
        return hasLicense;
    }

    /**
     * Executes the action of creating and opening the database
    */
    public static void openSession(SmsSessionAgent smsAgent)
    {
        // Holds the agent's monitor, shared with closeSession and the other synchronized methods,
        // so a session cannot be closed while it is being built. The inner null check repeats the
        // caller's so a direct call cannot open a second session.
        synchronized (smsAgent)
        {
            try
            {
                if (smsAgent.session == null)
                {
                    // Read once per session; addElapsedMillis compares the running elapsedCounter
                    // against this value.
                    smsAgent.maxSessionSecs = smsAgent.nxState.repositories.configService.getSmsSessionDuration();

                    // GPS is switched on first; the catch below switches it off again if any later
                    // step throws.
                    smsAgent.nxState.defaultService.gpsSink.setActive(true);

                    // Runs later on the main looper, not inline.
                    smsAgent.mainHandler.post(new SessionCreateTask(smsAgent));

                    // daos must be assigned before nextSessionId, which opens the session database
                    // through this field.
                    smsAgent.daos = new LogDatabase(SdkCore.appFlavor);
                    // Resets elapsed time for the new session; SMS timestamps and the closing
                    // elapsedSecs are read from this counter.
                    smsAgent.elapsedCounter.set(0);
                    // Throws IllegalStateException when no client is registered. The catch below
                    // then logs it and session stays null, so the next licensed SMS tries to open
                    // a session again.
                    int sessionId = smsAgent.nextSessionId(); //open session DB and get session id;
                    smsAgent.session = smsAgent.nxState.repositories.sessionManager.createSession(sessionId, LicenseType.QoS, SessionTrigger.Sms, false);
                    // Start events are written in this order with zero elapsed time: SessionStart,
                    // PartStart, Connecting, Connected. closeSession writes the matching end
                    // events in reverse order.
                    smsAgent.nxState.repositories.logSessionManager.createSessionLog(smsAgent.daos, smsAgent.session, SessionEvent.SessionStart, 0);
                    smsAgent.nxState.repositories.logSessionManager.createSessionLog(smsAgent.daos, smsAgent.session, SessionEvent.PartStart, 0);
                    smsAgent.nxState.repositories.logSessionManager.createSessionLog(smsAgent.daos, smsAgent.session, SessionEvent.Connecting, 0);
                    smsAgent.nxState.repositories.logSessionManager.createSessionLog(smsAgent.daos, smsAgent.session, SessionEvent.Connected, 0);
                    // These records and initRayLog read session, so they must follow
                    // createSession.
                    smsAgent.logDevice(smsAgent.daos.devices, smsAgent.session);
                    smsAgent.logMobileInfo(smsAgent.daos.mobiles, smsAgent.nxState.repositories.clientService.getCurrentClient(), smsAgent.session);
                    smsAgent.initRayLog(smsAgent.daos.nxRays);

                    // Subclasses are notified with zero seconds elapsed only after the session and
                    // its first records exist.
                    smsAgent.onSessionStarted(smsAgent.session, 0);

                    // tell server is communicating
                    smsAgent.nxState.repositories.configService.setReloadDynamicConfig(smsAgent.session.getInstallId(), Boolean.TRUE);

                    // The daily timestamp is a string of epoch milliseconds, parsed here for
                    // formatting. A non-numeric value would throw here, after the session was
                    // already created, and be logged by the catch below.
                    smsAgent.logMessage("SmsB session created. [Session id: " + smsAgent.session.getSessionId()
                            + " dbId: " + smsAgent.session.getDbId()
                            + " dailyTimestamp: " + smsAgent.timestampFormat.format(Long.parseLong(smsAgent.session.getDailyTimestamp()))
                            + " (" + smsAgent.session.getDailyTimestamp()
                            + ") sessionTrigger: " + smsAgent.session.getSessionTrigger()
                            + "]");

                    // log when the session will be closed
                    long currentTimeMillis = System.currentTimeMillis();
                    // Worked example: with maxSessionSecs of 300 and the clock at 1,000,000 ms,
                    // closeMillis is 300 * 1000 + 1,000,000 = 1,300,000, five minutes later. This
                    // value is only logged; addElapsedMillis drives the actual close.
                    long closeMillis = smsAgent.maxSessionSecs * 1000L + currentTimeMillis;
                    Date closeTime = new Date(closeMillis);
                    smsAgent.logMessage("Close sms " +  "[Session id: " + smsAgent.session.getDbId() + "] at: "
                            + smsAgent.timestampFormat.format(closeTime));
                }
            }
            catch (Exception ex)
            {
                // Undoes only the GPS activation; fields assigned before the failure, such as
                // daos, keep their values.
                smsAgent.nxState.defaultService.gpsSink.setActive(false);
                smsAgent.logError("Exception creating the database of the SmsB session.", ex);
            }
        }
    }

    /**
     * Executes the action of saving the incoming sms message to the database.
     */
    public static void saveIncomingSms(final SmsSessionAgent smsAgent, final ArrayList<SmsMessage> smsMessages, LogDatabase daos, Session session)
    {
        // Compared with SdkCore.appFlavor in finally to choose the full or the light flush.
        AppFlavor app = AppFlavor.MelteMexPlus;
        // Each message becomes one LogSmsB staged in daos.smsBs. The whole loop shares one try, so
        // an exception on one message skips the rest of the batch. The finally flushes
        // smsAgent.daos, not the daos argument, in either case.
        try
        {
            for(SmsMessage message : smsMessages)
            {
                String body = message.getMessageBody();
                // The UUID is the second '_'-separated part of the body; for example, "NX_ab12_x"
                // gives "ab12". A body with no '_' throws ArrayIndexOutOfBoundsException, which
                // ends the batch in the catch.
                String uuid = body.split("_")[1];
                LogSmsB smsMsg = daos.smsBs.newEntity();

                smsMsg.setSessionId(session.getSessionId());
                // The timestamp comes from the session's elapsed counter; the SMS's own timestamp
                // is only logged.
                smsMsg.setTimestamp(smsAgent.elapsedCounter.get());
                smsMsg.setUuid(uuid);
                smsMsg.setBodyLength(body.length());
                smsMsg.setTaskGroup(1);
                smsAgent.logMessage("Received Sms (" + "UUID: " + uuid
                        + ", Internal timestamp: " + smsAgent.timestampFormat.format(new Date(message.getTimestampMillis())) + ")");

                // The first candidate slot is the current elapsedRealtime converted by the flush
                // target, truncated to int.
                int msSecond = (int) smsAgent.nxState.defaultService.flushTarget.convertElapsed(SystemClock.elapsedRealtime());
                // find the first free millisecond slot for this entry
                while (true)
                {
                    // The slot is set before the increment, and findById looks the entry up by
                    // this key. If slots 1200 and 1201 are taken, the third try stores 1202. The
                    // loop only exits once a free slot is found.
                    smsMsg.setMilliSecsElapsed(msSecond++);
                    LogSmsB logMsg = daos.smsBs.findById(smsMsg);
                    if (logMsg == null)
                    {
                        // The NTP timestamp is set only when syncTime succeeds; otherwise the
                        // entry is saved without it and a note is logged.
                        if(NtpTimeSync.getInstance().syncTime(smsAgent.nxState.logManager.defaultTarget))
                        {
                            smsMsg.setNtpTimestamp(NtpTimeSync.getInstance().now());
                        }
                        else
                        {
                            smsAgent.logMessage("Processing incoming sms: SNtp server not ready or no data connection");
                        }
                        smsMsg.printSaveTime(session.getDailyTimestamp());
                        // SmsMessage can return null sender or service-centre addresses; those
                        // fields are then left unset.
                        String senderNumber = message.getOriginatingAddress();
                        if (senderNumber != null)
                        {
                            smsMsg.setSenderNumber(senderNumber);
                        }
                        String serviceCenter = message.getServiceCenterAddress();
                        if (serviceCenter != null)
                        {
                            smsMsg.setSmscRelayerNumber(serviceCenter);
                        }
                        // Only a hash of the body is stored, not its text; a null from sha256Hex
                        // leaves the hash unset.
                        String encryptedMsg = smsAgent.sha256Hex(body);
                        if (encryptedMsg != null)
                        {
                            smsMsg.setBodyHash(encryptedMsg);
                        }
                        daos.smsBs.stage(smsMsg);
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            smsAgent.logError("Error saving a incoming sms", ex);
        }
        finally
        {
            // Runs even when the loop failed; both flush methods do nothing on a null daos.
            if(SdkCore.appFlavor == app)
            {
                smsAgent.flushAllDaos(smsAgent.daos);
            }
            else
            {
                smsAgent.flushLightDaos(smsAgent.daos);
            }
        }
    }

    /**
     * This event is triggered when the session is opened and ready to start receiving sms messages.
     */
    public abstract void onSessionStarted(Session session, long secsElapsed);

    /**
     * Triggered when the elapsed counter of an open session is advanced.
     */
    public abstract void onElapsedUpdate(long secsElapsed, long milliSeconds);

    /**
     * Triggered when the session is about to be closed.
     */
    public abstract void onSessionClosing(Session session, long secsElapsed);

    /**
     * The open session's database; it is null between sessions because closeSession clears it
     * before flushing its own captured copy.
     */
    public LogDatabase daos;
    /**
     * Used by ServerListener to run closeSession on a pool thread.
     */
    public Executor executor;
    /**
     * GMT timestamps shared by the open, SMS and close log lines.
     */
    public final SimpleDateFormat timestampFormat = CommonUtils.createGmtDateFormat("yy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Partial wake lock held while an SMS is processed and while closeSession detaches the
     * session; each acquire is paired with a release in a finally.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Guards only the check-and-open in SmsReceiveTask; openSession and closeSession lock the
     * agent itself.
     */
    public final Object sessionLock = new Object();
    public ServerListener listener;
    public Handler mainHandler;

    /**
     * Set from config in openSession.
     */
    public long maxSessionSecs;
    /**
     * Running elapsed time of the open session, advanced by addElapsedMillis and reset to zero in
     * openSession.
     */
    public AtomicLong elapsedCounter;

    /**
     * Reads nxState.context and nxState.subscribers, so nxState must already be set when
     * TelemetryCollector's constructor returns.
     */
    public SmsSessionAgent()
    {
        // With an unbounded LinkedBlockingQueue, further tasks wait in the queue once six threads
        // are busy, so the pool stays at its six core threads.
        executor = new ThreadPoolExecutor( 6 /* corePoolSize */, 12 /* maximumPoolSizes */, 600L /* keepAliveTime */, TimeUnit.SECONDS, new LinkedBlockingQueue(),
                new ThreadFactory()
                {
                    @Override
                    public Thread newThread(Runnable runnable)
                    {
                        return new Thread(runnable);
                    }
                });

        PowerManager wm = (PowerManager) nxState.context.getSystemService(Context.POWER_SERVICE);

        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may be off.
        wakeLock = wm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MelteMex");

        mainHandler = new Handler(SdkCore.instance.context.getMainLooper());
        elapsedCounter = new AtomicLong(0L);

        listener = new ServerListener();
        // Registered for the agent's lifetime, so profile changes reach this agent from here on.
        nxState.subscribers.serverCommSubscriber.addListener(listener);
    }

    /**
     * Reacts to server communication events; only a user profile change does anything, which is to
     * close the current session.
     */
    public class ServerListener implements ServerCommSubscriber.Listener
    {
        @Override
        public void onCommStarted()
        {

        }

        @Override
        public void onCommEnded()
        {

        }

        @Override
        public void onLicenseChanged(Client client, Integer previous, Integer newLicense)
        {
            synchronized (SmsSessionAgent.this)
            {
            }
        }

        @Override
        public void onUserProfileChanged(Client client, Integer previous, Integer newProfile)
        {
            synchronized (SmsSessionAgent.this)
            {
                // The agent's monitor is held only to queue the task. closeSession later runs on a
                // pool thread and takes the monitor itself, so the listener's caller does not wait
                // for the close.
                if (executor!=null)
                {
                    executor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            closeSession();
                        }
                    });
                }
            }
        }
    }

    /**
     * Splits closing into a synchronous part under the agent monitor and a background thread. The
     * synchronous part detaches daos and session, calls onSessionClosing and marks the Session as
     * Closing. The thread then flushes, writes end events and closes the database.
     */
    public final synchronized void closeSession()
    {
        // A repeated call, for example from addElapsedMillis and then a profile change, finds
        // session already null and does nothing.
        if (this.session == null)
        {
            return;
        }

        try
        {
            wakeLock.acquire();
            LogDatabase smsDaos = this.daos;
            final Session session = this.session;

            // Clearing the fields first lets a new SMS open a fresh session with its own
            // LogDatabase while the old one is still flushed through the captured smsDaos and
            // session.
            this.daos = null;
            this.session = null;
            final String sessionDbName = NxUtils.getSessionDbName(session);
            logMessage("Prepare to close database: " + sessionDbName);
            // Captured before the thread starts, because openSession may reset the counter for a
            // new session.
            final long elapsedSecs = elapsedCounter.get();
            onSessionClosing(session, elapsedSecs);
            // Updates the stored Session under nxState.database's lock, the same lock the failure
            // path below takes.
            synchronized (nxState.database)
            {
                nxState.database.sessions.update(session, session);
                session.setStatus(Session.SessionStatus.Closing);
                nxState.database.sessions.stage(session);
            }

            // Runs on its own thread so the flush and database close hold neither the agent
            // monitor nor the agent's wake lock.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // GPS writing is paused during the flush and resumed in the finally.
                    nxState.defaultService.gpsSink.setPaused(true);
                    WakeLocks.acquireCpuWakeLock(nxState.context, "Flush closing sms session");
                    TriggerReason closeReason = TriggerReason.Sms;
                    nxState.repositories.sessionManager.assignPartTrigger(session, closeReason);

                    // A failed flush is only logged, so the end events are still attempted.
                    try
                    {
                        logMessage("Closing database: " + sessionDbName + "(flushing DB)");
                        // Same flavour rule as saveIncomingSms: MelteMexPlus flushes all
                        // collections, others the light set.
                        if(SdkCore.appFlavor == AppFlavor.MelteMexPlus)
                        {
                            flushAllDaos(smsDaos);
                        }
                        else
                        {
                            flushLightDaos(smsDaos);
                        }
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            logError("Error flushing daos", e);
                        } catch (Exception ex){}
                    }

                    try
                    {
                        // End events mirror openSession's start events in reverse order, stamped
                        // with the elapsed time captured above.
                        nxState.repositories.logSessionManager.createSessionLog(smsDaos, session, SessionEvent.Disconnecting, elapsedSecs);
                        nxState.repositories.logSessionManager.createSessionLog(smsDaos, session, SessionEvent.Disconnected, elapsedSecs);
                        nxState.repositories.logSessionManager.createSessionLog(smsDaos, session, SessionEvent.PartEnd, elapsedSecs);
                        nxState.repositories.logSessionManager.createSessionLog(smsDaos, session, SessionEvent.SessionEnd, elapsedSecs);

                        // clean buffers
                        nxState.environment.trafficMonitor.clear();
                        logOsInfo(smsDaos.operatingSystems, session);

                        // Clears the inherited last-seen state so the next session starts without
                        // the previous session's values.
                        SmsSessionAgent.this.lastActivity = null;
                        SmsSessionAgent.this.lastServiceEvent = null;
                        SmsSessionAgent.this.lastActivity = null;
                        SmsSessionAgent.this.lastServiceEvent = null;

                        SmsSessionAgent.this.lastRadioTech = null;
                        SmsSessionAgent.this.lastLocation = null;
                        SmsSessionAgent.this.lastOperator = null;

                        SmsSessionAgent.this.lastDataEvent = null;

                        logMessage("Closing Sms session. [SessionId: " + session.getSessionId()
                                + " dbId: " + session.getDbId()
                                + " dailyTimestamp: " + SmsSessionAgent.this.timestampFormat.format(Long.parseLong(session.getDailyTimestamp()))
                                + " (" + session.getDailyTimestamp()
                                + ") sessionTrigger: " + session.getSessionTrigger()
                                + "] secsElapsed: " + elapsedSecs);

                        // The stored status is updated and the session removed from
                        // nxState.database before its log database is closed.
                        nxState.repositories.sessionManager.updateSessionStatus(session);
                        nxState.database.sessions.remove(session);
                        smsDaos.close();

                        // Resets the next send time and restarts the log writing agent only after
                        // the session database is closed.
                        nxState.defaultService.stateHolder.resetNextSendToNow();
                        nxState.defaultService.gpsSink.startLogWritingAgent(nxState.defaultService.stateHolder, true);

                    }
                    catch (Exception ex)
                    {
                        // If any step above throws, the session is marked invalidated in
                        // nxState.database and its log database closed; errors here are only
                        // logged.
                        try
                        {
                            nxState.logManager.defaultTarget.logError(ex);
                            synchronized (nxState.database)
                            {
                                nxState.database.sessions.update(session, session);
                                session.setInvalidated(true);
                                nxState.database.sessions.stage(session);
                            }
                            logError("Invalidate closing session", ex);
                            smsDaos.close();
                        }
                        catch (Exception exx)
                        {
                            nxState.logManager.defaultTarget.logError(exx);
                        }
                    }
                    finally
                    {
                        // Resumes GPS writing whether the close succeeded or not.
                        nxState.defaultService.gpsSink.setPaused(false);
                    }
                }
            }).start();
        }
        catch (Exception ex)
        {
            logError("Exception closing SmsB session.", ex);
        }
        finally
        {
            // Runs as soon as the thread is started, not when it finishes; the wake lock covers
            // only the synchronous part.
            nxState.defaultService.gpsSink.setActive(false);
            wakeLock.release();
        }
    }

    /**
     * Takes the current client's next database id and opens the file named from the install id and
     * that id into the current daos, which the caller must have set. Throws IllegalStateException
     * when no client is registered.
     */
    public final synchronized int nextSessionId()
    {
        Client client = nxState.repositories.clientService.getCurrentClient();
        if (client == null)
        {
            throw new IllegalStateException("[# SmsLogAgent] client not registered");
        }

        int result = nxState.repositories.clientService.nextDbId(client);

        String dbName = NxUtils.smsDbName(client.getInstallId(), result);

        openDatabase(daos, dbName);

        return result;
    }

    /**
     * Every agent log line carries the [#SmsLogAgent] prefix.
     */
    public final void logMessage(String message)
    {
        nxState.logManager.defaultTarget.log("[#SmsLogAgent] " + message);
    }

    public final void logError(String message, Exception e)
    {
        // The exception text and full stack trace go into one log entry.
        logMessage(message + " - Exception: " + e + "\n" + CommonUtils.stackTraceToString(e));
    }

    /* Flushes the cached activity, operator, system, radio, ip and location collections.*/
    public final void flushLightDaos(LogDatabase logDaos)
    {
        SdkCore sdk = SdkCore.instance;
        // Flushes three independent groups, each in its own try, so a failing group loses only its
        // own cached rows. With a null daos or a null database nothing is flushed, but the
        // profiler event is still closed.
        sdk.profiler.beginEvent("flushDaos");

        if(logDaos != null)
        {
            if (logDaos.database != null)
            {
                try
                {
                    ((CachedRepository) logDaos.activities).flushCache();
                    ((CachedRepository) logDaos.operators).flushCache();
                }
                catch (Exception e)
                {
                    sdk.logManager.defaultTarget.log("FlushDaos failed... status passive data lost");
                }
                try
                {
                    ((CachedRepository) logDaos.systems).flushCache();
                    ((CachedRepository) logDaos.radios).flushCache();
                    ((CachedRepository) logDaos.ips).flushCache();
                }
                catch (Exception e)
                {
                    sdk.logManager.defaultTarget.log("FlushDaos failed... second-to-second passive data lost");
                }
                try
                {
                    ((CachedRepository) logDaos.locations).flushCache();
                    ((CachedRepository) logDaos.locationSummaries).flushCache();
                }
                catch (Exception e)
                {
                    sdk.logManager.defaultTarget.log("FlushDaos failed... location passive data lost");
                }
            }
        }
        sdk.profiler.endEvent("flushDaos");
    }

    /* Flushes the cached activity, system, radio, location, event and pcap collections.*/
    public final synchronized void flushAllDaos(LogDatabase nxDaos)
    {
        // Uses the same grouping as flushLightDaos, but flushes activityPlus instead of
        // activities. It adds radioExtended and the event and pcap collections, and applies
        // pending tcpReports rather than flushing a cache. It is synchronized on the agent;
        // flushLightDaos is not.
        SdkCore sdk = SdkCore.instance;
        sdk.profiler.beginEvent("flushDaos");
        if(nxDaos != null)
        {
            if (nxDaos.database != null)
            {
                try
                {
                    ((CachedRepository) nxDaos.activityPlus).flushCache();
                    ((CachedRepository) nxDaos.operators).flushCache();
                }
                catch (Exception e)
                {
                    sdk.logManager.defaultTarget.log("FlushDaos failed... status passive data lost");
                }
                try
                {
                    ((CachedRepository) nxDaos.systems).flushCache();
                    ((CachedRepository) nxDaos.radios).flushCache();
                    ((CachedRepository) nxDaos.radioExtended).flushCache();
                    ((CachedRepository) nxDaos.ips).flushCache();
                }
                catch (Exception e)
                {
                    sdk.logManager.defaultTarget.log("FlushDaos failed... second-to-second passive data lost");
                }
                try
                {

                    ((CachedRepository) nxDaos.locations).flushCache();
                    ((CachedRepository) nxDaos.locationSummaries).flushCache();
                }
                catch (Exception e)
                {
                    sdk.logManager.defaultTarget.log("FlushDaos failed... location passive data lost");
                }
                try
                {

                    ((CachedRepository) nxDaos.events).flushCache();
                    ((CachedRepository) nxDaos.locatedEvents).flushCache();
                }
                catch (Exception e)
                {
                    sdk.logManager.defaultTarget.log("FlushDaos failed... events passive data lost");
                }
                try
                {

                    ((CachedRepository) nxDaos.ipPcaps).flushCache();
                    ((CachedRepository) nxDaos.l3Infos).flushCache();
                    ((CachedRepository) nxDaos.l3Pcaps).flushCache();
                    ((CachedRepository) nxDaos.rwinZeros).flushCache();
                    ((CachedRepository) nxDaos.tcpReports).applyPending();
                }
                catch (Exception e)
                {
                    sdk.logManager.defaultTarget.log("FlushDaos failed... pcap passive data lost");
                }
            }
        }
        sdk.profiler.endEvent("flushDaos");
    }

    public final String sha256Hex(String msg)
    {
        String result = null;
        try
        {
            // Returns lowercase hex of SHA-256 over msg's platform-default bytes. It returns null
            // when getInstance throws NoSuchAlgorithmException, which saveIncomingSms treats as no
            // hash.
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            byte[] byteData = digest.digest(msg.getBytes());
            StringBuffer hexString = new StringBuffer(); //bytes to hex
            for (int i = 0; i<byteData.length;i++)
            {
                // Masking with 0xFF turns the signed byte into 0..255, so a byte of -1 becomes 255
                // and appends "ff".
                hexString.append(Integer.toHexString(0xFF & byteData[i]));
            }
            result = hexString.toString();
        }
        catch (NoSuchAlgorithmException ex)
        {
            logMessage("NoSuchAlgorithmException: SHA256");
        }

        return result;
    }

    public void addElapsedMillis(long milliSeconds)
    {
        // The counter advances even when no session is open; only an open session gets
        // onElapsedUpdate with the total and the delta, and a possible close.
        elapsedCounter.addAndGet(milliSeconds);
        if(session != null)
        {
            onElapsedUpdate(elapsedCounter.get(), milliSeconds);
            // closeSession runs on the calling thread and takes the agent monitor.
            if(elapsedCounter.get() >= maxSessionSecs)
            {
                closeSession();
            }
        }
    }

    /** Creates and initializes a LogNxRay object and stage it.*/
    public void initRayLog(Repository<LogNxRay> target)
    {
        // Needs session set. It copies install, session, trigger and license from the session, and
        // the user profile and activity thresholds from the install's Config.
        LogNxRay ray = target.newEntity();
        ray.setInstallId(session.getInstallId());
        ray.setSessionId(session.getSessionId());
        ray.setVersion(SdkCore.getServerVersion());
        ray.setSessionTrigger(session.getSessionTrigger());
        ray.setLicense(session.getLicense());
        Config config = nxState.repositories.configService.getOrCreateConfig(session.getInstallId());
        ray.setUserProfile(config.getUserProfile());
        ray.setActivityRadioUploadThreshold(config.getActivityRadioUploadThreshold());
        ray.setActivityRadioDownloadThreshold(config.getActivityRadioDownloadThreshold());
        ray.setActivityIpUploadThreshold(config.getActivityIpUploadThreshold());
        ray.setActivityIpDownloadThreshold(config.getActivityIpDownloadThreshold());
        target.stage(ray);
        target.remove(ray);
    }

    /** Open database.*/
    public final synchronized void openDatabase(LogDatabase daos, String dbName)
    {
        try
        {
            // An SQLiteException is only logged, so nextSessionId still returns an id and
            // openSession goes on with this database.
            daos.open(dbName, 6003000);
            daos.open(dbName, 6003000);
            logMessage("Opening database: " + dbName);
        }
        catch (SQLiteException e)
        {
            logError("Exception opening a sms database. ", e);
        }
    }

}
