package ch.dorlevan.meltemex.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.AppFlavor;
import app.core.Preferences;
import app.core.SdkCore;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceSettingsHelperTest {

    @After
    public void releaseHub() {
        if (SdkCore.instance != null && SdkCore.instance.database != null) {
            SdkCore.instance.database.close();
        }
        SdkCore.instance = null;
        Preferences.prefs = null;
    }

    @Test
    public void mobileDataAndBluetoothSwitchesAreSetAndReadBackOnceTheHubExists() {
        DeviceSettingsHelper.setBluetoothEnabled(true);
        assertFalse(DeviceSettingsHelper.isBluetoothEnabled());
        assertFalse(DeviceSettingsHelper.isMobileDataEnabled());

        Application context = RuntimeEnvironment.getApplication();
        SdkCore.createInstance(context, AppFlavor.MelteMexPassive);

        DeviceSettingsHelper.setMobileDataEnabled(true);
        assertTrue(DeviceSettingsHelper.isMobileDataEnabled());
        DeviceSettingsHelper.setMobileDataEnabled(false);
        assertFalse(DeviceSettingsHelper.isMobileDataEnabled());

        DeviceSettingsHelper.setBluetoothEnabled(true);
        assertTrue(DeviceSettingsHelper.isBluetoothEnabled());
        DeviceSettingsHelper.setBluetoothEnabled(false);
        assertFalse(DeviceSettingsHelper.isBluetoothEnabled());
    }
}
