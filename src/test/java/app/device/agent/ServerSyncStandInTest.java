package app.device.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.AppFlavor;
import app.core.Preferences;
import app.core.SdkCore;
import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Job;
import ch.dorlevan.meltemex.lib.service.MelteMexService;
import server.StandInServer;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerSyncStandInTest {

    private StandInServer server;

    @After
    public void stop() {
        server.stop();
        if (SdkCore.instance != null && SdkCore.instance.database != null) {
            SdkCore.instance.database.close();
        }
        SdkCore.instance = null;
        Preferences.prefs = null;
    }

    @Test
    public void registrationStoresTheServersClientAndTheStaticConfigRoundLoadsItsJobs() throws Exception {
        server = StandInServer.start(0, new File("stubs/server/data"));
        String base = "http://127.0.0.1:" + server.port();
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData
                .putString("serverEndPoint", base + "/esb");
        SdkCore core = SdkCore.createInstance(context, AppFlavor.MelteMexPassive);
        Preferences.putString("server_end_point", MelteMexService.serverEndPoint(context), context);
        Preferences.putInt("server_company_id", 307, context);
        core.components = core.new Components();
        core.ensureDatabase();
        core.jobStore.handleStop();
        core.ticker.deviceInfo.model = Build.MODEL;
        core.ticker.deviceInfo.manufacturer = Build.MANUFACTURER;
        Client client = core.repositories.clientService.resolveClient(null);
        core.repositories.configService.setReloadDynamicConfig(client.getInstallId(), Boolean.TRUE);
        core.repositories.configService.commitConfigs();

        assertTrue(core.components.serverSync.syncClient(client));

        assertEquals(Client.Status.Registered, client.getStatus());
        assertEquals(base + "/hosting", client.getEsHostingWsUrl());
        assertEquals(base + "/process", client.getEsProcessWsUrl());
        ch.dorlevan.meltemex.core.persistence.entities.Config config = core.repositories.configService.getOrCreateConfig(client.getInstallId());
        assertEquals("1", config.getClientId());
        assertEquals(base + "/profile/307", config.getUserProfileUrl());
        List<Job> jobs = core.repositories.jobStore.getJobsForClient(client);
        assertEquals(2, jobs.size());
        assertEquals("Ping and download", jobs.get(0).getName());
        assertEquals("0 */6 * * *", jobs.get(1).getTrigger());
    }
}
