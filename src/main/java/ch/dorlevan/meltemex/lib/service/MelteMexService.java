/*
 * Runs the monitoring SDK core as an Android service. onCreate puts the service in the foreground,
 * then queues the whole setup on a dedicated worker thread. That setup builds the SdkCore
 * singleton, subscribes listeners that relay core events as package-scoped broadcasts, starts
 * collectors and periodic tasks, and ends with startCore, which begins a one-second tick. Start
 * commands are queued on the same worker thread, so they run after the setup message. The
 * persistent notification is rebuilt by updateForegroundNotification and posted by
 * postNotification whenever settings, background monitoring or a repeating alarm ask for it.
 * onDestroy tears the setup down and clears the singleton.
 */
package ch.dorlevan.meltemex.lib.service;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.UserHandle;

import app.eventbus.AddTask;
import app.eventbus.EventQueue;
import app.monitor.WallManager;
import app.card.agent.CardAgent;
import app.killers.DorteTorScheduler;
import app.core.AppFlavor;
import app.core.PlainThreadFactory;
import app.core.Preferences;
import app.core.SdkCore;
import app.core.logfile.LogFile;
import app.log.Logger;
import app.job.agent.JobExecutorAgent;
import app.service.ServiceLogic;
import app.call.ProcessMonitor;
import app.call.RadioStateMonitor;
import app.call.ScreenStateMonitor;
import app.call.SettingsHolder;
import app.call.SystemKpisTask;
import app.nx.sdk.core.service.collectors.cache.DiskCache;
import app.nx.sdk.core.service.collectors.cache.DiskCacheTask;
import app.location.LocationTracker;
import app.location.NullLocationProvider;
import app.traffic.stats.TrafficTracker;
import app.device.AppOpsWatcher;
import app.device.AppRef;
import app.device.LogcatKiller;
import app.device.PermissionChecker;
import app.device.WakeLocks;
import ch.dorlevan.meltemex.core.device.monitor.BatteryMonitor;
import ch.dorlevan.meltemex.core.device.monitor.CallStateMonitor;
import ch.dorlevan.meltemex.core.device.monitor.MemoryMonitor;
import ch.dorlevan.meltemex.core.device.monitor.MemoryWarningMonitor;
import ch.dorlevan.meltemex.core.device.monitor.TemperatureTask;
import ch.dorlevan.meltemex.core.device.monitor.UpdateSink;
import app.analytics.CommonUtils;
import app.messaging.MainHandlerThread;
import app.messaging.MainThreadPoster;
import app.messaging.NotificationTimerTask;
import app.notification.BaseNotification;
import app.notification.DataPlanNotification;
import app.notification.IdleNotification;

import ch.dorlevan.meltemex.core.persistence.entities.ReportEvent;
import ch.dorlevan.meltemex.core.persistence.entities.ReportTask;
import ch.dorlevan.meltemex.core.subscribers.AppSettingsSubscriber;
import ch.dorlevan.meltemex.core.subscribers.BackgroundMonitoringSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ContentProviderSubscriber;
import ch.dorlevan.meltemex.core.subscribers.PermissionSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ReportSubscriber;
import ch.dorlevan.meltemex.core.subscribers.UpdateAvailableSubscriber;
import ch.dorlevan.meltemex.core.subscribers.UsageStatsSubscriber;
import ch.dorlevan.meltemex.core.util.monitors.ConnectivityMonitor;
import ch.dorlevan.meltemex.lib.reports.EventReport;

import app.meltemex.util.NxUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import pe.com.claro.qoe.selfcare.R;

/**
 * Unbound service whose state lives mostly in the SdkCore singleton held by core. The listener and
 * receiver fields keep references to what was registered during setup, so onDestroy can deregister
 * the same instances.
 */
public class MelteMexService extends Service {
    /**
     * One id is shared by startForeground, notify and cancel. The foreground notification and the
     * persistent notification therefore occupy a single slot, and posting one replaces the other.
     */
    public static final int NOTIFICATION_ID = 666;
    /**
     * Action broadcast to this package at the start of every handled start command, whether or not
     * the core exists.
     */
    public static final String NXSERVICE_STARTED = "NxService.NXSERVICE_STARTED";
    /**
     * Action broadcast to this package at the end of onDestroy, after the core singleton has been
     * released.
     */
    public static final String NXSERVICE_DESTROYED = "NxService.NXSERVICE_DESTROYED";
    /**
     * Action handled by PersistentNotificationReceiver: it posts the notification now and
     * schedules a timer task 10 seconds later.
     */
    public static final String NXSERVICE_FOREGROUND = "NxService.NXSERVICE_FOREGROUND";
    /**
     * Action fired by the five-minute repeating alarm set up for the data plan notification; the
     * receiver answers by rebuilding and reposting the notification.
     */
    public static final String NXSERVICE_PERSISTENT_NOTIFICATION = "NxService.PERSISTENT_NOTIFICATION";
    /**
     * Action broadcast once per setup, just before the core instance is created.
     */
    public static final String NXSERVICE_PERMISSIONS = "NxService.NXSERVICE_PERMISSIONS";
    /** Handle to communicate with the worker thread. */
    public MainHandlerThread workerThread = new MainHandlerThread();
    /**
     * Null until the worker-thread setup creates the singleton, and null again once onDestroy
     * finishes. Code that runs on other threads must check it before use.
     */
    public SdkCore core = null;
    /** Background monitoring listener, used to re-evaluate the permanent notification. */
    public BackgroundMonitoringListener backgroundListener = null;
    /** Listener forwarding update events as broadcasts. */
    public UpdateListener updateListener;
    /** Report Listener. */
    public EventReportListener reportListener;
    /**
     * Relays provider events as broadcasts; removed in onDestroy.
     */
    public ContentProviderListener contentProviderListener;
    /**
     * Relays permission requests as broadcasts; removed in onDestroy.
     */
    public PermissionRequestListener permissionListener;
    /**
     * Registered near the end of setup. It stays null if setup stopped early, which is why
     * onDestroy checks it before unregistering.
     */
    public PersistentNotificationReceiver persistentNotificationReceiver;
    /**
     * Relays usage-stats changes as broadcasts; removed in onDestroy.
     */
    public UsageStatsListener usageStatsListener;
    /**
     * These two fields are assigned only when the data plan notification is chosen. They let a
     * later switch to the idle notification cancel that repeating alarm.
     */
    public AlarmManager alarmManager;
    public PendingIntent refreshIntent;
    /**
     * Replaced near the end of setup, so the field always holds the instance that is currently
     * subscribed.
     */
    public AppSettingsListener appSettingsListener;

    /** Whether the hidden notifyAsUser method is still tried. */
    public boolean notifyAsUserAvailable = true;
    /** Set once initialization finished; cleared after the first start command is handled. */
    public boolean ready = false;

    /** Starts the core monitoring; runs on the worker thread. */
    public static void startCore(MelteMexService service) {
        // Called once, as the last step of the worker-thread setup. It fills in device information
        // on the traffic tracker, starts the screen, radio and connectivity collectors, then
        // schedules logic.tick every second on the core executor. Each write to tracker.deviceInfo
        // is made while holding the tracker's lock. A failure while gathering device data is
        // logged and does not stop the collectors or the tick from starting.
        service.core.logManager.defaultTarget.log("nxService: start");
        ServiceLogic logic = service.core.defaultService.gpsSink;

        AppRef app = new AppRef();
        app.app.logManager.defaultTarget.log("killPreviousLogcatProcess");
        // Runs on its own thread, so the rest of startup does not wait for it.
        new Thread(new LogcatKiller(app)).start();

        logic.gpsAllowed = Preferences.isEulaAccepted();
        // roaming is always the inverse of gpsAllowed. Example: with the EULA accepted, gpsAllowed
        // is true and roaming is false.
        logic.roaming = !logic.gpsAllowed;

        SettingsHolder settings = logic.app.components.collectors.settingsHolder;
        try {
            // enabled works as a one-shot flag. The root check runs only on the first pass that
            // finds it set, and only for the MelteMexPlus flavor; the flag is then cleared.
            if (settings.enabled) {
                if (SdkCore.appFlavor == AppFlavor.MelteMexPlus) {
                    TrafficTracker tracker = settings.app.ticker;
                    Boolean rooted = NxUtils.isDeviceRooted();
                    synchronized (tracker) {
                        tracker.deviceInfo.rooted = rooted;
                    }
                }
                settings.enabled = false;
            }
            TrafficTracker tracker = settings.app.ticker;
            // stripNewlines keeps multi-line values out of the stored device fields.
            String manufacturer = settings.stripNewlines(Build.MANUFACTURER);
            synchronized (tracker) {
                tracker.deviceInfo.manufacturer = manufacturer;
            }

            tracker = settings.app.ticker;
            String model = settings.stripNewlines(Build.MODEL);
            synchronized (tracker) {
                tracker.deviceInfo.model = model;
            }

            tracker = settings.app.ticker;
            // Device and brand are combined into one value. Example: DEVICE "x1" with BRAND "y"
            // gives "x1(y)".
            String device = settings.stripNewlines(Build.DEVICE + "(" +
                    Build.BRAND + ")");
            synchronized (tracker) {
                tracker.deviceInfo.device = device;
            }
            MemoryMonitor meminfo = new MemoryMonitor();
            meminfo.refresh();
            synchronized (tracker) {
                // totalKb comes from the MemoryMonitor refreshed just above; without that refresh
                // call the value would not have been read.
                tracker.deviceInfo.totalRam = meminfo.totalKb;
            }
            Method m;
            try {
                // The Build method name is looked up through prefs. A missing method leaves m null
                // and no device id is set.
                m = Build.class.getMethod(settings.prefs.lookup("getSignalRs"));
            } catch (NoSuchMethodException ex) {
                m = null;
            }
            if (m != null) {
                // A null receiver works because the reflected method is invoked as a static
                // method. A non-String result is ignored.
                Object obj = m.invoke(null);
                if (obj instanceof String) {
                    settings.app.ticker.setDeviceId(settings.stripNewlines((String) obj));
                }
            }
        } catch (Exception ex) {
            try {
                // The nested try keeps a failure inside the logger from escaping startCore.
                settings.app.logManager.defaultTarget.logError(ex);
            } catch (Exception ignored) {
            }
        }
        logic.app.components.collectors.screenMonitor.syncScreenState();
        logic.app.components.collectors.radioMonitor.start();
        logic.app.components.collectors.radioMonitor.registerServiceListener();
        logic.app.environment.connectivityMonitor.refresh();

        // Flushes the tracker's bucket once before ticking starts, passing the current
        // monitorActive flag.
        logic.app.ticker.flushBucket(1L, 0L, SdkCore.monitorActive);

        logic.lastLogSendTime = Preferences.getLastSendLogCheck();
        SdkCore.updateDozeState();

        // The service steps once a second on the hub's executor until onDestroy cancels it.
        service.core.scheduledTask = service.core.executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                logic.tick(false);
            }
        }, 1L, 1L, TimeUnit.SECONDS);
        service.core.running = true;
    }

    /** Posts the persistent notification, or cancels it when there is none. */
    public final void postNotification(Notification notification) {
        // The notification is shown through up to three paths. Path one is the hidden
        // notifyAsUser, called by reflection on API 23 or later. Path two is plain notify. Path
        // three, used if notify throws, leaves the foreground state, cancels the notification and
        // re-enters the foreground with it, provided the preferences still allow that. A null
        // notification only cancels the slot.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification != null) {
            // Once notifyAsUser fails, or the API level is below 23, the flag stays false for the
            // life of this instance. Later calls then go straight to notify.
            if (notifyAsUserAvailable && Build.VERSION.SDK_INT >= 23) {
                try {
                    Class<?> noticeCls = Class.forName("android.app.NotificationManager");
                    Method noticeMethod = noticeCls.getMethod("notifyAsUser", String.class, int.class, Notification.class, UserHandle.class);
                    // A null tag with NOTIFICATION_ID targets the same slot that startForeground
                    // uses.
                    noticeMethod.invoke(notificationManager, null, NOTIFICATION_ID, notification, android.os.Process.myUserHandle());
                } catch (Exception ex) {
                    notifyAsUserAvailable = false;
                    core.logManager.defaultTarget.log("Permanent Notification method 1 failed");
                }
            } else {
                notifyAsUserAvailable = false;
            }
            if (!notifyAsUserAvailable) {
                try {
                    notificationManager.notify(NOTIFICATION_ID, notification);
                } catch (Exception ex) {
                    core.logManager.defaultTarget.log("Permanent Notification method 2 failed");
                    try {
                        stopForeground(true);
                        notificationManager.cancel(NOTIFICATION_ID);
                        // Re-entering the foreground uses the same conditions as
                        // updateForegroundNotification, so a notification is never forced into the
                        // foreground when those preferences are off.
                        if (Preferences.isStartServiceWithForegroundIn(this) && Preferences.isPassiveOrEulaAccepted(this)) {
                            startForeground(NOTIFICATION_ID, notification);
                        }
                    } catch (Exception exx) {
                        core.logManager.defaultTarget.log("Permanent Notification method 3 failed");
                    }
                }
            }
        } else {
            // A null notification comes from updateForegroundNotification when foreground mode is
            // off, so the slot is cleared.
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Rebuilds and reposts the persistent notification in one step. It is used by the alarm
     * receiver and by every app-settings callback.
     */
    public void refreshNotification() {
        postNotification(updateForegroundNotification());
    }

    /**
     * Builds the notification only when the foreground preference is set and passive mode or the
     * EULA allows it. It then calls startForeground itself, so the service enters the foreground
     * as a side effect. Otherwise it calls stopForeground(true) and returns null, which
     * postNotification turns into a cancel.
     */
    public final Notification updateForegroundNotification() {
        Notification notice = null;
        if (Preferences.isStartServiceWithForegroundIn(this) && Preferences.isPassiveOrEulaAccepted(this)) {
            BaseNotification buildNotice;

            // The enum constant with ordinal 1 selects the data plan notification; every other
            // type gets the idle one.
            if (Preferences.getPermanentNotificationType(SdkCore.instance.context).ordinal() == 1) {
                // The data plan notification is refreshed every five minutes
                buildNotice = new DataPlanNotification(this);
                alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent refresh = new Intent(NXSERVICE_PERSISTENT_NOTIFICATION);
                // The explicit package is what lets PersistentNotificationReceiver accept this
                // broadcast, since it ignores intents with no package or a different one.
                refresh.setPackage(getPackageName());
                // Request code 0 with FLAG_UPDATE_CURRENT makes every call produce an equal
                // PendingIntent. setInexactRepeating then replaces the earlier alarm instead of
                // adding another.
                refreshIntent = PendingIntent.getBroadcast(this, 0, refresh, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The first firing is 5*60000 = 300000 ms (five minutes) after now, and it repeats
                // about every 300000 ms. ELAPSED_REALTIME alarms do not wake a sleeping device.
                long firstTime = SystemClock.elapsedRealtime() + 5*60000L;
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, 5*60000L, refreshIntent);
            } else {
                // Switching away from the data plan type stops its refresh alarm. The check covers
                // the case where that alarm was never created.
                if (alarmManager != null && refreshIntent != null) {
                    alarmManager.cancel(refreshIntent);
                }
                buildNotice = new IdleNotification(this);
            }
            notice = buildNotice.buildNotification();
            startForeground(NOTIFICATION_ID, notice);
        } else {
            stopForeground(true);
        }
        return notice;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later, a low-importance channel is created and a bare notification is
        // put in the foreground at once, before the slower setup queued on the worker thread
        // begins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                String NOTIFICATION_CHANNEL_ID = "MELTEMEX_SERVICE_CHANNEL_ID";
                String channelName = "Default";
                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        channelName, NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(chan);

                Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
                Notification notification = notificationBuilder.setAutoCancel(true)
                        .build();
                startForeground(NOTIFICATION_ID, notification);
            }
        }

        // The worker thread must be started before getLooper is called. The handler then sends
        // setup and start commands to that single thread in the order they are queued.
        workerThread.start();
        workerThread.handler = new Handler(workerThread.getLooper(), new MainThreadPoster(workerThread));
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Without a configured end point the service has nothing to do
                if (getSharedPreferences("NxSettingsPrefs", Context.MODE_PRIVATE).getString("server_end_point", null) == null) {
                    // With no stored end point, the service stops and core stays null.
                    // onStartCommand and onDestroy then skip all of their core-dependent work.
                    stopSelf();
                    return;
                }
                Intent it = new Intent();
                it.setAction(NXSERVICE_PERMISSIONS);
                Context context = getApplicationContext();
                it.setPackage(context.getPackageName());
                sendBroadcast(it);
                SdkCore.createInstance(getApplicationContext(), AppFlavor.MelteMexPassive);
                core = SdkCore.instance;
                core.logManager.defaultTarget.log("nxService: onCreate");
                Service service = MelteMexService.this;
                boolean updateSystem = false;
                try {
                    Bundle metaData = service.getPackageManager().getApplicationInfo(service.getPackageName(), PackageManager.GET_META_DATA).metaData;
                    // The meta-data flag decides whether update events are relayed as broadcasts.
                    // If the package cannot be found, it stays false.
                    Boolean res = metaData.getBoolean("updateSystem");

                    if (res != null) {
                        updateSystem = res;
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                if (updateSystem) {
                    updateListener = new UpdateListener();
                    core.subscribers.updateSubscriber.addListener(updateListener);
                }
                reportListener = new EventReportListener();
                EventQueue reports = core.subscribers.reportQueue;
                // The report listener is added through a task on the report queue's own executor,
                // not directly.
                reports.executor.execute(new AddTask(reports, reportListener));
                contentProviderListener = new ContentProviderListener();
                core.subscribers.contentProviderSubscriber.addListener(contentProviderListener);
                // Permission subscriber
                permissionListener = new PermissionRequestListener();
                core.subscribers.permissionSubscriber.addListener(permissionListener);
                // Usage stats subscriber
                usageStatsListener = new UsageStatsListener();
                core.subscribers.usageStats.addListener(usageStatsListener);

                backgroundListener = new BackgroundMonitoringListener();
                core.subscribers.backgroundMonitoring.addListener(backgroundListener);
                // App policies subscriber
                appSettingsListener = new AppSettingsListener();
                core.subscribers.appSettings.addListener(appSettingsListener);
                WakeLocks.acquireCpuWakeLock(MelteMexService.this, "Service onCreate");
                SdkCore instance = MelteMexService.this.core;
                // Components, the job executor agent and the single-threaded scheduled executor
                // are created here. startCore later relies on the executor for its one-second
                // tick.
                instance.components = instance.new Components();
                instance.components.service = MelteMexService.this;
                instance.components.jobExecutor = new JobExecutorAgent(MelteMexService.this, instance, instance.logManager.defaultTarget, false, SdkCore.getServerVersion(), false);
                instance.executor = Executors.newSingleThreadScheduledExecutor(new PlainThreadFactory(instance));
                instance.logManager.defaultTarget.log("MelteMex version number: " + SdkCore.getServerVersion());

                // The plus flavors always use the standard tracker. Other flavors fall back to the
                // null provider while location permission is missing, and otherwise let the core
                // pick a source.
                if (SdkCore.appFlavor == AppFlavor.MelteMexPlus ||
                        SdkCore.appFlavor == AppFlavor.MelteMexPlusDebug) {
                    instance.components.locationSource = LocationTracker.getInstance();
                    instance.logManager.defaultTarget.log("MelteMex+ use standard location");
                } else {
                    if (!PermissionChecker.hasLocationPermission(instance.context)) {
                        instance.components.locationSource = NullLocationProvider.getInstance();

                        instance.logManager.defaultTarget.log("Location permissions not granted");
                    } else {
                        instance.selectLocationSource();
                    }
                }
                // Stores the configured end point; a changed end point wipes the local databases
                synchronized (SdkCore.configLock) {
                    SharedPreferences sharedPreferences = instance.components.service.getSharedPreferences("NxSettingsPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    sharedPreferences.getString("server_end_point", null);
                    sharedPreferences.getInt("server_company_id", 0);
                    String lastEndPoint = sharedPreferences.getString("last_server_end_point_in_nxconfig", null);
                    String endPoint = serverEndPoint(instance.components.service);
                    if (lastEndPoint != null && !lastEndPoint.equals(endPoint)) {
                        instance.logManager.defaultTarget.log("Universal NxCore: EndPoint change detected. The databases will be deleted.");
                        File zipsDir = instance.components.service.getDir("zips", Context.MODE_PRIVATE);
                        File databasesDir = new File(instance.components.service.getFilesDir().getParent() + "/databases");
                        instance.deleteRecursive(zipsDir);
                        instance.deleteRecursive(databasesDir);
                        Preferences.clearLegacyKeys(editor);
                    }
                    editor.putString("server_end_point", endPoint);
                    editor.putInt("server_company_id", 307);
                    editor.putString("last_server_end_point_in_nxconfig", endPoint);
                    editor.commit();
                }
                // The database is ensured after any wipe above, so a changed end point starts with
                // fresh databases.
                instance.ensureDatabase();
                instance.jobStore.handleStop();
                instance.defaultService.handleStop();
                instance.profiler.fileLogger.openFile();
                ConnectivityMonitor connectivityMonitor = instance.environment.connectivityMonitor;
                IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

                connectivityMonitor.settings.context.registerReceiver(connectivityMonitor, intentFilter);
                SystemKpisTask kpisTask = instance.components.collectors.systemKpis;
                UpdateSink memoryWatcher = kpisTask.elapsedCounter;
                // A stored threshold of 0 means none is configured. Otherwise, if available memory
                // is already below the threshold, the warning threshold is armed. If not, the
                // monitor is told memory is above it, passing the available amount. The monitor is
                // registered for component callbacks in either case.
                if (memoryWatcher != null) {
                    MemoryWarningMonitor memoryMonitor = (MemoryWarningMonitor) memoryWatcher;
                    long threshold = Preferences.getLong("memory_threshold", 0L, SdkCore.instance.context);
                    if (threshold != 0L) {
                        long available = memoryMonitor.getAvailableMemory();
                        if (available < threshold) {
                            memoryMonitor.warningThreshold.set(threshold);
                        } else {
                            memoryMonitor.onMemoryWarningOut(available);
                        }
                    }
                    MemoryWarningMonitor registered = (MemoryWarningMonitor) kpisTask.elapsedCounter;
                    registered.context.registerComponentCallbacks(registered);
                }

                BatteryMonitor battery = instance.environment.batteryMonitor;
                // From API 31 on, battery monitoring is skipped entirely without
                // SCHEDULE_EXACT_ALARM: no receiver, no drainage alarm and no temperature task.
                // Only a log line records this.
                if (Build.VERSION.SDK_INT >= 31
                        && battery.context.checkSelfPermission("android.permission.SCHEDULE_EXACT_ALARM") != PackageManager.PERMISSION_GRANTED) {
                    battery.core.logManager.defaultTarget.log("Need permission SCHEDULE_EXACT_ALARM after API 31");
                } else {
                    IntentFilter batteryFilter = new IntentFilter();
                    batteryFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
                    batteryFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
                    batteryFilter.addAction("com.example.batterydrainage");
                    batteryFilter.addAction("android.intent.action.BATTERY_CHANGED");
                    battery.context.registerReceiver(battery.receiver, batteryFilter);
                    // A fresh window is assigned before the alarm and the sticky refresh, which
                    // can add readings to it.
                    battery.batteryWindow = new LinkedList<>();
                    Intent drainIntent = new Intent("com.example.batterydrainage");
                    drainIntent.setPackage(battery.context.getPackageName());
                    battery.alarmIntent = PendingIntent.getBroadcast(battery.context, 0, drainIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    battery.scheduleAlarm();
                    battery.refreshFromSticky(battery.context);
                    synchronized (battery) {
                        if (battery.scheduledTask == null) {
                            // The temperature task keeps a five-minute rhythm across restarts.
                            // Example: a last reading 120000 ms ago gives an initial delay of
                            // 300000 - 120000 = 180000 ms. A reading more than five minutes old
                            // gives a negative value, which is clamped to 0. The null check stops
                            // a second task from being scheduled.
                            long initialDelay = 300000L - (SystemClock.elapsedRealtime() - battery.lastTemperatureTime);
                            if (initialDelay < 0) {
                                initialDelay = 0;
                            }
                            battery.scheduledTask = battery.scheduler.scheduleAtFixedRate(new TemperatureTask(battery),
                                    initialDelay, 300000L, TimeUnit.MILLISECONDS);
                        }
                    }
                }

                AppOpsWatcher appOpsWatcher = instance.environment.appOpsWatcher;
                Context watcherContext = appOpsWatcher.app.context;
                ((AppOpsManager) watcherContext.getSystemService(Context.APP_OPS_SERVICE))
                        .startWatchingMode("android:get_usage_stats", watcherContext.getPackageName(), appOpsWatcher.opListener);

                ProcessMonitor monitor = instance.defaultService.modules.sendQueue;
                // The locks are taken in a fixed order: the process monitor first, then its disk
                // cache. Both tasks run every 60000 ms. Each first delay is 60000 minus the time
                // since its last run, clamped at 0. Example: 45000 ms since the last run gives a
                // 15000 ms delay.
                synchronized (monitor) {
                    DiskCache cache = monitor.diskCache;
                    synchronized (cache) {
                        long elapsed = SystemClock.elapsedRealtime() - cache.lastRun;
                        long initialDelay = 60000L - elapsed;
                        if (initialDelay < 0) {
                            initialDelay = 0;
                        }
                        cache.future = cache.executor.scheduleAtFixedRate(new DiskCacheTask(cache),
                                initialDelay, 60000L, TimeUnit.MILLISECONDS);
                    }

                    // Start polling the process list
                    long elapsed = SystemClock.elapsedRealtime() - monitor.lastPollTime;
                    long initialDelay = 60000L - elapsed;
                    if (initialDelay < 0) {
                        initialDelay = 0;
                    }
                    monitor.worker = monitor.new ProcessWorker();
                    monitor.scheduledTask = monitor.singleExecutor.scheduleAtFixedRate(monitor.worker,
                            initialDelay, 60000L, TimeUnit.MILLISECONDS);
                }

                // The slave status refresh needs a current client. Without one it is only logged,
                // and nothing retries it here.
                if (instance.repositories.clientService.getCurrentClient() != null) {
                    instance.repositories.configService.refreshSlaveStatus();
                } else {
                    instance.logManager.defaultTarget.log("Slave Check cant not be done!! Client is not available yet!");
                }

                String nextLine;
                InputStream inputStream = core.context.getResources().openRawResource(R.raw.card_preferences);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder tmpRawContent = new StringBuilder();
                // Lines are joined with '\n'. An IOException partway through keeps what was read
                // so far. The finally block closes the reader whether or not reading succeeded.
                try {
                    while ((nextLine = bufferedReader.readLine()) != null) {
                        tmpRawContent.append(nextLine).append('\n');
                    }
                } catch (IOException e) {
                    // Whatever was read so far is used
                } finally {
                    try {
                        bufferedReader.close();
                    } catch (IOException ignored) {
                    }
                }
                // The card preferences text read above is passed to WallManager. onDestroy later
                // tears down WallManager.instance.
                WallManager.getInstance(core, tmpRawContent.toString());

                persistentNotificationReceiver = new PersistentNotificationReceiver();
                IntentFilter intentFilterPersistentNotification = new IntentFilter();
                intentFilterPersistentNotification.addAction(NXSERVICE_PERSISTENT_NOTIFICATION);
                intentFilterPersistentNotification.addAction(NXSERVICE_FOREGROUND);
                // One receiver handles both notification actions; it is unregistered in onDestroy.
                registerReceiver(persistentNotificationReceiver, intentFilterPersistentNotification);

                core.components.limits.value = 50;

                // Posts the notification right away and schedules the timer task.
                scheduleNotificationRefresh(MelteMexService.this);

                // The background and app-settings listeners registered earlier are removed and
                // replaced with new instances. Only the instances held in the fields stay
                // subscribed, and those are the ones onDestroy removes.
                core.subscribers.backgroundMonitoring.removeListener(backgroundListener);
                backgroundListener = new BackgroundMonitoringListener();
                core.subscribers.backgroundMonitoring.addListener(backgroundListener);
                // App policies subscriber
                core.subscribers.appSettings.removeListener(appSettingsListener);
                AppSettingsListener settingsListener = new AppSettingsListener();
                appSettingsListener = settingsListener;
                core.subscribers.appSettings.addListener(settingsListener);
                startCore(MelteMexService.this);
                // ready is set only after startCore returns. The first start command handled
                // afterwards reads the poweron and wakeup extras, then clears the flag.
                ready = true;
                CommonUtils.refreshProfileTopic();
            }
        };
        // The whole setup is queued as one message, so onCreate returns without waiting for it.
        workerThread.handler.obtainMessage(0, r).sendToTarget();
    }

    /**
     * The server end point: the application's "serverEndPoint" meta-data, which the manifest sets
     * to https://service-endpoint.example/esb.
     */
    public static String serverEndPoint(Context context) {
        // Reads the "serverEndPoint" meta-data string. Failing to find this package's own info is
        // reported as an IllegalStateException.
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("serverEndPoint");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posts the current notification immediately, then schedules a NotificationTimerTask 10000 ms
     * later on a new Timer created on each call.
     */
    public static void scheduleNotificationRefresh(MelteMexService service) {
        service.postNotification(service.updateForegroundNotification());
        Timer timer = new Timer();
        timer.schedule(new NotificationTimerTask(service), 10000L);
    }

    /**
     * When core is null, only the worker thread and the CPU wake lock are released. Otherwise
     * teardown runs in stages. First listeners and the notification receiver are removed. Then,
     * under the core's lock, the executor, collectors and location source are stopped. Then
     * WallManager is dismantled, and finally the singleton's resources are closed and its fields
     * nulled.
     */
    @Override
    public void onDestroy() {
        if (core != null) {
            NotificationManager manager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Clears every notification this app posted, including the persistent one.
                manager.cancelAll();
            }

            core.logManager.defaultTarget.log("nxService: stop");
            core.resetDozeCounter();
            core.logManager.defaultTarget.log("nxService: onDestroy");
            core.subscribers.backgroundMonitoring.removeListener(backgroundListener);
            core.subscribers.reportQueue.remove(reportListener);
            core.subscribers.contentProviderSubscriber.removeListener(contentProviderListener);
            core.subscribers.permissionSubscriber.removeListener(permissionListener);
            core.subscribers.usageStats.removeListener(usageStatsListener);
            core.subscribers.appSettings.removeListener(appSettingsListener);
            PersistentNotificationReceiver receiver = persistentNotificationReceiver;
            if (receiver != null) {
                this.unregisterReceiver(receiver);
            }
            UpdateListener l = updateListener;
            if (l != null) {
                // Deregister listener if update subscriber is configured
                core.subscribers.updateSubscriber.removeListener(l);
            }
            SdkCore stopping = core;
            synchronized (stopping) {
                try {
                    // ScheduledThreadPoolExecutor's default policy cancels periodic tasks on
                    // shutdown, and the tick is also cancelled explicitly in the finally block.
                    stopping.executor.shutdown();
                    stopping.defaultService.handleStart();
                    stopping.jobStore.handleStart();
                    ConnectivityMonitor connectivityMonitor = stopping.environment.connectivityMonitor;
                    // The receiver may already be unregistered, so the failure is ignored here.
                    // The same is done again during singleton release.
                    try {
                        connectivityMonitor.settings.context.unregisterReceiver(connectivityMonitor);
                    } catch (Exception ignored) {
                    }
                    stopping.environment.batteryMonitor.stopMonitoring();
                    RadioStateMonitor radioMonitor = stopping.components.collectors.radioMonitor;
                    synchronized (radioMonitor) {
                        ScheduledFuture<?> pollFuture = radioMonitor.pollTask;
                        if (pollFuture != null) {
                            pollFuture.cancel(false);
                        }
                        radioMonitor.pollTask = null;
                    }
                    UpdateSink memoryWatcher = stopping.components.collectors.systemKpis.elapsedCounter;
                    if (memoryWatcher != null) {
                        MemoryWarningMonitor memoryMonitor = (MemoryWarningMonitor) memoryWatcher;
                        memoryMonitor.context.unregisterComponentCallbacks(memoryMonitor);
                    }
                    stopping.defaultService.stopTasks();
                    AppOpsWatcher appOpsWatcher = stopping.environment.appOpsWatcher;
                    ((AppOpsManager) appOpsWatcher.app.context.getSystemService(Context.APP_OPS_SERVICE))
                            .stopWatchingMode(appOpsWatcher.opListener);
                    ScreenStateMonitor screenMonitor = stopping.components.collectors.screenMonitor;
                    screenMonitor.hub.context.unregisterReceiver(screenMonitor.screenReceiver);
                    RadioStateMonitor radio = stopping.components.collectors.radioMonitor;
                    radio.unregisterSignalListener();
                    radio.stopPolling();
                    RadioStateMonitor radioAgain = stopping.components.collectors.radioMonitor;
                    synchronized (radioAgain) {
                        radioAgain.unregisterServiceListener();
                    }
                    CallStateMonitor callStateMonitor = stopping.components.callStateMonitor;
                    stopping.defaultService.modules.eventQueue.callData.refresh();
                    callStateMonitor.telephony.listen(callStateMonitor.listener, 0);
                    stopping.components.locationSource.stop();
                    stopping.components.locationSource.release();
                } catch (Exception e) {
                    stopping.logManager.defaultTarget.log(e.getMessage());
                } finally {
                    stopping.scheduledTask.cancel(true);
                    stopping.scheduledTask = null;
                    stopping.running = false;
                    SdkCore.monitorActive = false;
                    SdkCore.servicesActive = false;
                    SdkCore.schedulersActive = false;
                    SdkCore.listenersActive = false;
                    SdkCore.receiversActive = false;
                }
            }
            WallManager wallInstance = WallManager.instance;
            if (wallInstance != null) {
                CardAgent agent = wallInstance.cardNotifier;
                agent.scheduler.shutdown();
                agent.scheduler.purge();
                agent.periodicCards.clear();
                agent.eventCards.clear();
                wallInstance.workerExecutor.shutdown();
                wallInstance.workerExecutor.purge();
                wallInstance.broadcastExecutor.shutdown();
                wallInstance.broadcastExecutor.purge();
                wallInstance.purgeTimer.cancel();
                wallInstance.purgeTimer.purge();
                wallInstance.purgeTimer = null;
                wallInstance.cardDelegate = null;
                wallInstance.cardLoader.remove(wallInstance.broadcaster);
                wallInstance.cardLoader = null;
                DorteTorScheduler killer = wallInstance.killerManager;
                Timer killerTimer = killer.timer;
                if (killerTimer != null) {
                    killerTimer.cancel();
                    killer.timer.purge();
                    killer.timer = null;
                }
                wallInstance.killerManager = null;
                // A monitor is stopped when there is no mockCards config, or when that config
                // lists its key with the value true. Afterwards every monitor map entry is dropped
                // regardless.
                for (String key : wallInstance.monitors.keySet()) {
                    if (wallInstance.mockCards == null || (wallInstance.mockCards.config.monitors.containsKey(key)
                            && wallInstance.mockCards.config.monitors.get(key).booleanValue())) {
                        wallInstance.monitors.get(key).stop();
                    }
                }
                wallInstance.monitors.clear();
                wallInstance.monitors = null;
                wallInstance.cardHandlers.clear();
                wallInstance.cardHandlers = null;
                wallInstance.cardLogics.clear();
                wallInstance.cardLogics = null;
                wallInstance.components = null;
                wallInstance.cardNotifier = null;
                // Clearing the static instance means the next setup builds a new WallManager from
                // the card preferences resource.
                WallManager.instance = null;
            }
            SdkCore instance = core;
            try {
                instance.logManager.defaultTarget.log("Releasing singleton");

                ConnectivityMonitor monitor = instance.environment.connectivityMonitor;
                try {
                    monitor.settings.context.unregisterReceiver(monitor);
                } catch (Exception ignored) {
                }
                instance.jobStore.handleDone();
                instance.defaultService.handleDone();
                instance.database.close();
                instance.subscribers.release();
                instance.deviceStore.cancelScheduled();
                instance.permissionMonitor.cancelAlarms();
                instance.context.unregisterReceiver(instance.permissionMonitor.receiver);
                instance.environment.trafficMonitor.release();

                instance.logManager.flushLogs();
                instance.logManager.defaultLog.close();
                // Each cached logger is cast to LogFile and closed, after the buffered logs are
                // flushed above.
                for (Logger named : instance.logManager.cacheByName.values()) {
                    ((LogFile) named).close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                instance.executor = null;
                instance.components.locationSource = null;
                instance.components = null;
                instance.environment = null;
                instance.database = null;
                instance.ticker = null;
                instance.repositories = null;
                instance.subscribers = null;
                instance.deviceStore = null;
                instance.permissionMonitor = null;
                instance.context = null;
                instance.logManager = null;
                SdkCore.instance = null;
                WakeLocks.releaseScreenWakeLock();
                WakeLocks.releaseCpuWakeLock("Releasing singleton");
            }
            // core is set to null before the DESTROYED broadcast, so work that runs later sees
            // that there is no core.
            core = null;
            Intent it = new Intent();
            it.setAction(NXSERVICE_DESTROYED);
            Context context = getApplicationContext();
            it.setPackage(context.getPackageName());
            sendBroadcast(it);
        }
        // The worker thread is quit on every path, including when setup stopped early and core was
        // never created.
        workerThread.quit();
        WakeLocks.releaseCpuWakeLock("MelteMexService destroyed!");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Binding gives no interface. Other components talk to this service through start commands and
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Work is queued on the worker thread, behind the setup message posted in onCreate. The return
     * value 1 is START_STICKY, so the system may restart the service after killing it and deliver
     * a null intent, which the null check handles.
     */
    @Override
    public int onStartCommand(final Intent inte, int flags, int startId) {
        workerThread.handler.obtainMessage(0, new Runnable() {
            @Override
            public void run() {
                Intent it = new Intent();
                it.setPackage(getPackageName());
                it.setAction(NXSERVICE_STARTED);
                sendBroadcast(it);
                // If setup stopped early or has not created the core, only the STARTED broadcast
                // is sent.
                if (core != null) {
                    if (ready) {
                        Intent intent = inte;
                        if (intent != null) {
                            Bundle bundle = intent.getExtras();
                            if (bundle != null) {
                                // A "poweron" key takes precedence. When present, "wakeup" is not
                                // checked, even if poweron is false. Only a true poweron sets the
                                // boot monitor's powerOn flag; wakeup is only logged.
                                if (bundle.containsKey("poweron")) {
                                    if (bundle.getBoolean("poweron")) {
                                        core.logManager.defaultTarget.log("SYSTEM POWER ON detected");
                                        core.defaultService.bootMonitor.powerOn.set(true);
                                    }
                                } else if (bundle.containsKey("wakeup")) {
                                    if (bundle.getBoolean("wakeup")) {
                                        core.logManager.defaultTarget.log("Remote WAKE UP detected");
                                    }
                                }
                            }
                        }
                        // ready is cleared after the first start command, whether or not an intent
                        // or extras were present. Later commands then only update the doze state.
                        ready = false;
                    }
                    SdkCore.updateDozeState();

                }
            }
        }).sendToTarget();
        return 1;
    }

    /** Re-evaluates the permanent notification when background monitoring changes. */
    public class BackgroundMonitoringListener implements BackgroundMonitoringSubscriber.Listener {

        @Override
        public void onBackgroundMonitoringEnabled() {
            // Enabling and disabling background monitoring both post the notification again and
            // schedule the timer task.
            scheduleNotificationRefresh(MelteMexService.this);
        }

        @Override
        public void onBackgroundMonitoringDisabled() {
            scheduleNotificationRefresh(MelteMexService.this);
        }
    }

    /**
     * Accepts only intents whose explicit package equals this app's package; intents with no
     * package are ignored. The alarm's refresh intent sets its package, so it gets through.
     */
    public class PersistentNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context inte, Intent intent) {
            String action = intent.getAction();
            String pkgName = intent.getPackage();
            if (pkgName != null && inte.getPackageName().equals(pkgName) && action != null) {
                if (action.equals(NXSERVICE_PERSISTENT_NOTIFICATION)) {
                    refreshNotification();
                } else if (action.equals(NXSERVICE_FOREGROUND)) {
                    scheduleNotificationRefresh(MelteMexService.this);
                }
            }
        }
    }

    /**
     * Each update event becomes a broadcast to this package with its details as extras.
     */
    public class UpdateListener implements UpdateAvailableSubscriber.Listener {
        @Override
        public void onUpdateAvailable(String versionName, String url, Integer updateSize) {
            Context context = getApplicationContext();
            // updateSize must not be null, because it is unboxed to int here.
            int size = updateSize;
            Intent intent = new Intent();
            intent.setAction("NxService.MELTEMEX_UPDATE_AVAILABLE");
            intent.setPackage(context.getPackageName());
            intent.putExtra("VERSION_NAME", versionName);
            intent.putExtra("UPDATE_URL", url);
            intent.putExtra("UPDATE_SIZE", size);
            context.sendBroadcast(intent);
        }

        @Override
        public void onUpdateReady(String versionName, String packageName) {
            Context context = getApplicationContext();
            Intent intent = new Intent();
            intent.setAction("NxService.MELTEMEX_UPDATE_READY");
            intent.setPackage(context.getPackageName());
            intent.putExtra("VERSION_NAME", versionName);
            intent.putExtra("UPDATE_FILENAME", packageName);
            context.sendBroadcast(intent);
            try {
                // After the ready broadcast, the default service's handleFailure is called, and
                // any exception it throws is logged.
                SdkCore.instance.defaultService.handleFailure();
            } catch (Exception e) {
                SdkCore.instance.logManager.defaultTarget.log("Exception flushing daos because of an update: " + e);
            }

        }

        @Override
        public void onUpdateFail(String versionName) {
            Context context = getApplicationContext();
            Intent intent = new Intent();
            intent.setAction("NxService.MELTEMEX_UPDATE_FAILED");
            intent.setPackage(context.getPackageName());
            intent.putExtra("VERSION_NAME", versionName);
            context.sendBroadcast(intent);
        }

        @Override
        public void onDownloadProgress(String versionName, Integer updateSize, Integer currentSize) {
            Context context = getApplicationContext();
            // Both sizes are unboxed, so neither may be null.
            int size = updateSize;
            int progress = currentSize;
            Intent intent = new Intent();
            intent.setAction("NxService.MELTEMEX_UPDATE_PROGRESS");
            intent.setPackage(context.getPackageName());
            intent.putExtra("VERSION_NAME", versionName);
            intent.putExtra("UPDATE_SIZE", size);
            intent.putExtra("UPDATE_PROGRESS", progress);
            context.sendBroadcast(intent);
        }
    }

    public class ContentProviderListener implements ContentProviderSubscriber.Listener {
        @Override
        public void onProviderEvent(String authority) {
            Context context = getApplicationContext();
            Intent it = new Intent();
            it.setAction("NxService.MELTEMEX_CONTENT_PROVIDER_AVAILABLE");
            it.setPackage(context.getPackageName());
            it.putExtra("PROVIDER_URI", authority);
            context.sendBroadcast(it);
        }
    }

    public class EventReportListener implements ReportSubscriber.Listener {
        @Override
        public void onEventReport(ReportEvent event) {
            Context context = getApplicationContext();
            // The report event is wrapped in an EventReport and sent as the EVENT_REPORT extra.
            EventReport eventReport = new EventReport(event);
            Intent intent = new Intent();
            intent.setAction("NxService.MELTEMEX_NEW_EVENT");
            intent.setPackage(context.getPackageName());
            intent.putExtra("EVENT_REPORT", eventReport);
            context.sendBroadcast(intent);
        }

        /**
         * The list and task callbacks are deliberately empty; only event reports are relayed.
         */
        @Override
        public void onFeedbackList() {
        }

        @Override
        public void onCallList() {
        }

        @Override
        public void onTaskReport(ReportTask task) {

        }

        @Override
        public void onJobList() {

        }
    }

    public class PermissionRequestListener implements PermissionSubscriber.Listener {
        @Override
        public void onPermissionsResult(String[] permissions) {
            Context application = getApplicationContext();
            Intent intent = new Intent();
            // The whole permission array goes out as one string-array extra.
            intent.putExtra("PERMISSION_TYPE", permissions);
            intent.setAction("NxService.MELTEMEX_PERMISSION_REQUEST");
            intent.setPackage(application.getPackageName());
            application.sendBroadcast(intent);
        }
    }

    public class UsageStatsListener implements UsageStatsSubscriber.Listener {
        @Override
        public void onUsageStatsChange(String packageName) {
            Context application = getApplicationContext();
            Intent intent = new Intent();
            intent.setAction("NxService.MELTEMEX_USAGE_STATS");
            intent.putExtra("PACKAGE_NAME", packageName);
            intent.setPackage(application.getPackageName());
            application.sendBroadcast(intent);
        }
    }

    /**
     * All three monthly-plan callbacks ignore their arguments and simply rebuild the notification,
     * which picks up the current settings.
     */
    public class AppSettingsListener implements AppSettingsSubscriber.Listener {
        @Override
        public void onMonthlyPlanConfigured(long size) {
            refreshNotification();
        }

        @Override
        public void onMonthlyPlanDataChanged(long available, int growing) {
            refreshNotification();
        }

        @Override
        public void onMonthlyPlanStartDateConfigured(int day) {
            refreshNotification();
        }
    }
}
