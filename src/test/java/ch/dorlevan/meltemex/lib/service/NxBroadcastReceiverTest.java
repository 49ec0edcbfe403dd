package ch.dorlevan.meltemex.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.SdkCore;
import app.device.WakeLocks;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NxBroadcastReceiverTest {

    @After
    public void releaseWakeLock() {
        WakeLocks.releaseCpuWakeLock("test");
        SdkCore.forceOn = false;
    }

    @Test
    public void theScheduledAlarmBootAndUnlockStartTheSdkService() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // ServiceLogic builds its alarm intent from the receiver class named in the manifest.
        String receiverName = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("NxBroadcastReceiver");
        Class<?> receiverClass = Class.forName(receiverName);
        BroadcastReceiver receiver = (BroadcastReceiver) receiverClass.newInstance();

        receiver.onReceive(context, new Intent(context, receiverClass));
        Intent alarmStart = shadowOf(context).getNextStartedService();
        assertEquals(MelteMexService.class.getName(), alarmStart.getComponent().getClassName());
        assertFalse(alarmStart.hasExtra("poweron"));

        receiver.onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(shadowOf(context).getNextStartedService().getBooleanExtra("poweron", false));

        receiver.onReceive(context, new Intent(Intent.ACTION_USER_PRESENT));
        assertFalse(shadowOf(context).getNextStartedService().hasExtra("poweron"));
        assertTrue(SdkCore.forceOn);
    }
}
