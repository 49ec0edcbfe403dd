package app.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.core.AppFlavor;
import app.core.Preferences;
import app.core.SdkCore;
import app.killers.InstalledAppsTracker;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProviderAssistantTest {

    @After
    public void releaseHub() {
        SdkCore.instance = null;
        Preferences.prefs = null;
    }

    @Test
    public void anInstalledPackageReachesTheInstalledAppsListAndAnUpdateKeepsIt() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        InstalledAppsTracker apps = new InstalledAppsTracker(context);
        SdkCore.createInstance(context, AppFlavor.MelteMexPassive).subscribers.packageEvents.addListener(apps);

        send(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.killer")));
        assertTrue(apps.packageNames.contains("com.example.killer"));
        // an update's removal is marked as replacing and keeps the package listed
        send(context, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.killer")).putExtra(Intent.EXTRA_REPLACING, true));
        assertTrue(apps.packageNames.contains("com.example.killer"));
        send(context, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.killer")));
        assertFalse(apps.packageNames.contains("com.example.killer"));
    }

    static void send(Application context, Intent intent) throws Exception {
        context.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
    }
}
