package ch.dorlevan.meltemex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.call.model.LicenseType;
import app.core.SdkCore;
import app.job.agent.JobExecutorAgent;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Job;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.reports.TaskReport;
import ch.dorlevan.meltemex.lib.service.MelteMexService;

@RunWith(RobolectricTestRunner.class)
public class MelteMexRunJobTest {

    private static String field(String name, Object value) {
        return "<field name=\"" + name + "\"><value>" + value + "</value></field>";
    }

    private static String task(int id, String type, String fields) {
        return "<resource id=\"" + id + "\"><field name=\"" + type + "\"><task>" + fields + "</task></field>"
                + field("order", id) + field("repetitions", 2) + field("timeout", 20) + "</resource>";
    }

    private static boolean idle(SdkCore core, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 4; i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            if (core.components.jobExecutor.isIdle()) return true;
        }
        return false;
    }

    @Test
    public void aStoredJobRunsItsPingAndDownloadStoresTheirReportsAndEnds() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, 200000);
            // paced like a real link, so the per-second figures stay within the report's int range
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 4; i++) {
                    body.write(new byte[50000]);
                    body.flush();
                    try { Thread.sleep(30); } catch (InterruptedException e) { return; }
                }
            }
        });
        http.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("NxSettingsPrefs", 0).edit()
                .putString("server_end_point", "http://127.0.0.1:9/esb").commit();
        SdkCore.instance = null;
        app.monitor2.WallManager.instance = null;
        ServiceController<MelteMexService> service = Robolectric.buildService(MelteMexService.class).create().startCommand(0, 1);
        for (int i = 0; i < 40 && (SdkCore.instance == null || !SdkCore.instance.running); i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SdkCore core = SdkCore.instance;
        MelteMex.instance = new MelteMex(RuntimeEnvironment.getApplication());
        // the operator last seen passed the licence's white list, so the session's clock runs
        Client client = core.repositories.clientService.getCurrentClient();
        client.setLastOperatorSupported(true);
        core.database.clientRepository.stage(client);
        String installId = client.getInstallId();
        Job job = core.database.jobDao.newEntity();
        job.setInstallId(installId);
        job.setJobId(900);
        job.setName("local");
        job.setLicense(LicenseType.QoE);
        job.setXmlDocument("<job><resource id=\"900\">" + field("name", "local") + field("testCycles", 1)
                + "<fields name=\"activeTasks\">"
                + task(1, "pingTask", field("hostName", "127.0.0.1") + field("packetSize", 32))
                + task(2, "httpTransferTask", field("hosts", "http://127.0.0.1:" + http.getAddress().getPort() + "/file") + field("direction", "get"))
                + "</fields></resource></job>");
        core.database.jobDao.stage(job);

        ch.dorlevan.meltemex.lib.test.Job listed = MelteMex.instance.getClientJobs().get(0);
        assertTrue(MelteMex.instance.run(listed));
        assertTrue(idle(core, 30));

        List<CycleReport> cycles = CycleReport.findAll();
        assertEquals(1, cycles.size());
        List<TaskReport> tasks = cycles.get(0).getTaskReportList();
        assertEquals(2, tasks.size());
        assertEquals(Types.TaskType.Ping, tasks.get(0).getType());
        assertEquals(2, (int) tasks.get(0).getExecutedRepetitions());
        assertEquals(Types.TaskType.Http, tasks.get(1).getType());
        assertEquals(2, (int) tasks.get(1).getSuccessfulRepetitions());
        assertTrue(tasks.get(1).getAverage() > 0);

        assertTrue(MelteMex.instance.run(listed));
        assertTrue(idle(core, 30));
        assertEquals(2, CycleReport.findAll().size());
        service.destroy();
        MelteMex.instance = null;
        http.stop(0);
    }
}
