package app.device.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.call.model.LicenseType;
import app.call.model.SessionTrigger;
import app.client.store.OperatorFilter;
import app.client.store.SessionManager;
import app.core.AppFlavor;
import app.core.Preferences;
import app.core.SdkCore;
import ch.dorlevan.meltemex.core.heatmaps.tile.xml.ServerTileDownloader;
import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Job;
import ch.dorlevan.meltemex.core.persistence.entities.LogPacket;
import ch.dorlevan.meltemex.core.persistence.entities.OperatorWhiteList;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.entities.SessionPart;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.service.MelteMexService;
import server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerSyncStandInTest {

    public StandInServer server;
    private String base;
    private SdkCore core;

    @After
    public void stop() {
        server.stop();
        if (SdkCore.instance != null && SdkCore.instance.database != null) {
            SdkCore.instance.database.close();
        }
        SdkCore.instance = null;
        Preferences.prefs = null;
    }

    /** Starts the stand-in, points the end point setting at it and registers a new client. */
    public Client register() throws Exception {
        return register(new File("stubs/server/data"));
    }

    /** As register(), with the stand-in answering from the given data folder. */
    public Client register(File data) throws Exception {
        server = StandInServer.start(0, data);
        base = "http://127.0.0.1:" + server.port();
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData
                .putString("serverEndPoint", base + "/esb");
        core = SdkCore.createInstance(context, AppFlavor.MelteMexPassive);
        Preferences.putString("server_end_point", MelteMexService.serverEndPoint(context), context);
        Preferences.putInt("server_company_id", 307, context);
        core.components = core.new Components();
        core.ensureDatabase();
        core.jobStore.handleStop();
        core.defaultService.handleStop();
        core.ticker.deviceInfo.model = Build.MODEL;
        core.ticker.deviceInfo.manufacturer = Build.MANUFACTURER;
        Client client = core.repositories.clientService.resolveClient(null);
        core.repositories.configService.setReloadDynamicConfig(client.getInstallId(), Boolean.TRUE);
        core.repositories.configService.commitConfigs();
        // The tick samples the radio before its server rounds.
        core.components.collectors.radioMonitor.updateState();
        core.components.serverSync.communicate();
        // The licence masks are stored by the service's listener on the subscribers' pool.
        ch.dorlevan.meltemex.core.persistence.entities.Config config = core.repositories.configService.getOrCreateConfig(client.getInstallId());
        for (int i = 0; i < 100 && config.getQosStatus() == null; i++) {
            Thread.sleep(50);
        }
        return core.repositories.clientService.getCurrentClient();
    }

    @Test
    public void registrationStoresTheServersClientWithTheLicenceRefusedThenItsJobsWhiteListAndCoverageLoad() throws Exception {
        Client client = register();

        assertEquals(Client.Status.Registered, client.getStatus());
        assertEquals(base + "/hosting", client.getEsHostingWsUrl());
        assertEquals(base + "/process", client.getEsProcessWsUrl());
        ch.dorlevan.meltemex.core.persistence.entities.Config config = core.repositories.configService.getOrCreateConfig(client.getInstallId());
        assertEquals("1", config.getClientId());
        assertEquals(Integer.valueOf(0), config.getQoeStatus());
        assertEquals(Integer.valueOf(0), config.getQosStatus());
        assertEquals(base + "/profile/307", config.getUserProfileUrl());
        List<Job> jobs = core.repositories.jobStore.getJobsForClient(client);
        assertEquals(2, jobs.size());
        assertEquals("Ping and download", jobs.get(0).getName());
        assertEquals("0 */6 * * *", jobs.get(1).getTrigger());
        OperatorFilter whiteList = core.repositories.whiteLists;
        assertTrue(whiteList.enabled);
        assertEquals(2, whiteList.whiteList.size());
        assertTrue(whiteList.isOperatorSupported(client, 716, 17));
        assertFalse(whiteList.isOperatorSupported(client, 716, 6));

        assertEquals(ServerTileDownloader.Result.Ok,
                new ServerTileDownloader().download(-12040000, -12050000, -77040000, -77050000, 0, 1000, client));
        assertTrue(server.answered().stream().anyMatch(a -> a.matches("GET /process/307/coverage/.* -> 200")));
    }

    @Test
    public void aStoredOneButtonPacketIsDiscardedUnderTheRefusedLicenceNotUploaded() throws Exception {
        Client client = register();
        SessionManager sessions = core.repositories.sessionManager;
        Session session = sessions.createSession(core.repositories.clientService.nextDbId(client), LicenseType.QoE, SessionTrigger.Onebutton, false);
        core.database.sessions.stage(session);
        SessionPart part = sessions.getLastSessionPart(session);
        part.setEndSec(60);
        File zip = File.createTempFile("packet", ".zip");
        Files.write(zip.toPath(), new byte[] {'P', 'K', 5, 6});
        long start = System.currentTimeMillis();
        LogPacket packet = sessions.createLogPacket(session, client.getNextPacketId(), zip.getAbsolutePath(), start, start + 60000);
        sessions.flushParts(client, session, Collections.singletonList(part), Collections.singletonList(packet));

        core.components.serverSync.uploadLogs();

        for (String answered : server.answered()) {
            assertFalse(answered, answered.startsWith("PUT"));
        }
        assertTrue(server.answered().toString(), server.answered().get(server.answered().size() - 1).matches("POST /process/.*/queue/.* -> 200"));
        assertEquals(LogPacket.PacketStatus.WaitingZipDelete, core.database.logPacketDao.findById(packet).getStatus());
        assertEquals(Integer.valueOf(packet.getPacketId() + 1), core.repositories.clientService.getCurrentClient().getExpectedPacketId());
    }

    @Test
    public void twoServerRoundsAfterARefreshValidateTheInstallationOnce() throws Exception {
        register();
        new MelteMex(RuntimeEnvironment.getApplication()).refreshConfig();
        core.components.serverSync.communicate();
        core.components.serverSync.communicate();

        int validations = 0;
        for (String answered : server.answered()) {
            validations += answered.contains("/installationValidator/") ? 1 : 0;
        }
        assertEquals(server.answered().toString(), 2, validations);
    }

    @Test
    public void theRegistrationCarriesTheSimAndNetworkCodes() throws Exception {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimOperator("71617");
        shadowOf(telephony).setNetworkOperator("71606");
        Client client = register();

        String body = new String(Files.readAllBytes(new File(server.storeDir, "validation-" + client.getInstallId() + ".xml").toPath()));
        assertTrue(body, body.contains("<field id=\"mccOrigin\"><value>716</value></field>\n<field id=\"mncOrigin\"><value>17</value></field>\n"
                + "<field id=\"mccRegistered\"><value>716</value></field>\n<field id=\"mncRegistered\"><value>06</value></field>"));
    }

    @Test
    public void aStaticConfigWithoutTheWhiteListFlagKeepsTheStoredFlagAndTheWhiteListRows() throws Exception {
        File data = Files.createTempDirectory("stand-in-data").toFile();
        for (File file : new File("stubs/server/data").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        Client client = register(data);
        File profile = new File(data, "profile.properties");
        List<String> lines = new ArrayList<>(Files.readAllLines(profile.toPath()));
        lines.removeIf(line -> line.startsWith("operatorWhiteListEnabled="));
        Files.write(profile.toPath(), lines);

        new MelteMex(RuntimeEnvironment.getApplication()).refreshConfig();
        core.components.serverSync.communicate();
        core.components.serverSync.communicate();

        assertTrue(server.answered().toString(), server.answered().stream().filter(a -> a.startsWith("GET /profile/")).count() >= 2);
        assertEquals(Boolean.TRUE, core.repositories.configService.getOrCreateConfig(client.getInstallId()).getOperatorWhiteListEnabled());
        OperatorWhiteList rows = core.database.operatorWhiteListRepository.newEntity();
        rows.setInstallId(client.getInstallId());
        assertEquals(2, core.database.operatorWhiteListRepository.findMatching(rows).size());
        assertTrue(core.repositories.whiteLists.isOperatorSupported(client, 716, 17));
        assertFalse(core.repositories.whiteLists.isOperatorSupported(client, 716, 6));
    }
}
