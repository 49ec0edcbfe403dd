package ch.dorlevan.meltemex.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTelephonyManager;

import app.core.Preferences;
import app.core.SdkCore;
import app.events.ServiceEventType;
import app.location.FusedLocationTracker;
import app.monitor.WallManager;

import ch.dorlevan.meltemex.core.subscribers.Subscriber;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.logic.card.ConfigureDataPlanDBLogic;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
public class MelteMexServiceTest {

    /**
     * Starts the service as the app does, from no hub and no wall as on a new process, with an end point that
     * answers nothing, and waits until it runs.
     */
    public static ServiceController<MelteMexService> startService() throws InterruptedException {
        RuntimeEnvironment.getApplication().getSharedPreferences("NxSettingsPrefs", 0).edit()
                .putString("server_end_point", "http://127.0.0.1:9/esb").commit();
        SdkCore.instance = null;
        WallManager.instance = null;
        ServiceController<MelteMexService> service = Robolectric.buildService(MelteMexService.class).create().startCommand(0, 1);
        for (int i = 0; i < 40 && (SdkCore.instance == null || !SdkCore.instance.running); i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper();
        }
        return service;
    }

    @Test
    public void theServiceBuildsTheHubAndStepsEverySecondUntilDestroyed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("NxSettingsPrefs", 0).edit()
                .putBoolean("debug_logs", true).putBoolean("profile_activated", true).commit();
        Preferences.prefs = null;
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.SCHEDULE_EXACT_ALARM);

        ServiceController<MelteMexService> controller = startService();

        SdkCore core = null;
        for (int i = 0; i < 40 && (core == null || core.defaultService.gpsSink.elapsedSeconds < 3); i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            core = SdkCore.instance != null && SdkCore.instance.running ? SdkCore.instance : null;
        }
        assertTrue(core != null && core.defaultService.gpsSink.elapsedSeconds >= 3);
        // the tick runs through to its end: the zip deleter's period starts, the hourly checks are set
        assertTrue(core.defaultService.gpsSink.lastPeriodicTime > 0);
        assertTrue(core.components.deviceStats.scheduler.lowStorageFuture != null);
        // the tick samples the radio: the operator code set through the telephony shadow
        Shadows.shadowOf(core.components.collectors.radioMonitor.telephony).setSimOperator("22801");
        for (int i = 0; i < 30 && core.ticker.bucket.stable.clientKey == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(Integer.valueOf(228), core.ticker.bucket.stable.clientKey);

        // the drain alarm reaches the battery monitor, whose trace events reach the trace file
        core.environment.batteryMonitor.alarmIntent.send();
        ShadowLooper.idleMainLooper();
        File trace = core.profiler.fileLogger.getFile();
        for (int i = 0; i < 20 && !read(trace).contains("checkBatteryDrainage"); i++) {
            Thread.sleep(100);
            core.profiler.flush();
        }
        assertTrue(read(trace).contains("obtain_kpis") && read(trace).contains("checkBatteryDrainage"));

        // the permission check alarm reaches its receiver, which cancels it once all is granted
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        core.permissionMonitor.scheduleCheck();
        ShadowAlarmManager alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
        alarmFor(alarms, "checkpermissionaction").operation.send();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 20 && alarmFor(alarms, "checkpermissionaction") != null; i++) {
            Thread.sleep(100);
        }
        assertNull(alarmFor(alarms, "checkpermissionaction"));
        // the grant starts the location tracker, whose client connects on the main looper
        for (int i = 0; i < 20 && !(core.components.locationSource instanceof FusedLocationTracker
                && ((FusedLocationTracker) core.components.locationSource).connected); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        // the release steps run to the log flush, which writes out the wall's log and the main log; with no passive
        // session opened, the passive store closes and the screen receiver is released
        File wallLog = new File(app.getDir("logs", 0), "wall.log");
        controller.destroy();
        assertFalse(core.running);
        assertNull(SdkCore.instance);
        assertTrue(wallLog.length() > 0);
        assertTrue(read(new File(app.getDir("logs", 0), "MelteMex.log")).contains("Releasing singleton"));
        assertTrue(Shadows.shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
        Preferences.prefs = null;
    }

    static ShadowAlarmManager.ScheduledAlarm alarmFor(ShadowAlarmManager alarms, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (Shadows.shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(action)) {
                return alarm;
            }
        }
        return null;
    }

    static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @Test
    public void aCriticalTrimGivesAMemoryLowEvent() throws Exception {
        ServiceController<MelteMexService> controller = startService();
        SdkCore core = SdkCore.instance;
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        synchronized (core.ticker) {
            assertEquals(ServiceEventType.MemoryLow, core.ticker.bucket.packetSamples.getLast().type);
        }
        controller.destroy();
    }

    @Test
    public void theServiceListensOnceToSettingsAndBackgroundEventsAndNotAfterItIsDestroyed() throws Exception {
        ServiceController<MelteMexService> controller = startService();
        SdkCore.Subscribers subscribers = SdkCore.instance.subscribers;
        assertEquals(1, countOf(subscribers.backgroundMonitoring, MelteMexService.BackgroundMonitoringListener.class));
        assertEquals(1, countOf(subscribers.appSettings, MelteMexService.AppSettingsListener.class));
        controller.destroy();
        assertEquals(0, countOf(subscribers.backgroundMonitoring, MelteMexService.BackgroundMonitoringListener.class));
        assertEquals(0, countOf(subscribers.appSettings, MelteMexService.AppSettingsListener.class));
    }

    static long countOf(Subscriber<?> subscriber, Class<?> kind) {
        synchronized (subscriber) {
            return subscriber.listeners.stream().filter(kind::isInstance).count();
        }
    }

    /** Starts the service in mock mode, the wall reading the given mock file. */
    static ServiceController<MelteMexService> startInMockMode(String mockJson) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("NxSettingsPrefs", 0).edit().putInt("debug_log_level", 0).commit();
        Preferences.prefs = null;
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SCHEDULE_EXACT_ALARM);
        File mock = new File(app.getExternalFilesDir(null), "MelteMex/mock.json");
        mock.getParentFile().mkdirs();
        Files.write(mock.toPath(), mockJson.getBytes());
        return startService();
    }

    @Test
    public void inMockModeTheServiceIsDestroyedWhole() throws Exception {
        ServiceController<MelteMexService> controller = startInMockMode(
                "{version: 1, monitors: [{key: 'EventMonitor', value: true}], initData: [], inputs: []}");
        assertTrue(WallManager.instance.isMockEnabled());
        controller.destroy();
        assertNull(WallManager.instance);
        Preferences.prefs = null;
    }

    @Test
    public void theFirstRunAfterTheWizardPostsTheDataPlanNotification() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("NxSettingsPrefs", 0).edit()
                .putBoolean("eula_accepted", true).commit();
        Preferences.prefs = null;
        Settings.setPersistentNotificationType(Types.PersistentNotificationType.DataPlanUsage, RuntimeEnvironment.getApplication());

        ServiceController<MelteMexService> controller = startService();
        Notification shown = Shadows.shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(R.layout.persistent_data_plan, shown.contentView.getLayoutId());
        assertEquals(R.drawable.notification_small_icon, shown.getSmallIcon().getResId());
        controller.destroy();
        Preferences.prefs = null;
    }

    @Test
    public void aSimSwapGivesTheConfigureDataPlanCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager telephony = Shadows.shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSubscriberId("716170000000001");
        ServiceController<MelteMexService> controller = startService();
        WallManager wall = WallManager.instance;
        for (int i = 0; i < 40 && wall.components.preferences.getLastImsi() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals("716170000000001", wall.components.preferences.getLastImsi());

        // the swapped SIM's card replaces the data-plan card that the wall starts with
        telephony.setSubscriberId("716170000000002");
        ConfigureDataPlanDBLogic cards = (ConfigureDataPlanDBLogic) wall.cardLogics.get(CardType.ConfigureDataPlan);
        String shown = "";
        for (int i = 0; i < 40 && !shown.equals("716170000000002"); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // the card logic replaces the card under this lock
            synchronized (cards.mainLogic) {
                shown = cards.createEntity(wall.database.getCardsOfType(CardType.ConfigureDataPlan).get(0).getCardId()).getIMSI();
            }
        }
        assertEquals("716170000000002", shown);
        controller.destroy();
        Preferences.prefs = null;
    }

    @Test
    public void inMockModeWithAPastDateTheCardAlarmIsArmedInTheDevicesFuture() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ServiceController<MelteMexService> controller = startInMockMode(
                "{version: 1, currentTime: '2020-01-15 10:00:00', monitors: [], initData: [], inputs: []}");
        ShadowAlarmManager alarms = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        for (int i = 0; i < 40 && alarmFor(alarms, "scheduledperiodiclogic") == null; i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(alarmFor(alarms, "scheduledperiodiclogic").getTriggerAtMs() > ShadowSystem.currentTimeMillis());
        controller.destroy();
        Preferences.prefs = null;
    }
}
