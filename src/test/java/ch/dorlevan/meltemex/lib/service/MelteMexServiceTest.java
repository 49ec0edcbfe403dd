package ch.dorlevan.meltemex.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.core.Preferences;
import app.core.SdkCore;

import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types;

import java.util.concurrent.TimeUnit;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
public class MelteMexServiceTest {

    @Test
    public void theServiceBuildsTheHubAndStepsEverySecondUntilDestroyed() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("NxSettingsPrefs", 0).edit()
                .putString("server_end_point", "http://127.0.0.1:9/esb").commit();

        ServiceController<MelteMexService> controller = Robolectric.buildService(MelteMexService.class).create().startCommand(0, 1);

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

        controller.destroy();
        assertFalse(core.running);
        assertNull(SdkCore.instance);
    }

    @Test
    public void theFirstRunAfterTheWizardPostsTheDataPlanNotification() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("NxSettingsPrefs", 0).edit()
                .putString("server_end_point", "http://127.0.0.1:9/esb").putBoolean("eula_accepted", true).commit();
        Preferences.prefs = null;
        Settings.setPersistentNotificationType(Types.PersistentNotificationType.DataPlanUsage, RuntimeEnvironment.getApplication());

        ServiceController<MelteMexService> controller = Robolectric.buildService(MelteMexService.class).create().startCommand(0, 1);
        for (int i = 0; i < 40 && (SdkCore.instance == null || !SdkCore.instance.running); i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        Notification shown = Shadows.shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(R.layout.persistent_data_plan, shown.contentView.getLayoutId());
        assertEquals(R.drawable.notification_small_icon, shown.getSmallIcon().getResId());
        controller.destroy();
        Preferences.prefs = null;
    }
}
