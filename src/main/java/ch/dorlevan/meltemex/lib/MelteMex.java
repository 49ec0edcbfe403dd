/*
 * The public entry point of the SDK. A MelteMex object sits over the SdkCore singleton and passes
 * the core's subscriber events to listeners the app registers, through one dispatcher object per
 * event family. It also exposes job, log, config, update, phone-number, connectivity-test and
 * heat-map overlay operations. Most calls read SdkCore.instance when they run, and do nothing or
 * return a default when it is null. Calls that touch job executor, config download or log-sending
 * state lock the ServiceLogic held as defaultService.gpsSink. Map overlays are tracked per
 * GoogleMap in two maps keyed by the map's hash code, and both are guarded by the overlays lock.
 */
package ch.dorlevan.meltemex.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentManager;

import app.core.AppFlavor;
import app.core.BaseService;
import app.core.LogManager;
import app.core.Preferences;
import app.core.SdkCore;
import app.device.agent.PassiveSessionManager;
import app.device.agent.ServerSync;
import app.device.agent.UpdateDownloadTask;
import app.sdk.core.engine.session.writer.FeedbackSessionManager;
import app.connectivity.ConnectivityTest;
import app.connectivity.ConnectivityTestMonitor;
import app.connectivity.test.InternetConnectivityTest;
import app.connectivity.test.NetworkAvailabilityTest;
import app.connectivity.test.NetworkConnectivityTest;
import app.connectivity.test.SignalStrengthTest;
import app.device.PermissionChecker;
import app.device.PhoneNumberManager;
import ch.dorlevan.meltemex.core.device.monitor.CallStateMonitor;
import app.device.PermissionAssistant.PermissionType;
import app.events.GeneralEventReport;
import app.events.UserFeedbackEvent;
import app.heatmap.tile.HeatMapTileOverlay;
import app.heatmap.tile.HeatMapTileOverlay.NetworkType;
import app.heatmap.tile.HeatMapTileOverlay.RefreshHandler;
import app.heatmap.tile.HeatMapTileProvider;
import app.heatmap.tile.OverlayConfig;
import app.heatmap.tile.TileOptions;
import app.heatmap.tile.TilePointSource;
import ch.dorlevan.meltemex.core.heatmaps.tile.BlankTile;
import ch.dorlevan.meltemex.core.heatmaps.tile.xml.HeatMapTileLoader;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobSnapshot;
import app.job.agent.JobTask;
import app.jobs.message.MessageQueue;
import app.jobs.task.spec.DelegatingSpec;
import app.jobs.task.spec.GroupSpec;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.ResourceSpec;
import app.jobs.task.spec.TaskSpec;
import app.job.state.PingJobTask.PlayerAttachEvent;
import app.job.state.WebBrowsingJob.WebViewHolder;
import app.call.model.BearerType;
import app.call.model.LicenseType;
import app.call.model.ReportTaskType;
import app.call.model.TriggerReason;
import app.call.model.SessionTrigger;
import app.persistence.LogDatabase;
import app.client.store.JobStore;
import app.service.ServiceLogic;
import app.traffic.stats.TrafficTracker.Bucket;
import app.eventbus.EventData;
import app.eventbus.AddTask;
import app.eventbus.RemoveTask;
import app.eventbus.EventQueue;
import app.eventbus.SubscriberRunnable;
import app.analytics.DebugPanel;
import app.analytics.NxInitializer;
import app.events.dispatch.CacheEventDispatcher;
import app.events.dispatch.ConnectivityEventDispatcher;
import app.events.dispatch.HeatMapEventDispatcher;
import app.events.dispatch.JobExecutorEventDispatcher;
import app.events.dispatch.LogWriterEventDispatcher;
import app.events.dispatch.PermissionEventDispatcher;
import app.events.dispatch.ReportNotifier;
import app.events.dispatch.ServerCommNotifier;
import app.phone.ui.PhoneNumberDialogFragment;
import app.phone.ui.PhoneNumberDialogFragment.PhoneSubmitListener;
import app.monitor.WallManager;

import ch.dorlevan.meltemex.core.NxConfig;
import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;
import ch.dorlevan.meltemex.core.persistence.entities.FeedbackReport;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.subscribers.ConnectivityTestSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ReportSubscriber;
import ch.dorlevan.meltemex.lib.events.listener.CacheListener;
import ch.dorlevan.meltemex.lib.events.listener.ConnectivityTestListener;
import ch.dorlevan.meltemex.lib.events.listener.HeatMapListener;
import ch.dorlevan.meltemex.lib.events.listener.InitializationListener;
import ch.dorlevan.meltemex.lib.events.listener.JobExecutionListener;
import ch.dorlevan.meltemex.lib.events.listener.LogWriterAgentListener;
import ch.dorlevan.meltemex.lib.events.listener.PermissionListener;
import ch.dorlevan.meltemex.lib.events.listener.ReportListener;
import ch.dorlevan.meltemex.lib.events.listener.ServerCommListener;
import ch.dorlevan.meltemex.lib.service.MelteMexService;
import ch.dorlevan.meltemex.lib.test.Job;
import ch.dorlevan.meltemex.lib.test.RunningJob;
import ch.dorlevan.meltemex.lib.test.RunningTask;
import ch.dorlevan.meltemex.wall.IWall;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.youtube.player.YouTubePlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class MelteMex {

    /**
     * Returned by sharedInstance, which throws IllegalStateException while this field is still
     * null.
     */
    public static MelteMex instance;
    /**
     * Replaced on every initialize call by a new NxInitializer, whose run is called straight away
     * on the calling thread.
     */
    public static NxInitializer initializer;

    public Context appContext = null;
    /**
     * Created by the first showManualPhoneDialog call and reused afterwards, so later calls show
     * the same fragment again.
     */
    public PhoneNumberDialogFragment manualPhoneDialog;
    /**
     * One HeatMapTileOverlay per map, keyed by String.valueOf(googleMap.hashCode()). This map is
     * also the lock that setOverlay and releaseMapViewOverlays hold while they change either map.
     */
    public HashMap<String, HeatMapTileOverlay> overlays;
    /**
     * The tile overlay added to each map, under the same key as overlays. setOverlay checks
     * whether an entry exists to decide between adding a new overlay and clearing the tile cache
     * of the existing one.
     */
    public HashMap<String, TileOverlay> tileOverlays;
    // Internal notifiers
    public CacheEventDispatcher cacheNotifier;
    public ReportNotifier reportNotifier;
    public HeatMapEventDispatcher heatMapNotifier;
    public ServerCommNotifier serverCommNotifier;
    public LogWriterEventDispatcher logWriterNotifier;
    public JobExecutorEventDispatcher jobExecutionNotifier;
    public ConnectivityEventDispatcher connectivityTestNotifier;
    public PermissionEventDispatcher permissionNotifier;
    /**
     * Set when the service reports that it was destroyed. The next started broadcast clears it and
     * runs registerListeners again.
     */
    public boolean serviceDestroyed = false;
    /**
     * An inner class instance, so its onReceive writes serviceDestroyed and calls
     * registerListeners on this MelteMex.
     */
    public final NxServiceStateReceiver stateReceiver;

    public static synchronized MelteMex sharedInstance()
    {
        // Creates nothing; it only hands out the object already stored in instance.
        if(instance == null)
            throw new IllegalStateException("SharedInstance with the context must be called before getInstance");
        return instance;
    }
    
    public static synchronized void initialize(Context context, InitializationListener listener)
    { 
        // A second initialize call builds and runs a second initializer, replacing the reference
        // to the first.
        initializer = new NxInitializer(context, listener);
        initializer.run();
    }
    
    public boolean isShowMelteMexTraffic() {
        return false;
    }
    
    /**
     * Order matters here. SdkCore must exist before the notifiers, because JobExecutorEventDispatcher
     * takes its log target and registerListeners reads SdkCore.instance. The receiver is
     * registered on the context passed in, not on the application context.
     */
    public MelteMex (Context context)
    {
        // createInstance gets the application context rather than the caller's context.
        SdkCore core = SdkCore.createInstance(context.getApplicationContext(), AppFlavor.MelteMexPassive);
        appContext = context.getApplicationContext();
        core.ensureDatabase();
        // Read back from the static field after createInstance; registerListeners reads the same
        // field.
        SdkCore sdk = SdkCore.instance;

        this.cacheNotifier = new CacheEventDispatcher();
        this.reportNotifier = new ReportNotifier();
        this.heatMapNotifier = new HeatMapEventDispatcher();
        this.serverCommNotifier = new ServerCommNotifier();
        this.logWriterNotifier = new LogWriterEventDispatcher();
        this.jobExecutionNotifier = new JobExecutorEventDispatcher(sdk.logManager.defaultTarget);
        this.connectivityTestNotifier = new ConnectivityEventDispatcher();
        this.permissionNotifier = new PermissionEventDispatcher();
        // registerListeners passes each of the eight notifier fields to an SDK subscriber, so all
        // of them must be assigned before this call.
        this.registerListeners();
        this.overlays = new HashMap<String, HeatMapTileOverlay>();
        this.tileOverlays = new HashMap<String, TileOverlay>();
        // The receiver acts only on these two actions, and onReceive also requires the intent to
        // name this app's package.
        IntentFilter iffilter = new IntentFilter();
        iffilter.addAction("NxService.NXSERVICE_DESTROYED");
        iffilter.addAction("NxService.NXSERVICE_STARTED");
        this.stateReceiver = new NxServiceStateReceiver();
        context.registerReceiver(this.stateReceiver, iffilter);
    }

    /**
     * Connects each internal notifier to its SDK source. Most are attached with addListener, while
     * the report queue and the job executor subscriber receive theirs through post.
     * jobExecutionNotifier is attached to two sources and serverCommNotifier to three. The
     * constructor calls this, and NxServiceStateReceiver calls it again after a restart, so each
     * call repeats every addListener and post against the current subscribers.
     */
    public final void registerListeners() {
        SdkCore sdk = SdkCore.instance;
        sdk.subscribers.uploadLogsSubscriber.addListener(serverCommNotifier);
        sdk.subscribers.serverCommSubscriber.addListener(serverCommNotifier);
        sdk.subscribers.jobList.addListener(serverCommNotifier);
        sdk.subscribers.cacheSubscriber.addListener(cacheNotifier);
        sdk.subscribers.reportQueue.post(reportNotifier);
        sdk.subscribers.serverHeatMapsSubscriber.addListener(heatMapNotifier);
        sdk.subscribers.jobExecutorSubscriber.post(jobExecutionNotifier);
        sdk.subscribers.reportQueue.post(jobExecutionNotifier);
        sdk.subscribers.logWriterSubscriber.addListener(logWriterNotifier);
        sdk.subscribers.connectivitySubscriber.addListener(this.connectivityTestNotifier);
        sdk.subscribers.permissionSubscriber.addListener(this.permissionNotifier);
    }

    /**
     * App listeners attach to the internal notifier, not to the SDK subscriber. They therefore
     * stay in place when registerListeners attaches the same notifiers again after a service
     * restart.
     */
    public void addCacheListener(CacheListener listener) {
        SdkCore core = SdkCore.instance;
        this.cacheNotifier.addListener(listener);
    }

    public void addConnectivityTestListener(ConnectivityTestListener listener) {
        SdkCore core = SdkCore.instance;
        this.connectivityTestNotifier.addListener(listener);
    }

    public void addHeatMapListener(HeatMapListener listener) {
        SdkCore core = SdkCore.instance;
        this.heatMapNotifier.addListener(listener);
    }

    /**
     * The other add methods change their notifier on the calling thread. This one hands an AddTask
     * to the job execution queue's executor, which makes the change.
     */
    public void addJobExecutionListener(JobExecutionListener listener) {
        SdkCore core = SdkCore.instance;
        EventQueue queue = this.jobExecutionNotifier;
        queue.executor.execute(new AddTask(queue, listener));
    }

    public void addLogWriterAgentListener(LogWriterAgentListener listener) {
        SdkCore core = SdkCore.instance;
        this.logWriterNotifier.addListener(listener);
    }

    public void addPermissionListener(PermissionListener listener) {
        SdkCore core = SdkCore.instance;
        this.permissionNotifier.addListener(listener);
    }

    public void addReportListener(ReportListener listener) {
        SdkCore core = SdkCore.instance;
        this.reportNotifier.addListener(listener);
    }

    public void addServerCommListener(ServerCommListener listener) {
        SdkCore core = SdkCore.instance;
        this.serverCommNotifier.addListener(listener);
    }

    /**
     * Logs through the core when the core and its log manager exist, then starts MelteMexService
     * by explicit class name on the application context. From Android O onward a background start
     * has to use startForegroundService, and the service must then call startForeground. Returns
     * true when the platform returns a component name and false when it returns null.
     */
    public boolean startMelteMexService() {

        SdkCore core = SdkCore.instance;
        if (core != null) {
            LogManager logging = core.logManager;
            if (logging != null) {
                logging.defaultTarget.log("NxActivity: connect");
            }
        }

        Intent intent = new Intent();
        intent.setClassName(appContext, MelteMexService.class.getName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return appContext.startForegroundService(intent) != null;
        }
        return appContext.startService(intent) != null;
    }

    /**
     * Cancels a config download that is in progress. Under the gpsSink lock it interrupts the
     * worker thread and clears the downloading, force-refresh and refreshed flags.
     * releaseNetworkLockIfIdle runs whether or not a download was active. Without SdkCore it does
     * nothing.
     */
    public void cancelRefreshConfig() {
        SdkCore core = SdkCore.instance;
        if (core != null) {
            ServiceLogic gpsSink = core.defaultService.gpsSink;
            synchronized (gpsSink) {
                if (gpsSink.downloadingConfig) {
                    gpsSink.workerThread.interrupt();
                    gpsSink.downloadingConfig = false;
                    gpsSink.forceRefresh = false;
                    gpsSink.configRefreshed = false;
                }
                gpsSink.releaseNetworkLockIfIdle();
            }
        }
    }

    /**
     * Cancels only when the executor exists and reports that it is running. The gpsSink lock is
     * the same one the running-job and progress getters hold while they read the executor.
     */
    public void cancelRunningJob() {
        SdkCore core = SdkCore.instance;
        if (core != null) {
            synchronized (core.defaultService.gpsSink) {
                JobExecutorAgent executor = core.components.jobExecutor;
                if (executor != null && executor.isRunning()) {
                    core.components.jobExecutor.cancelCurrentJob();
                }
            }
        }
    }

    /**
     * Only raises the cancelled flag on ServerSync. The next startDownloadingUpdate that starts a
     * worker sets the flag back to false.
     */
    public void cancelUpdateDownload() {
        SdkCore sdk = SdkCore.instance;
        if (sdk != null) {
            ServerSync serverSync = sdk.components.serverSync;
            serverSync.cancelled = true;
        }
    }

    /**
     * Lists the current client's stored jobs as Job wrappers. Each stored job is reloaded as a
     * ResourceSpec by its id, and jobs whose spec loads as null are left out. Without SdkCore the
     * list is empty; the method never returns null.
     */
    public List<Job> getClientJobs() {
        SdkCore sdk = SdkCore.instance;
        List<Job> result = new LinkedList<Job>();
        if (sdk != null) {
            JobStore legacyJobStore = sdk.repositories.jobStore;
            Client client = legacyJobStore.app.repositories.clientService.getCurrentClient();
            for (ch.dorlevan.meltemex.core.persistence.entities.Job dbJob : legacyJobStore.getJobsForClient(client)) {
                ResourceSpec job = sdk.repositories.jobStore.loadLicense(dbJob.getJobId());
                if (job != null) {
                    result.add(new Job(job));
                }
            }
        }
        return result;
    }

    /**
     * Returns the debug log level from preferences once SdkCore exists. Before that it returns the
     * fixed value 3 without reading preferences.
     */
    public int getDiagnosticLogs() {
        if (SdkCore.instance != null) {
            int diagnosticLevel = Preferences.getDebugLogLevel();
            return diagnosticLevel;
        }

        return 3;
    }

    /**
     * Gives the fraction of the whole job that is done. Each cycle is worth 1/cycleCount, each
     * task within a cycle 1/(cycleCount*taskCount), and each finished repetition a 1/repetitions
     * slice of that task's share. Returns 0.0 when the SDK, the executor, the spec, the cycle or
     * task count, or the repetition count is missing. Returns 1.0 when the repetition count is 0.
     */
    public float getJobProgress() {
        SdkCore core = SdkCore.instance;
        if (core != null) {
            ServiceLogic gpsSink = core.defaultService.gpsSink;
            synchronized(gpsSink) {
                JobExecutorAgent executor = core.components.jobExecutor;
                if (executor != null) {
                    JobSnapshot snapshot = executor.getSnapshot();
                    if (snapshot.spec != null && snapshot.cycleCount != null && snapshot.taskCount != null) {
                        if (snapshot.taskRepetitions != null) {
                            int repetitions = snapshot.taskRepetitions;
                            TaskSpec task = snapshot.currentTaskSpec;
                            // SMS tasks take their repetition count from the wrapped loop spec
                            if (task != null && task.getTechnologies().contains(ReportTaskType.SmsA)) {
                                // These casts require an SMS task spec to be a DelegatingSpec
                                // whose inner spec is a LoopSpec. Any other shape throws
                                // ClassCastException out of this method.
                                LoopSpec loop = (LoopSpec)((DelegatingSpec)snapshot.currentTaskSpec).inner;
                                repetitions = loop.repetitions;
                            }
                            
                            float job = 1.0f;
                            
                            if (repetitions != 0) {
                                float percentageForCycles = 1.0f / snapshot.cycleCount.intValue();
                                float percentageForTasks = 1.0f / snapshot.taskCount.intValue();
                                float percentageForRepetitions = 1.0f / repetitions;
                                
                                float scurrentCycle = (snapshot.currentCycle != null ? snapshot.currentCycle.intValue() : 0) * percentageForCycles;
                                float percentageForTaskInCycle = percentageForCycles * percentageForTasks;
                                float scurrentTask = (snapshot.currentTask != null ? snapshot.currentTask.intValue() : 0) * percentageForTaskInCycle;
                                int currentRepetitionIdx = snapshot.currentRepetition != null ? snapshot.currentRepetition.intValue() : 0;
                                
                                // Example: cycleCount 2, taskCount 4, repetitions 5, currentCycle
                                // 1, currentTask 2 and currentRepetition 3 give 1*0.5 + 2*0.125 +
                                // 0.125*0.2*3 = 0.5 + 0.25 + 0.075 = 0.825. A null current cycle,
                                // task or repetition counts as 0.
                                job = scurrentCycle + scurrentTask + percentageForTaskInCycle * percentageForRepetitions * currentRepetitionIdx;
                            }
                            
                            return job;
                        }
                    }
                }
            }
        }
        
        return 0.0f;
    }

    /**
     * Wraps the traffic ticker's current bucket in a new Cache on each call. Returns null when
     * SdkCore or a current bucket is missing.
     */
    public Cache getLatestCache() {
        SdkCore core = SdkCore.instance;
        if (core != null) {
            Bucket bucket = core.ticker.current;
            if (bucket != null) {
                Cache cache = new Cache(bucket);
                return cache;
            }
        }
        return null;
    }

    /**
     * Builds the RunningJob from the executor snapshot's spec and current cycle while gpsSink is
     * held, so it reflects that moment. Returns null when SdkCore, its components or the executor
     * is missing, or when the snapshot has no spec.
     */
    public RunningJob getRunningJob() {
        SdkCore core = SdkCore.instance;
        if (core != null) {
            ServiceLogic gpsSink = core.defaultService.gpsSink;
            synchronized(gpsSink) {
                SdkCore.Components components = core.components;
                if (components != null) {
                    JobExecutorAgent executor = components.jobExecutor;
                    if (executor != null) {
                        JobSnapshot snapshot = executor.getSnapshot();
                        if (snapshot.spec != null) {
                            Integer cycle = snapshot.currentCycle;
                            RunningJob job = new RunningJob(snapshot.spec, cycle);
                            return job;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Describes the current task. The job spec's next group spec is indexed by currentTask to find
     * that task's loop spec. Returns null when there is no current task spec or index. Any
     * exception while resolving, such as an index outside the group's children, is logged and also
     * gives null.
     */
    public RunningTask getRunningTask() {
        SdkCore core = SdkCore.instance;
        if (core != null) {
            ServiceLogic gpsSink = core.defaultService.gpsSink;
            synchronized(gpsSink) {
                JobExecutorAgent executor = core.components.jobExecutor;
                if (executor != null) {
                    try
                    {
                        JobSnapshot snapshot = executor.getSnapshot();
                        if (snapshot.currentTaskSpec == null) {
                            return null;
                        }
                        GroupSpec group = snapshot.spec.getNextGroupSpec();
                        if (snapshot.currentTask == null) {
                            return null;
                        }
                        LoopSpec loop = group.children.get(snapshot.currentTask).getNextLoopSpec();
                        RunningTask task = new RunningTask(snapshot.currentTaskSpec, loop, snapshot.currentCycle, snapshot.currentTask);
                        return task;
                    }
                    catch (Exception exc) {
                        core.logManager.defaultTarget.logError(exc);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a new ServerConfiguration on each call; nothing from SdkCore is passed to it.
     */
    public ServerConfiguration getServerConfiguration() {

        SdkCore core = SdkCore.instance;

        ServerConfiguration sc = new ServerConfiguration();
        return sc;
    }

    /**
     * Gives the fraction of the current task that is done: finished repetitions divided by the
     * repetition count, with the same SMS override as getJobProgress. Unlike getJobProgress, it
     * needs only a spec and a repetition count, not the cycle and task counts.
     */
    public float getTaskProgress() {
        SdkCore core = SdkCore.instance;
        if (core != null) {
            ServiceLogic gpsSink = core.defaultService.gpsSink;
            synchronized(gpsSink) {
                JobExecutorAgent executor = core.components.jobExecutor;
                if (executor != null) {
                    JobSnapshot snapshot = executor.getSnapshot();
                    if (snapshot.spec != null) {
                        if (snapshot.taskRepetitions != null) {
                            int repeats = snapshot.taskRepetitions;
                            TaskSpec task = snapshot.currentTaskSpec;
                            if (task != null && task.getTechnologies().contains(ReportTaskType.SmsA)) {
                                LoopSpec loopSpec = (LoopSpec)((DelegatingSpec)snapshot.currentTaskSpec).inner;
                                repeats = loopSpec.repetitions;
                            }

                            float progress = 1.0f;

                            if (repeats != 0) {
                                int currentRepetitionIdx = snapshot.currentRepetition != null ? snapshot.currentRepetition.intValue() : 0;

                                float percentageForRepeatsCount =  1.0f / repeats;

                                // Example: 4 repetitions and currentRepetition 1 give 0.25 * 1 =
                                // 0.25. With 0 repetitions the method returns 1.0 instead.
                                progress = percentageForRepeatsCount * currentRepetitionIdx;
                            }
                            return progress;
                        }
                    }
                }
            }
        }
        return 0.0f;
    }

    /**
     * Returns the static WallManager instance; SdkCore is not consulted.
     */
    public IWall getWallAPI() {
        return WallManager.instance;
    }

    /**
     * Reads the log agent flag under the gpsSink lock, the same lock the stop and cancel methods
     * hold. Returns false when SdkCore or its components are missing.
     */
    public boolean isBuildingLogFiles() {
        SdkCore core = SdkCore.instance;
        if (core != null && core.components != null) {
            ServiceLogic gpsSink = core.defaultService.gpsSink;
            boolean building = false;
            synchronized(gpsSink) {
                building = gpsSink.logAgentRunning;
            }
            return building;
        }
        return false;
    }

    /**
     * True only when SdkCore, its components and the call state monitor all exist and the
     * monitor's inCall flag is set. No lock is taken.
     */
    public boolean isCallInCourse() {
        SdkCore core = SdkCore.instance;
        if (core != null) {
            SdkCore.Components components = core.components;
            if (components != null) {
                CallStateMonitor callMonitor = components.callStateMonitor;
                if (callMonitor != null) {
                    return callMonitor.inCall;
                }
            }
        }
        return false;
    }

    /**
     * Reports the SdkCore.initialized flag. startConnectivityTest sets this flag for the whole run
     * of its tests and clears it afterwards.
     */
    public boolean isExecutingConnectivityTest() {
        return SdkCore.initialized.get();
    }

    /**
     * True when the location provider returns an IMSI at the moment of the call; the value itself
     * is not kept.
     */
    public boolean isImsiAvailable() {
        SdkCore core = SdkCore.instance;
        if (core != null)
        {
            return core.locationProvider.getImsi() != null;
        }

        return false;
    }

    /**
     * Reads the flag that cancelRefreshConfig clears, under the same gpsSink lock.
     */
    public boolean isRefreshingConfig() {
        SdkCore core = SdkCore.instance;
        if (core != null && core.components != null) {
            ServiceLogic gpsSink = core.defaultService.gpsSink;
            boolean downloading = false;
            synchronized(gpsSink) {
                downloading = gpsSink.downloadingConfig;
            }
            return downloading;
        }
        return false;
    }
    
    /**
     * Reads the flag that stopSendingLogFiles clears, under the same gpsSink lock.
     */
    public boolean isSendingLogFiles() {
        SdkCore core = SdkCore.instance;
        if (core != null && core.components != null) {
            ServiceLogic gpsSink = core.defaultService.gpsSink;
            boolean sending = false;
            synchronized(gpsSink) {
                sending = gpsSink.sendingLogs;
            }
            return sending;
        }
        return false;
    }

    /**
     * True only when the YouTube app is installed and its versionCode is 103457134 or lower. A
     * missing package is caught and reported as false. requireNonNull throws NullPointerException
     * before the package check when components has no identity.
     */
    public boolean isSupportedYoutubePlayer()
    {
        SdkCore core = SdkCore.instance;
        boolean supported = false;
        if (core != null) {
            Objects.requireNonNull(core.components.identity);
            try {
                int version = SdkCore.instance.context.getPackageManager().getPackageInfo("com.google.android.youtube", 0).versionCode;
                if (version <= 103457134) {
                    supported = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return supported;
    }

    /**
     * Reads show_collect_dialog with a default of true, then stores false. A fresh install
     * therefore gets true on the first call and false on later calls unless something stores true
     * again. Both preference calls use SdkCore.instance's context, so the SDK must exist.
     */
    public boolean mustShowCollectDataDialog() {
        boolean showCollectDialog = Preferences.getBoolean("show_collect_dialog", true, SdkCore.instance.context);
        Preferences.putBoolean("show_collect_dialog", false, SdkCore.instance.context);
        return showCollectDialog;
    }

    /**
     * Records a user feedback event. Under the flushTarget lock it loads the current client and
     * that client's config, and picks a session based on EULA acceptance and the two session
     * permissions. When a session is picked, a FeedbackReport tied to it is stored and report
     * listeners are notified. Nothing happens when the SDK or flushTarget is missing.
     */
    public void notifyUserEvent(UserFeedback feedback) {
        SdkCore sdk = SdkCore.instance;
        if (sdk != null) {
            PassiveSessionManager flushTarget = sdk.defaultService.flushTarget;
            if (flushTarget != null) {
                UserFeedbackEvent event = feedback.coreFeedback;
                synchronized(flushTarget) {
                    Client client = flushTarget.nxState.repositories.clientService.getCurrentClient();
                    Config config = flushTarget.nxState.repositories.configService.getOrCreateConfig(client.getInstallId());
                    boolean passiveSessionsAllowed = config.getPassiveSessionsAllowed();
                    boolean feedbackSessionsAllowed = config.getFeedbackSessionsAllowed();
                    boolean start = false;
                    Session session = null;
                    // Three paths. If the EULA is accepted and passive sessions are allowed, the
                    // event goes into the running passive session. Otherwise, if feedback sessions
                    // are allowed, a separate feedback session starts, whether or not the EULA was
                    // accepted. Otherwise no session is chosen and nothing is stored.
                    if (Preferences.isEulaAccepted()) {
                        if (passiveSessionsAllowed) {
                            start = true;

                            GeneralEventReport logEvent = new GeneralEventReport(event);
                            List<GeneralEventReport> events = new LinkedList<GeneralEventReport>();
                            events.add(logEvent);
               
                            LogDatabase database = flushTarget.database.sessionState;
                            // Writes the feedback as a located event into the passive session's
                            // log database as well. The cast binds tighter than the
                            // multiplication, so secsElapsed is converted to int first and then
                            // multiplied by 1000 in int arithmetic.
                            flushTarget.logLocatedEventList(events, database.events, database.locatedEvents, (int) flushTarget.secsElapsed * 1000);
                            
                            flushTarget.nxState.repositories.sessionManager
                            .assignPartTrigger(flushTarget.session, TriggerReason.Feedback);
                            
                            // Marks the passive session as pending with count 2, after tagging its
                            // part with the Feedback trigger. sendPartialLogFile uses the same
                            // flag with count 0 and a Manual trigger.
                            flushTarget.pendingFlag.set(true);
                            flushTarget.pendingCount.set(2);
                            session = flushTarget.session;
                        } else if (feedbackSessionsAllowed) {
                            start = true;
                            FeedbackSessionManager feedbackSessionStarter = new FeedbackSessionManager();                            
                            session = feedbackSessionStarter.startFeedbackSession(event);
                        }
                    } else if (feedbackSessionsAllowed) {
                        start = true;
                        FeedbackSessionManager feedbackSessionStarter = new FeedbackSessionManager();                            
                        session = feedbackSessionStarter.startFeedbackSession(event);
                    }
                    
                    // A FeedbackReport is written only when a path picked a non-null session. It
                    // is built under the sequence counter lock, then staged and flushed at once,
                    // and MSG_NEW_FEEDBACK_LIST is posted to the report queue so that report
                    // listeners learn of the new entry.
                    if (start && session != null) {
                        synchronized(flushTarget.nxState.defaultService.sequenceCounter) {
                            FeedbackReport userFeedbackReport = 
                                    flushTarget.nxState.defaultService.sequenceCounter.feedbackReports.newEntity();
                            
                            // Prefers the time the user reported and falls back to the event's own
                            // millisecond timestamp. Either value is stored as a decimal string.
                            if (event.reportedTimestamp != null) {
                                userFeedbackReport.setTimestamp(String.valueOf(event.reportedTimestamp));
                            }
                            else {
                                userFeedbackReport.setTimestamp(String.valueOf(event.getTimestampMillis()));
                            }
                            
                            userFeedbackReport.setFeedbackEvent(event.feedbackType);
                            if (event.callType != null) {
                                userFeedbackReport.setFeedbackType(event.callType);
                            }
                            
                            userFeedbackReport.setInstallId(client.getInstallId());
                            
                            // The event's position is used only when both latitude and longitude
                            // are present; a lone coordinate is ignored.
                            if (event.latitude != null && event.longitude != null) {
                                userFeedbackReport.setLatitude(event.latitude);
                                userFeedbackReport.setLongitude(event.longitude);
                                userFeedbackReport.setHorizontalAccuracy(event.accuracy);
                            } else {
                                // fall back to the location of the latest cache
                                userFeedbackReport.setLatitude(flushTarget.nxState.ticker.current.locationFix.latitude);
                                userFeedbackReport.setLongitude(flushTarget.nxState.ticker.current.locationFix.longitude);
                                userFeedbackReport.setHorizontalAccuracy(flushTarget.nxState.ticker.current.locationFix.accuracy);
                            }
                            
                            userFeedbackReport.setSessionId(session.getSessionId());
                            if (event.comment != null) {
                                userFeedbackReport.setDescription(event.comment);
                            }
                            
                            flushTarget.nxState.defaultService.sequenceCounter.feedbackReports.stage(userFeedbackReport);
                            flushTarget.nxState.defaultService.sequenceCounter.feedbackReports.flush();

                            // Delivered by a SubscriberRunnable on the report queue's executor
                            // rather than on this thread.
                            EventData eventData = new EventData(ReportSubscriber.ReportMessage.MSG_NEW_FEEDBACK_LIST);
                            EventQueue eventQueue = flushTarget.nxState.subscribers.reportQueue;
                            eventQueue.executor.execute(new SubscriberRunnable(eventQueue, eventData));
                            
                        }
                    }
                    
                }
            }
        }
    }

    /**
     * Builds a DebugPanel only when the debug log level is 0. The panel gets the IMSI of the
     * latest cache, or null when there is no cache. Any other level returns null.
     */
    public ViewGroup obtainSettingsDebugView(Activity arg) {
        int debugLevel = Preferences.getDebugLogLevel();
        if (debugLevel == 0) {
            String imsi = null;
            Cache cache = this.getLatestCache();
            if (cache != null) {
                imsi = cache.getImsi();
            }
            DebugPanel panel = new DebugPanel(arg, imsi);
            return panel;
        }
        return null;
    }

    /**
     * Only asks gpsSink to reload. isRefreshingConfig reports the download state and
     * cancelRefreshConfig stops it.
     */
    public void refreshConfig() {
        SdkCore core = SdkCore.instance;
        if (core != null) {
            core.defaultService.gpsSink.requestReloadConfig();
        }
    }

    /**
     * Detaches the heat map from one GoogleMap, found by the same hash-code key that setOverlay
     * uses. Does nothing when that map has no overlay entry.
     */
    public void releaseMapViewOverlays(GoogleMap googleMap) {

        synchronized (overlays) {
            String key = String.valueOf(googleMap.hashCode());
            HeatMapTileOverlay overlay = this.overlays.get(key);

            if (overlay != null) {
                if (overlay.tileOverlay != null) {
                    overlay.tileOverlay.remove();
                }
                overlay.tileOverlay = null;
                // clearIntervalSeconds goes to Integer.MAX_VALUE here, and back to 60 when
                // setOverlay adds a new tile overlay. The refresh handler is removed from the
                // cache subscriber so that cache events no longer reach this overlay.
                overlay.clearIntervalSeconds = Integer.MAX_VALUE;

                RefreshHandler handler = overlay.refreshHandler;
                if (handler != null) {
                    SdkCore.instance.subscribers.cacheSubscriber.removeListener(handler);
                    overlay.refreshHandler = null;
                }

                // Both map entries are dropped, so a later setOverlay on the same map builds a
                // fresh HeatMapTileOverlay and tile overlay.
                this.overlays.remove(key);
                this.tileOverlays.remove(key);
            }
        }
    }

    /**
     * Removes from the internal notifier only; the notifier itself stays registered with the SDK
     * subscriber.
     */
    public void removeCacheListener(CacheListener listener) {
        SdkCore core = SdkCore.instance;
        this.cacheNotifier.removeListener(listener);
    }

    public void removeConnectivityTestListener(ConnectivityTestListener listener) {
        SdkCore core = SdkCore.instance;
        this.connectivityTestNotifier.removeListener(listener);
    }

    public void removeHeatMapListener(HeatMapListener listener) {
        SdkCore core = SdkCore.instance;
        this.heatMapNotifier.removeListener(listener);
    }

    /**
     * Goes to the same executor as addJobExecutionListener's AddTask, so an add followed by a
     * remove is handed over in that order.
     */
    public void removeJobExecutionListener(JobExecutionListener listener) {
        SdkCore core = SdkCore.instance;
        EventQueue queue = this.jobExecutionNotifier;
        queue.executor.execute(new RemoveTask(queue, listener));
    }

    public void removeLogWriterAgentListener(LogWriterAgentListener listener) {
        SdkCore core = SdkCore.instance;
        this.logWriterNotifier.removeListener(listener);
    }

    public void removePermissionListener(PermissionListener listener) {
        SdkCore core = SdkCore.instance;
        this.permissionNotifier.removeListener(listener);
    }

    public void removeReportListener(ReportListener listener) {
        SdkCore core = SdkCore.instance;
        this.reportNotifier.removeListener(listener);
    }

    public void removeServerCommListener(ServerCommListener listener) {
        SdkCore core = SdkCore.instance;
        this.serverCommNotifier.removeListener(listener);
    }

    /**
     * Uses the same gate as requestPhoneNumberIfNeeded, a user id method of 6 and no stored phone
     * number, but opens the manual entry dialog directly instead of the hint picker.
     */
    public void requestManualPhoneNumberIfNeeded(final FragmentManager arg) {
         
        int userIdMethod = NxConfig.GetUserIdMethod();
        if (userIdMethod == 6)
        {
            SdkCore core = SdkCore.instance;
            PhoneNumberManager manager = core.phoneNumberManager;
            String phone = manager.getPhoneNumber();
            if (phone == null) showManualPhoneDialog(arg);
        }
    }

    /**
     * Handles results for request code 1000, the code requestPhoneNumberIfNeeded uses for the hint
     * picker. Result codes 1001, 1002 and 0 (Activity.RESULT_CANCELED) fall back to the manual
     * dialog. -1 (Activity.RESULT_OK) stores the id of the returned Credential as the phone
     * number. Other result codes and other request codes do nothing.
     */
    public void requestPhoneNumberAnswer(final FragmentManager fragmentManager, int requestCode, int resultCode, Intent data) {

        if (requestCode == 1000) {
            if (resultCode == 1001 || resultCode == 1002 || resultCode == 0) {
                showManualPhoneDialog(fragmentManager);
            }
            else {
                PhoneNumberManager numberManager = SdkCore.instance.phoneNumberManager;
                Objects.requireNonNull(numberManager);
                if (requestCode == 1000 && resultCode == -1) {
                    Credential credential = (Credential) data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                    numberManager.setPhoneNumber(credential.getId());
                }
            }
        }
    }

    /**
     * Launches the Google credentials hint picker so the user can choose a phone number. This
     * happens only when the user id method is 6 and no phone number is stored yet. The picker
     * result comes back through the activity, and requestPhoneNumberAnswer handles it.
     */
    public void requestPhoneNumberIfNeeded(final Activity activity) {
        
        int userIdMethod = NxConfig.GetUserIdMethod();
        if (userIdMethod == 6)
        {
            SdkCore core = SdkCore.instance;
            PhoneNumberManager numberManager = core.phoneNumberManager;
            String phone = numberManager.getPhoneNumber();
            if (phone == null) { // call this only if the phone has not been set yet
                // The GoogleApiClient and its callbacks are built once and kept on the
                // PhoneNumberManager. Later calls reuse the client that was built with the first
                // activity.
                if (numberManager.connectionCallbacks == null) {
                    numberManager.connectionCallbacks = numberManager.new GoogleApiCallbacks();
                    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
                    builder.addConnectionCallbacks(numberManager.connectionCallbacks);
                    builder.addOnConnectionFailedListener(numberManager.connectionCallbacks);
                    builder.addApi(Auth.CREDENTIALS_API);
                    numberManager.apiClient = builder.build();
                }
                CredentialPickerConfig pickerConfig = new CredentialPickerConfig.Builder()
                        .setShowAddAccountButton(false)
                        .setShowCancelButton(true)
                        .setPrompt(CredentialPickerConfig.Prompt.CONTINUE)
                        .build();
                // Asks for phone number hints only. Email identifiers are turned off, and the
                // picker shows a cancel button but no add-account button.
                HintRequest request = new HintRequest.Builder()
                        .setHintPickerConfig(pickerConfig)
                        .setEmailAddressIdentifierSupported(false)
                        .setPhoneNumberIdentifierSupported(true)
                        .build();
                PendingIntent pendingIntent = Auth.CredentialsApi.getHintPickerIntent(numberManager.apiClient, request);
                try {
                    // Request code 1000 is what requestPhoneNumberAnswer expects. A
                    // SendIntentException is only printed, which leaves no number stored and no
                    // dialog shown.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1000, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the job's license spec by id and starts it through gpsSink under its lock, returning
     * startJob's result. Returns false without SdkCore or its components.
     */
    public boolean run(Job job) {
        SdkCore core = SdkCore.instance;
        if (core != null && core.components != null) {
            ServiceLogic gpsSink = core.defaultService.gpsSink;
            synchronized(gpsSink) {
                JobStore jobStore = core.repositories.jobStore;
                ResourceSpec resource = jobStore.loadLicense(job.getJobId());
                // default - SessionTrigger.Onebutton
                SessionTrigger trigger = resource.config == LicenseType.QoS ? SessionTrigger.Manual : SessionTrigger.Onebutton; 
                return core.defaultService.gpsSink.startJob(resource, trigger);
            }
        }

        return false;
    }

    /**
     * Starts log sending through gpsSink. isSendingLogFiles reports it and stopSendingLogFiles
     * interrupts it.
     */
    public void sendLogFiles() {
        SdkCore core = SdkCore.instance;
        if (core != null && core.components != null) {
            core.defaultService.gpsSink.startSendingLog();
        }
    }

    /**
     * Asks the passive session manager to flush the current session part. It sets the pending flag
     * with count 0 and tags the part with a Manual trigger. Returns false when there is no session
     * or no SDK. An IllegalStateException is logged and reported as true.
     */
    public boolean sendPartialLogFile() {
        SdkCore core = SdkCore.instance;
        if (core != null && core.components != null) {
            BaseService service = core.defaultService;
            if (service != null) {
                try {
                    PassiveSessionManager monitor = service.flushTarget;
                    boolean flush = monitor.session != null;
                    if (flush) {
                        monitor.pendingFlag.set(true);
                        monitor.pendingCount.set(0);
                        monitor.nxState.repositories.sessionManager.assignPartTrigger(monitor.session, TriggerReason.Manual);
                    }
                    return flush;
                } catch (IllegalStateException exc) {
                    core.logManager.defaultTarget.logError(exc);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns permissions the app has just been granted into permission monitor actions. Does
     * nothing when SdkCore or the array is null.
     */
    public void setGrantedPermissions(String[] permissions) {
        SdkCore core = SdkCore.instance;
        if (core != null && permissions != null) {
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(permissions));

            // READ_PHONE_STATE is checked first, and location is checked only when phone state is
            // absent from the array. An array holding both therefore triggers only the phone state
            // action. Each action is requested only if the permission is actually granted now.
            if (list.contains("android.permission.READ_PHONE_STATE")) {
                if (PermissionChecker.hasPhoneStatePermission(appContext)) {
                    core.permissionMonitor.requestPermissionAction(PermissionType.ReadPhoneState);
                }
            }
            else if (list.contains("android.permission.ACCESS_FINE_LOCATION")) {
                if (PermissionChecker.hasLocationPermission(appContext)) {
                    core.permissionMonitor.requestPermissionAction(PermissionType.Location);
                }
            }
        }
    }

    /**
     * Applies a heat-map style to a GoogleMap. It creates the per-map HeatMapTileOverlay on first
     * use and applies a config for the chosen network type and colour mode. It then either adds a
     * tile overlay to the map or, when one exists, clears its tile cache so tiles are drawn again.
     * A null map returns at once.
     */
    public void setOverlay(GoogleMap googleMap, final Types.OverlayType overlayType) {

        synchronized (overlays) {
            if (googleMap == null) {
                return;
            }
            final String key = String.valueOf(googleMap.hashCode());
            HeatMapTileOverlay overlay = this.overlays.get(key);
            if (overlay == null) {
                overlay = new HeatMapTileOverlay();
                overlays.put(key, overlay);
            }

            NetworkType networkType = NetworkType.Aggregated;
            // the first four overlay types use RGB tiles, the next four dB tiles
            boolean rgbColors = false;
            // Example: ordinal 5 selects _3g with dB tiles, and ordinal 3 keeps Aggregated with
            // RGB tiles. Ordinals above 7 set networkType to null, so no config is applied, but a
            // missing tile overlay is still added below.
            switch (overlayType.ordinal()) {
            case 0:
                networkType = NetworkType._2g;
                rgbColors = true;
                break;
            case 1:
                networkType = NetworkType._3g;
                rgbColors = true;
                break;
            case 2:
                networkType = NetworkType._4g;
                rgbColors = true;
                break;
            case 3:
                rgbColors = true;
                break;
            case 4:
                networkType = NetworkType._2g;
                break;
            case 5:
                networkType = NetworkType._3g;
                break;
            case 6:
                networkType = NetworkType._4g;
                break;
            case 7:
                break;
            default:
                networkType = null;
                break;
            }

            if (networkType != null) {
                if (rgbColors) {
                    final NetworkType selected = networkType;
                    // Each getOptions and getSource call builds a new BlankTile and
                    // HeatMapTileLoader. The final copy of networkType lets the anonymous class
                    // capture it.
                    overlay.applyConfig(new OverlayConfig()
                    {
                        @Override
                        public TileOptions getOptions() {
                            return new BlankTile(BlankTile.ColorMode.Rgb);
                        }

                        @Override
                        public TilePointSource getSource() {
                            return new HeatMapTileLoader(selected);
                        }

                    });
                }
                else {
                    final NetworkType selected = networkType;
                    overlay.applyConfig(new OverlayConfig()
                    {
                        @Override
                        public TileOptions getOptions() {
                            return new BlankTile(BlankTile.ColorMode.Db);
                        }

                        @Override
                        public TilePointSource getSource() {
                            return new HeatMapTileLoader(selected);
                        }

                    });
                }
            }

            // With no tile overlay recorded for this map, a new one is added that draws from the
            // overlay's tile provider. Its clear interval is set to 60 seconds, and a
            // RefreshHandler is attached to the cache subscriber only when none is attached yet.
            if (this.tileOverlays.get(key) == null) {
                TileOverlayOptions opts = new TileOverlayOptions();
                HeatMapTileProvider tileProvider = overlay.tileProvider;
                opts.tileProvider(tileProvider);

                TileOverlay tileOverlay = googleMap.addTileOverlay(opts);

                overlay.tileOverlay = tileOverlay;
                overlay.clearIntervalSeconds = 60;

                if (overlay.refreshHandler == null) {
                    overlay.refreshHandler = overlay.new RefreshHandler();
                    SdkCore.instance.subscribers.cacheSubscriber.addListener(overlay.refreshHandler);
                }
                // When the map returns no overlay the stored value is null. The next call then sees
                // no entry and tries to create the overlay again.
                tileOverlays.put(key, tileOverlay);
            }
            else if (SdkCore.instance != null) {
                // The existing tile overlay's cache is cleared on the main looper so the config
                // applied above is drawn. The runnable looks the overlay up again when it runs,
                // after the overlays lock has been released.
                Handler handler = new Handler(SdkCore.instance.context.getMainLooper());

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        TileOverlay current = MelteMex.this.tileOverlays.get(key);
                        Objects.requireNonNull(current);
                        // clear the tile cache so the tiles get redrawn
                        current.clearTileCache();
                    }
                });
            }
        }
    }

    /**
     * Stores the version to skip under skip_version. It needs SdkCore.instance for its context.
     */
    public void setSkipUpdate(String version) {
        Long lastSendLogCheck = Preferences.lastSendLogCheckCache;
        Preferences.putString("skip_version", version, SdkCore.instance.context);
    }

    /**
     * Passes the WebView to the child task of the executor's current job through that job's
     * message queue. Nothing is sent when the job has no dispatcher or no child, and no lock is
     * taken.
     */
    public void setWebView(WebView webview) {
        SdkCore core = SdkCore.instance;
        if (core != null) {
            JobTask job = core.components.jobExecutor.job;
            WebViewHolder holder = new WebViewHolder(webview, "");
            MessageQueue dispatcher = job.dispatcher;
            if (dispatcher != null) {
                JobTask child = job.child;
                if (child != null) {
                    dispatcher.enqueue(job, child, holder);
                }
            }
        }
    }

    /**
     * Same path as setWebView, carrying the player in a PlayerAttachEvent with an empty reason.
     */
    public void setYouTubePlayer(YouTubePlayer youTubePlayer) {
        SdkCore core = SdkCore.instance;
        if (core != null) {
            JobTask job = core.components.jobExecutor.job;
            PlayerAttachEvent e = new PlayerAttachEvent(youTubePlayer, "");
            MessageQueue dispatcher = job.dispatcher;
            if (dispatcher != null) {
                JobTask child = job.child;
                if (child != null) {
                    dispatcher.enqueue(job, child, e);
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled and reports back through a PhoneSubmitHandler bound to this
     * object. It is shown only while not already visible, so repeated calls do not stack dialogs.
     */
    public void showManualPhoneDialog(FragmentManager manager) {
        
        if (manualPhoneDialog == null) {
            manualPhoneDialog = new PhoneNumberDialogFragment();
            manualPhoneDialog.setCancelable(false);
            manualPhoneDialog.listener = new PhoneSubmitHandler(this);
        }

        if (!manualPhoneDialog.isVisible()) {
            manualPhoneDialog.show(manager, null);
        }
    }

    /**
     * Runs four connectivity tests one after another on the calling thread, which blocks until the
     * run ends: network connectivity, network availability, signal strength, then internet
     * connectivity. MSG_START and MSG_END messages bracket the run on the connectivity subscriber.
     * Returns true when a run happened, and false without SdkCore or when another run holds the
     * flag.
     */
    public boolean startConnectivityTest() {

        SdkCore core = SdkCore.instance;
        if (core != null) {
            ConnectivityTestMonitor test = new ConnectivityTestMonitor();

            NetworkConnectivityTest networkConnectivityTest = new NetworkConnectivityTest();
            test.addTest(networkConnectivityTest);

            NetworkAvailabilityTest networkAvailabilityTest = new NetworkAvailabilityTest();
            test.addTest(networkAvailabilityTest);

            SignalStrengthTest signalStrengthTest = new SignalStrengthTest();
            test.addTest(signalStrengthTest);

            InternetConnectivityTest internetConnectivityTest = new InternetConnectivityTest();
            test.addTest(internetConnectivityTest);

            synchronized (test) {
                // getAndSet guards the run so only one happens at a time. A call made while a run
                // is in progress sees true and returns false without running any test. The flag is
                // cleared only after MSG_END has been sent.
                if (!SdkCore.initialized.getAndSet(true)) {
                    test.config.subscribers.cacheSubscriber.addListener(test);
                    try {
                        // Waits until the network cache supplies a bearer type, fed by the cache
                        // listener added just above. That type is sent with MSG_START and set on
                        // each test.
                        BearerType networkType = test.networkCache.awaitValue();
                        test.config.subscribers.connectivitySubscriber.dispatchMessageWithCondition(ConnectivityTestSubscriber.Message.MSG_START, networkType);
                        test.state = ConnectivityTestMonitor.MonitorState.RUNNING;
                        Iterator<ConnectivityTest> tests = test.tests.iterator();
                        ConnectivityTest current;
                        // run the tests in order until one reports errors or the test is stopped
                        do {
                            if (!tests.hasNext()) {
                                break;
                            }
                            current = tests.next();
                            current.setNetworkType(networkType);
                            // start, run and stop happen in turn on this thread before the loop
                            // condition is checked.
                            current.start();
                            current.run();
                            current.stop();
                        }
                        while (current.getErrors().size() <= 0 && !test.running.get());
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        test.config.logManager.defaultTarget.log("Exception in connectivity test: " + exc);
                    } finally {
                        // The cache listener is removed whether the tests finish or throw. An
                        // exception is logged, and the run still ends with MSG_END and a true
                        // result.
                        test.config.subscribers.cacheSubscriber.removeListener(test);
                    }

                    ConnectivityTestSubscriber subscriber = test.config.subscribers.connectivitySubscriber;
                    ConnectivityTestSubscriber.Message message = ConnectivityTestSubscriber.Message.MSG_END;
                    synchronized (subscriber) {
                        subscriber.dispatchMessage(message, null, null, null, null, new Bundle());
                    }

                    SdkCore.initialized.set(false);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts a background update download through ServerSync and announces it with a broadcast to
     * this app. Does nothing without SdkCore. Exceptions from starting the worker are logged, and
     * failures while logging them are swallowed.
     */
    public void startDownloadingUpdate(Context context, String url, String output) {
        SdkCore core = SdkCore.instance;
        if (core != null) {
            ServerSync serverSync = core.components.serverSync;
            Objects.requireNonNull(serverSync);
            try {
                serverSync.core.logManager.defaultTarget.log("Start downloading update");
                // Allows one download thread at a time: running is checked and set here. cancelled
                // is reset to false, which clears any earlier cancelUpdateDownload.
                if (!serverSync.running) {
                    serverSync.running = true;
                    serverSync.cancelled = false;
                    serverSync.worker = new Thread(new UpdateDownloadTask(serverSync, output, url));
                    serverSync.worker.start();
                } else {
                    serverSync.core.logManager.defaultTarget.log("There is a downloading update in progress");
                }
            } catch (Exception e) {
                try {
                    serverSync.core.logManager.defaultTarget.logError(e);
                } catch (Exception ignored) {
                }
            }

            // The MELTEMEX_UPDATE_STARTED broadcast is limited to this app's package. It is sent
            // even when a download was already running or failed to start. The url goes into
            // VERSION_NAME, -1 into UPDATE_URL and 0 into UPDATE_PROGRESS.
            Intent intent = new Intent();
            intent.setAction("NxService.MELTEMEX_UPDATE_STARTED");

            String pkg = appContext.getPackageName();
            intent.setPackage(pkg);

            intent.putExtra("VERSION_NAME", url);
            intent.putExtra("UPDATE_URL", -1);
            intent.putExtra("UPDATE_PROGRESS", 0);

            appContext.sendBroadcast(intent);
        }
    }

    /**
     * Unlike cancelRunningJob, this cancels without checking isRunning and without the gpsSink
     * lock. Any exception, including one from missing components or a missing executor, is
     * swallowed.
     */
    public void stop() {
        try {
            SdkCore core = SdkCore.instance;
            if (core != null) {
                core.components.jobExecutor.cancelCurrentJob();
            }
        } catch(Exception e) { }
    }

    /**
     * Acts only while logs are being sent. Under gpsSink it interrupts the worker thread, clears
     * sendingLogs and releases the network lock if idle.
     */
    public void stopSendingLogFiles() {
        SdkCore core = SdkCore.instance;
        if (core != null && core.components != null) {
            ServiceLogic gpsSink = core.defaultService.gpsSink;
            synchronized(gpsSink) {
                if (gpsSink.sendingLogs) {
                    gpsSink.workerThread.interrupt();
                    gpsSink.sendingLogs = false;
                    gpsSink.releaseNetworkLockIfIdle();
                }
            }
        }
    }

    /**
     * Tells the current job's child task that no WebView is available. It sends the same holder
     * type as setWebView, with a null view and the given reason.
     */
    public void webViewNotReady(String reason) {
        SdkCore core = SdkCore.instance;
        if (core != null) {
            JobTask job = core.components.jobExecutor.job;
            WebViewHolder holder = new WebViewHolder(null, reason);
            MessageQueue dispatcher = job.dispatcher;
            if (dispatcher != null) {
                JobTask child = job.child;
                if (child != null) {
                    dispatcher.enqueue(job, child, holder);
                }
            }
        }
    }

    /**
     * Tells the current job's child task that no player is available, using a PlayerAttachEvent
     * with a null player and the reason.
     */
    public void youTubePlayerNotReady(String reason) {
        SdkCore core = SdkCore.instance;
        if (core != null) {
            JobTask job = core.components.jobExecutor.job;
            PlayerAttachEvent e = new PlayerAttachEvent(null, reason);
            MessageQueue dispatcher = job.dispatcher;
            if (dispatcher != null) {
                JobTask child = job.child;
                if (child != null) {
                    dispatcher.enqueue(job, child, e);
                }
            }
        }
    }

    /**
     * Links the manual phone dialog back to this MelteMex; showManualPhoneDialog installs it as
     * the dialog's listener.
     */
    public static class PhoneSubmitHandler implements PhoneSubmitListener {
        public final MelteMex melteMex;

        public PhoneSubmitHandler(MelteMex melteMex) {
            this.melteMex = melteMex;
        }
    }

    /**
     * Tracks the service life-cycle broadcasts so the notifiers can be attached to the SDK
     * subscribers again after the service restarts.
     */
    public class NxServiceStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {        
            try {
                if(intent == null) return;

                String caller = intent.getPackage();
                String action = intent.getAction();
                // Only intents whose package is set to this app are handled; broadcasts without a
                // package are ignored.
                if(caller==null || !caller.equals(context.getPackageName())) return;

                if (action != null && action.equals("NxService.NXSERVICE_DESTROYED")) {
                    // Any number of destroyed broadcasts only set the flag. Re-registration
                    // happens once, on the first started broadcast that follows them.
                    serviceDestroyed = true;
                }
                else if (action != null && action.equals("NxService.NXSERVICE_STARTED")) {
                    // listeners are registered again once the service comes back
                    if (serviceDestroyed) {
                        serviceDestroyed = false;
                        registerListeners();
                    }
                }
            }
            catch(Exception e) {
                // Exceptions, including any from registerListeners, are printed and not rethrown.
                e.printStackTrace();
            }
        }
    }
}
