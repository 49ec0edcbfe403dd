package ch.dorlevan.meltemex.app.ui.selfcare.device;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.TextView;

import app.core.SdkCore;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.service.MelteMexService;
import ch.dorlevan.meltemex.lib.service.MelteMexServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.TimeUnit;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
public class MyDeviceActivityTest {

    @Test
    public void myDeviceShowsTheStorageUsedOnTheDataVolume() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 25, 25);
        MelteMexApp app = (MelteMexApp) RuntimeEnvironment.getApplication();
        ServiceController<MelteMexService> service = MelteMexServiceTest.startService();
        SdkCore core = null;
        for (int i = 0; i < 40 && (core == null || core.defaultService.gpsSink.elapsedSeconds < 3); i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            core = SdkCore.instance != null && SdkCore.instance.running ? SdkCore.instance : null;
        }
        app.initialized.set(true);
        MelteMex.instance = new MelteMex(app);

        MyDeviceActivity device = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
        assertEquals("75" + device.getString(R.string.disk_space_used),
                ((TextView) device.findViewById(R.id.DiskSpaceLeft)).getText().toString());
        MelteMex.instance = null;
        service.destroy();
    }
}
