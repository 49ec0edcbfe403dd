package app.core;

import android.content.Context;
import android.os.PowerManager;

import app.client.store.CallDataCleaner;
import app.client.store.ClientService;
import app.client.store.ConfigService;
import app.client.store.JobRandomStore;
import app.client.store.JobStore;
import app.client.store.LogPacketManager;
import app.client.store.LogSessionManager;
import app.client.store.OperatorFilter;
import app.client.store.ReportEventStore;
import app.client.store.SessionManager;
import app.client.store.StatsDigester;
import app.client.store.TrafficRepository;
import app.call.RadioStateMonitor;
import app.call.model.NetDirection;
import app.call.usage.cache.TrafficCacheApi;
import app.call.ScreenStateMonitor;
import app.call.SettingsHolder;
import app.call.SystemKpisTask;
import app.device.AppOpsWatcher;
import app.device.IdentityStub;
import app.device.PackageHelper;
import app.device.PermissionAssistant;
import app.device.PhoneNumberManager;
import app.device.ProviderAssistant;
import app.device.WakeLocks;
import app.device.agent.DeviceStatsAgent;
import app.device.agent.EventProcessor;
import app.device.agent.ServerSync;
import app.eventbus.EventData;
import app.eventbus.SubscriberRunnable;
import app.format.ThreadSafeDateFormat;
import app.format.XPathEvaluator;
import app.job.agent.JobExecutorAgent;
import app.jobs.task.spec.JobSpecParser;
import app.location.LocationSource;
import app.location.FusedLocationTracker;
import app.location.NullLocationProvider;
import app.log.Logger;
import app.persistence.MainDatabase;
import app.profiling.Profiler;
import app.sdk.lib.core.webservice.WebServiceClient;
import app.sdk.lib.core.webservice.xml.JobFactory;
import app.sdk.lib.core.webservice.xml.ResourceXmlParser;
import app.sdk.lib.core.webservice.xml.SecuredMessageParser;
import app.traffic.stats.TrafficTracker;

import ch.dorlevan.meltemex.core.device.monitor.BatteryMonitor;
import ch.dorlevan.meltemex.core.device.monitor.CallStateMonitor;
import ch.dorlevan.meltemex.core.device.monitor.StorageMonitor;

import ch.dorlevan.meltemex.core.subscribers.AppSettingsSubscriber;
import ch.dorlevan.meltemex.core.subscribers.BackgroundMonitoringSubscriber;
import ch.dorlevan.meltemex.core.subscribers.CacheSubscriber;
import ch.dorlevan.meltemex.core.subscribers.CallDetectorSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ConnectivityTestSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ContentProviderSubscriber;
import ch.dorlevan.meltemex.core.subscribers.EventInfoSubscriber;
import ch.dorlevan.meltemex.core.subscribers.JobExecutorAgentSubscriber;
import ch.dorlevan.meltemex.core.subscribers.JobListSubscriber;
import ch.dorlevan.meltemex.core.subscribers.LogAgentSubscriber;
import ch.dorlevan.meltemex.core.subscribers.LogWriterAgentSubscriber;
import ch.dorlevan.meltemex.core.subscribers.PackageEventsSubscriber;
import ch.dorlevan.meltemex.core.subscribers.PermissionSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ProcessSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ReportSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ServerCommSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ServerHeatMapsSubscriber;
import ch.dorlevan.meltemex.core.subscribers.UpdateAvailableSubscriber;
import ch.dorlevan.meltemex.core.subscribers.UploadLogsSubscriber;
import ch.dorlevan.meltemex.core.subscribers.UsageStatsSubscriber;
import ch.dorlevan.meltemex.core.util.monitors.ConnectivityMonitor;
import ch.dorlevan.meltemex.lib.service.MelteMexService;

import app.scheduling.Poller;
import app.sdk.client.core.diag.KpiTask;
import service.data.ActiveDataService;
import service.data.ActivePcapDataService;
import service.data.PassiveDataService;
import service.data.PassivePcapDataService;

import transport.http.HttpTransport;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK hub: one instance per process, built by createInstance and released by the service on
 * destroy. The service sets components and executor; everything else is built here.
 */
public class SdkCore implements JobExecutorAgent.JobHost {

    public static SdkCore instance = null;
    public static AppFlavor appFlavor = AppFlavor.MelteMexPassive;

    public static final Object lock = new Object();
    public static final Object configLock = new Object();

    /**
     * Set while a connectivity test runs, so only one runs at a time.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static volatile boolean databaseReady = false;
    public static volatile boolean monitorActive = false;
    public static volatile boolean forceOn = false;
    public static volatile boolean monitoringPaused = false;
    public static volatile boolean enabled = false;
    public static volatile boolean dozeActive = false;
    public static volatile boolean aDeviceIsBusy = false;
    public static volatile boolean useEventTimestamps = false;

    public static volatile boolean servicesActive = false;
    public static volatile boolean schedulersActive = false;
    public static volatile boolean listenersActive = false;
    public static volatile boolean receiversActive = false;

    public Context context;

    public LogManager logManager;
    public Profiler profiler;
    public MainDatabase database;
    public Repositories repositories;
    public Subscribers subscribers;
    public Environment environment;
    public TrafficTracker ticker;
    public BaseService defaultService;
    public BaseJob jobStore;
    public ProviderAssistant deviceStore;
    public PermissionAssistant permissionMonitor;
    public PhoneNumberManager phoneNumberManager;
    public DeviceIdentity locationProvider;

    /**
     * Set by MelteMexService when it starts, together with executor.
     */
    public Components components;
    public ScheduledExecutorService executor;
    public ScheduledFuture<?> scheduledTask;
    public boolean running;

    /**
     * Stable lifecycle of the stores held by the hub. The names are those of the implementations:
     * handleStop opens the stores, handleStart closes them, handleFailure flushes their caches and
     * handleDone releases them.
     */
    public interface Callbacks {
        void handleStart();

        void handleStop();

        void handleFailure();

        void handleDone();
    }

    public SdkCore(final Context context) {
        this.context = context;
    }

    /**
     * Builds the hub once; later calls return the same instance, so the listeners registered on
     * its subscribers survive a service restart.
     */
    public static SdkCore createInstance(final Context context, final AppFlavor flavor) {
        synchronized (lock) {
            if (instance == null) {
                appFlavor = flavor;
                final SdkCore core = new SdkCore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
                // The holders below read SdkCore.instance while they are built.
                instance = core;
                Preferences.ensurePrefs(core.context);
                core.logManager = new LogManager(core.context, flavor);
                core.locationProvider = new DeviceIdentity(core.context);
                core.profiler = new Profiler();
                core.ticker = new TrafficTracker();
                core.subscribers = new Subscribers(core.logManager.defaultTarget);
                core.environment = new Environment(core.context);
                core.repositories = new Repositories(core);
                core.deviceStore = new ProviderAssistant(core.context);
                core.permissionMonitor = new PermissionAssistant(core);
                core.phoneNumberManager = new PhoneNumberManager();
                if (flavor == AppFlavor.MelteMexPlus || flavor == AppFlavor.MelteMexPlusDebug) {
                    core.defaultService = new PassivePcapDataService();
                    core.jobStore = new ActivePcapDataService();
                } else {
                    core.defaultService = new PassiveDataService();
                    core.jobStore = new ActiveDataService();
                }
            }
            return instance;
        }
    }

    /**
     * Opens the main database "MelteMex.sqlite" once.
     */
    public synchronized void ensureDatabase() {
        if (database == null) {
            database = new MainDatabase();
            database.open("MelteMex.sqlite", 6004000);
        }
        databaseReady = true;
    }

    /**
     * The server version is the SDK version, with the tag of the build after a dash when one is
     * set.
     */
    public static String getServerVersion() {
        return buildVersionString(Preferences.getString("server_version_tag", "", instance.context));
    }

    public static String buildVersionString(final String tag) {
        if (tag == null || tag.isEmpty()) {
            return "6.8.100.184";
        }
        return "6.8.100.184-" + tag;
    }

    /**
     * Job events go to the job executor subscriber, which hands them to its listeners.
     */
    public void postEvent(final EventData data) {
        subscribers.jobExecutorSubscriber.executor.execute(new SubscriberRunnable(subscribers.jobExecutorSubscriber, data));
    }

    /**
     * Debug logs switch every log target to the log files; the profile switches the profiler.
     */
    public void setDebugEnabled(final boolean debugLogs, final boolean profile) {
        logManager.selectStore(debugLogs);
        profiler.setEnabled(profile);
    }

    /**
     * The device counts as active while the screen is on or one of the SDK's wake locks is held;
     * monitoring pauses while the device idles in Doze.
     */
    public static void updateDozeState() {
        final SdkCore core = instance;
        boolean idle = false;
        if (core != null && android.os.Build.VERSION.SDK_INT >= 23) {
            final PowerManager pm = (PowerManager) core.context.getSystemService(Context.POWER_SERVICE);
            idle = pm != null && pm.isDeviceIdleMode();
        }
        final boolean locked = WakeLocks.screenWakeLock != null || WakeLocks.cpuWakeLock != null
                || WakeLocks.networkWakeLock != null || WakeLocks.spareWakeLock != null;
        monitorActive = forceOn || locked;
        monitoringPaused = idle && !monitorActive;
    }

    /**
     * A paused call job hears the call events of the call tracker until its call is idle.
     */
    public void registerListener() {
        defaultService.modules.eventQueue.forwardToJob = true;
    }

    public void unregisterListener() {
        defaultService.modules.eventQueue.forwardToJob = false;
    }

    /**
     * A job's transfer sample (bytes over seconds in one direction) goes into the ticker's
     * throughput window and the activity history of its direction.
     */
    public void applyDozeMode(final long bytes, final NetDirection direction, final int seconds) {
        synchronized (ticker) {
            ticker.recordTransfer(bytes, seconds);
            if (direction == NetDirection.Down) {
                ticker.updateDownloadHistory(seconds);
            } else {
                ticker.updateUploadHistory(seconds);
            }
        }
    }

    public void resetDozeCounter() {
        monitorActive = false;
        monitoringPaused = false;
        updateDozeState();
    }

    /**
     * Deletes a file, or a directory with all it holds.
     */
    public void deleteRecursive(final File file) {
        if (file.isDirectory()) {
            final File[] children = file.listFiles();
            if (children != null) {
                for (final File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        file.delete();
    }

    /**
     * The fused provider with its LocationManager fallback; without location permission nothing
     * tracks.
     */
    public void selectLocationSource() {
        if (components.locationSource != null) {
            components.locationSource.stop();
            components.locationSource.release();
        }
        components.locationSource = new FusedLocationTracker();
        components.locationSource.start();
    }

    /**
     * Called once the location permission is granted: replaces the null provider.
     */
    public void refreshLocationSource() {
        if (components != null && (components.locationSource == null || components.locationSource instanceof NullLocationProvider)) {
            selectLocationSource();
        }
    }

    /**
     * Called once the phone state permission is granted: the device ids can now be read.
     */
    public void useFullLocation() {
        locationProvider.refresh();
    }

    public static class Repositories {
        public final ClientService clientService;
        public final ConfigService configService;
        public final JobStore jobStore;
        public final JobRandomStore jobRandoms;
        public final LogPacketManager logPackets;
        public final SessionManager sessionManager;
        public final LogSessionManager logSessionManager;
        public final ReportEventStore reportEventStore;
        public final TrafficRepository trafficRepository;
        public final StatsDigester deviceStatsRepository;
        public final CallDataCleaner callDataCleaner;
        public final OperatorFilter whiteLists;

        public Repositories(final SdkCore core) {
            clientService = new ClientService();
            configService = new ConfigService();
            jobStore = new JobStore();
            jobRandoms = new JobRandomStore();
            logPackets = new LogPacketManager();
            sessionManager = new SessionManager();
            logSessionManager = new LogSessionManager();
            reportEventStore = new ReportEventStore();
            trafficRepository = new TrafficRepository(core);
            deviceStatsRepository = new StatsDigester();
            callDataCleaner = new CallDataCleaner();
            whiteLists = new OperatorFilter();
        }
    }

    public static class Subscribers {
        public final UploadLogsSubscriber uploadLogsSubscriber = new UploadLogsSubscriber();
        public final ServerCommSubscriber serverCommSubscriber = new ServerCommSubscriber();
        public final LogAgentSubscriber logAgentSubscriber;
        public final CacheSubscriber cacheSubscriber = new CacheSubscriber();
        public final ReportSubscriber reportQueue;
        public final CallDetectorSubscriber jobQueue;
        public final JobExecutorAgentSubscriber jobExecutorSubscriber;
        public final ServerHeatMapsSubscriber serverHeatMapsSubscriber = new ServerHeatMapsSubscriber();
        public final LogWriterAgentSubscriber logWriterSubscriber = new LogWriterAgentSubscriber();
        public final ConnectivityTestSubscriber connectivitySubscriber = new ConnectivityTestSubscriber();
        public final PermissionSubscriber permissionSubscriber = new PermissionSubscriber();
        public final UpdateAvailableSubscriber updateSubscriber = new UpdateAvailableSubscriber();
        public final ContentProviderSubscriber contentProviderSubscriber = new ContentProviderSubscriber();
        public final UsageStatsSubscriber usageStats = new UsageStatsSubscriber();
        public final BackgroundMonitoringSubscriber backgroundMonitoring = new BackgroundMonitoringSubscriber();
        public final AppSettingsSubscriber appSettings = new AppSettingsSubscriber();
        public final JobListSubscriber jobList = new JobListSubscriber();
        public final EventInfoSubscriber eventInfo = new EventInfoSubscriber();
        public final PackageEventsSubscriber packageEvents = new PackageEventsSubscriber();
        public final ProcessSubscriber processSubscriber = new ProcessSubscriber();

        public Subscribers(final Logger logger) {
            logAgentSubscriber = new LogAgentSubscriber(logger);
            reportQueue = new ReportSubscriber(logger);
            jobQueue = new CallDetectorSubscriber(logger);
            jobExecutorSubscriber = new JobExecutorAgentSubscriber(logger);
        }

        /**
         * Stops the event queue threads; the listener lists are dropped with the hub.
         */
        public void release() {
            logAgentSubscriber.executor.shutdown();
            reportQueue.executor.shutdown();
            jobQueue.executor.shutdown();
            jobExecutorSubscriber.executor.shutdown();
        }
    }

    public static class Environment {
        public final HttpTransport transport = new HttpTransport();
        public final XPathEvaluator xpath = new XPathEvaluator();
        public final ThreadSafeDateFormat timestampFormat = new ThreadSafeDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        public final ConnectivityMonitor connectivityMonitor = new ConnectivityMonitor();
        public final BatteryMonitor batteryMonitor;
        public final AppOpsWatcher appOpsWatcher = new AppOpsWatcher();
        public final StorageMonitor storage = new StorageMonitor();
        public TrafficCacheApi trafficMonitor;

        public Environment(final Context context) {
            batteryMonitor = new BatteryMonitor(context);
        }
    }

    /**
     * Inner class: built by the service with core.new Components().
     */
    public class Components {
        public MelteMexService service;
        public LocationSource locationSource;
        public final Collectors collectors = new Collectors();
        public final CallStateMonitor callStateMonitor = new CallStateMonitor();
        public JobExecutorAgent jobExecutor;
        public final ServerSync serverSync = new ServerSync();
        public final WebServiceClient webClient = new WebServiceClient();
        public final ResourceXmlParser resourceParser = new ResourceXmlParser();
        public final SecuredMessageParser securedMessageParser = new SecuredMessageParser();
        public final JobFactory jobParser = new JobFactory();
        public final JobSpecParser jobSpecParser = new JobSpecParser(logManager.defaultTarget);
        public DeviceStatsAgent deviceStats;
        public EventProcessor eventProcessor;
        public final IdentityStub identity = new IdentityStub();
        public final PackageHelper packageHelper = new PackageHelper(SdkCore.this);
        public final KpiTasks kpiTasks = new KpiTasks();
        public final Limits limits = new Limits();
    }

    /**
     * The KPI tasks of the Plus flavor, loaded by class name when the passive service starts.
     */
    public static class KpiTasks {
        public Poller pcapKpiPoller;
        public KpiTask diagKpiTask;
    }

    public static class Limits {
        public int value;
    }

    public static class Collectors {
        public final SettingsHolder settingsHolder = new SettingsHolder();
        public final ScreenStateMonitor screenMonitor = new ScreenStateMonitor();
        public final RadioStateMonitor radioMonitor = new RadioStateMonitor();
        public final SystemKpisTask systemKpis = new SystemKpisTask();
    }

}
