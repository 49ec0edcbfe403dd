package ch.dorlevan.meltemex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import app.call.model.LicenseType;
import app.call.model.SessionTrigger;
import app.core.Preferences;
import app.core.SdkCore;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Job;
import ch.dorlevan.meltemex.core.persistence.entities.LogPacket;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.reports.TaskReport;
import ch.dorlevan.meltemex.lib.service.MelteMexService;
import ch.dorlevan.meltemex.lib.service.MelteMexServiceTest;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MelteMexRunJobTest {

    public static String field(String name, Object value) {
        return "<field name=\"" + name + "\"><value>" + value + "</value></field>";
    }

    public static String task(int id, String type, String fields) {
        return task(id, type, fields, 2, 20);
    }

    public static String task(int id, String type, String fields, int repetitions, int timeout) {
        return "<resource id=\"" + id + "\"><field name=\"" + type + "\"><task>" + fields + "</task></field>"
                + field("order", id) + field("repetitions", repetitions) + field("timeout", timeout) + "</resource>";
    }

    /** Moves the main looper on until the job executor is idle, for at most the given seconds. */
    public static boolean idle(SdkCore core, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 4; i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            if (core.components.jobExecutor.isIdle()) return true;
        }
        return false;
    }

    private ServiceController<MelteMexService> service;

    @After
    public void stopService() {
        service.destroy();
        MelteMex.instance = null;
    }

    /** Starts the service and stores a job of the given tasks. */
    public static ServiceController<MelteMexService> startWithJob(String tasks) throws InterruptedException {
        ServiceController<MelteMexService> service = MelteMexServiceTest.startService();
        MelteMex.instance = new MelteMex(RuntimeEnvironment.getApplication());
        storeJob(SdkCore.instance, tasks);
        return service;
    }

    /** Stores a job of the given tasks for the current client, registered and whose operator passed the licence's white list. */
    public static void storeJob(SdkCore core, String tasks) {
        Client client = core.repositories.clientService.getCurrentClient();
        client.setLastOperatorSupported(true);
        client.setStatus(Client.Status.Registered);
        core.database.clientRepository.stage(client);
        Job job = core.database.jobDao.newEntity();
        job.setInstallId(client.getInstallId());
        job.setJobId(900);
        job.setName("local");
        job.setLicense(LicenseType.QoE);
        job.setPermissionToUpload(true);
        job.setXmlDocument("<job><resource id=\"900\">" + field("name", "local") + field("testCycles", 1)
                + "<fields name=\"activeTasks\">" + tasks + "</fields></resource></job>");
        core.database.jobDao.stage(job);
    }

    /** Runs the stored job from MelteMex.run to its end and gives the task reports of its one cycle. */
    private List<TaskReport> runJob(String tasks) throws InterruptedException {
        service = startWithJob(tasks);
        assertTrue(MelteMex.instance.run(MelteMex.instance.getClientJobs().get(0)));
        assertTrue(idle(SdkCore.instance, 30));
        List<CycleReport> cycles = CycleReport.findAll();
        assertEquals(1, cycles.size());
        return cycles.get(0).getTaskReportList();
    }

    @Test
    public void aStoredJobRunsItsPingAndDownloadStoresTheirReportsAndEnds() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, 200000);
            // half now, half 100 ms later: the transfer's throughput stays well within an int of bit/s
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[100000]);
                body.flush();
                Thread.sleep(100);
                body.write(new byte[100000]);
            } catch (InterruptedException e) {
            }
        });
        http.start();
        List<TaskReport> tasks = runJob(task(1, "pingTask", field("hostName", "127.0.0.1") + field("packetSize", 32))
                + task(2, "httpTransferTask", field("hosts", "http://127.0.0.1:" + http.getAddress().getPort() + "/file") + field("direction", "get")));
        assertEquals(2, tasks.size());
        assertEquals(Types.TaskType.Ping, tasks.get(0).getType());
        assertEquals(2, (int) tasks.get(0).getExecutedRepetitions());
        assertEquals(Types.TaskType.Http, tasks.get(1).getType());
        assertEquals(2, (int) tasks.get(1).getSuccessfulRepetitions());
        assertTrue(tasks.get(1).getAverage() > 0 && tasks.get(1).getAverage() < 20000000);

        assertTrue(MelteMex.instance.run(MelteMex.instance.getClientJobs().get(0)));
        assertTrue(idle(SdkCore.instance, 30));
        assertEquals(2, CycleReport.findAll().size());
        http.stop(0);
    }

    @Test
    public void anHttpUploadPutsItsBytesToTheTargetAndStoresItsThroughput() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicLong received = new AtomicLong();
        http.createContext("/up", exchange -> {
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) received.addAndGet(n);
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        TaskReport upload = runJob(task(1, "httpTransferTask", field("hosts", "http://127.0.0.1:" + http.getAddress().getPort() + "/up")
                + field("direction", "put") + field("fileSize", 1000000))).get(0);
        http.stop(0);
        assertEquals(2000000, received.get());
        assertEquals(Types.NetDirection.Upload, upload.getNetDirection());
        assertEquals(Types.StatusTask.Ok, upload.getTransferStatus());
        assertEquals(2, (int) upload.getSuccessfulRepetitions());
        // the target answers 250 ms after the body's end: at most 1 MB * 8 / 0.25 s
        assertTrue(upload.getTransferDuration() >= 250 && upload.getAverage() > 0 && upload.getAverage() <= 32000000);
    }

    @Test
    public void anFtpDownloadFetchesTheTargetsFileAndStoresItsThroughput() throws Exception {
        TaskReport download = ftpDownload(new DefaultFtplet());
        assertEquals(Types.TaskType.Ftp, download.getType());
        assertEquals(Types.StatusTask.Ok, download.getTransferStatus());
        assertEquals(2, (int) download.getSuccessfulRepetitions());
        // the target serves 300 kB at 1 MB/s at most: at least 300 ms, at most 8 Mbit/s
        assertTrue(download.getTransferDuration() >= 250 && download.getAverage() > 0 && download.getAverage() <= 8500000);
    }

    @Test
    public void anFtpDownloadWhoseListingShowsNoEntryStillSucceeds() throws Exception {
        TaskReport download = ftpDownload(new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                if (!request.getCommand().equals("LIST"))
                    return FtpletResult.DEFAULT;
                // an empty listing: the data connection closes without a line
                session.write(new DefaultFtpReply(150, "Listing."));
                try {
                    session.getDataConnection().openConnection().transferToClient(session, "");
                } catch (Exception e) {
                    throw new IOException(e);
                }
                session.getDataConnection().closeDataConnection();
                session.write(new DefaultFtpReply(226, "Listed."));
                return FtpletResult.SKIP;
            }
        });
        assertEquals(Types.StatusTask.Ok, download.getTransferStatus());
        assertEquals(2, (int) download.getSuccessfulRepetitions());
    }

    private TaskReport ftpDownload(Ftplet ftplet) throws Exception {
        File home = Files.createTempDirectory("ftp").toFile();
        Files.write(new File(home, "data.bin").toPath(), new byte[300000]);
        FtpServerFactory factory = new FtpServerFactory();
        factory.getFtplets().put("test", ftplet);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(Arrays.asList(new TransferRatePermission(1000000, 1000000)));
        factory.getUserManager().save(user);
        FtpServer ftp = factory.createServer();
        ftp.start();
        TaskReport download = runJob(task(1, "ftpTask", field("hostName", "127.0.0.1") + field("path", "/") + field("fileName", "data.bin")
                + field("login", "tester") + field("password", "secret") + field("passiveFtp", true) + field("direction", "download"))).get(0);
        ftp.stop();
        return download;
    }

    @Test
    public void aUdpTaskTimesTheEchoesOfItsPacketsAndStoresTheirLatency() throws Exception {
        DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                for (DatagramPacket p = new DatagramPacket(new byte[2048], 2048); ; p.setLength(2048)) {
                    echo.receive(p);
                    Thread.sleep(5);
                    echo.send(p);
                }
            } catch (Exception closed) {
            }
        }).start();
        TaskReport udp = runJob(task(1, "udpTask", field("hostName", "127.0.0.1") + field("port", echo.getLocalPort()) + field("numberPackets", 10)
                + field("packetSize", 100) + field("packetTimeout", 1000) + field("packetInterval", 10))).get(0);
        echo.close();
        assertEquals(Types.TaskType.Udp, udp.getType());
        assertEquals(Types.StatusTask.Ok, udp.getConnectionStatus());
        assertEquals(2, (int) udp.getSuccessfulRepetitions());
        assertTrue(udp.getAverage() >= 5 && udp.getAverage() < 1000);
    }

    @Test
    public void theStandInsDownloadJobStoresAPositiveAverage() throws Exception {
        StandInServer server = StandInServer.start(0, new File("stubs/server/data"));
        service = MelteMexServiceTest.startService();
        MelteMex.instance = new MelteMex(RuntimeEnvironment.getApplication());
        SdkCore core = SdkCore.instance;
        Preferences.putString("server_end_point", "http://127.0.0.1:" + server.port() + "/esb", core.context);
        for (int i = 0; i < 40 && MelteMex.instance.getClientJobs().size() < 2; i++) {
            core.defaultService.gpsSink.startServerComm(null, false);
            Thread.sleep(250);
        }
        assertTrue(MelteMex.instance.run(MelteMex.instance.getClientJobs().get(1)));
        assertTrue(idle(core, 30));
        TaskReport download = CycleReport.findAll().get(0).getTaskReportList().get(0);
        server.stop();
        assertEquals(2, (int) download.getSuccessfulRepetitions());
        assertTrue(String.valueOf(download.getAverage()), download.getAverage() > 0);
    }

    @Test
    public void aSilentUdpTargetsRepetitionsAreStoredAsFailed() throws Exception {
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        TaskReport udp = runJob(task(1, "udpTask", field("hostName", "127.0.0.1") + field("port", silent.getLocalPort()) + field("numberPackets", 3)
                + field("packetSize", 100) + field("packetTimeout", 200) + field("packetInterval", 10))).get(0);
        silent.close();
        assertEquals(Types.TaskType.Udp, udp.getType());
        assertEquals(2, (int) udp.getFailedRepetitions());
        assertEquals(Types.StatusTask.UnknownError, udp.getConnectionStatus());
    }

    /** Runs the stored job under a QoS licence (a Manual session) with the given upload permission after the service's first free window, until its writer and upload end. */
    private SdkCore runQosJob(boolean permissionToUpload) throws InterruptedException {
        service = startWithJob(task(1, "pingTask", field("hostName", "127.0.0.1") + field("packetSize", 32), 1, 20));
        SdkCore core = SdkCore.instance;
        Job job = core.repositories.jobStore.findJob(core.repositories.clientService.getCurrentClient().getInstallId(), 900);
        job.setLicense(LicenseType.QoS);
        job.setPermissionToUpload(permissionToUpload);
        core.database.jobDao.stage(job);
        for (int i = 0; i < 40 && (core.defaultService.gpsSink.lastPeriodicTime == 0 || core.defaultService.gpsSink.logAgentRunning); i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        assertTrue(MelteMex.instance.run(MelteMex.instance.getClientJobs().get(0)));
        assertTrue(idle(core, 30));
        for (int i = 0; i < 40 && (core.defaultService.gpsSink.logAgentRunning || core.defaultService.gpsSink.sendingLogs); i++) {
            Thread.sleep(250);
        }
        return core;
    }

    @Test
    public void aJobWhoseSpecForbidsUploadStartsNoWriter() throws Exception {
        SdkCore core = runQosJob(false);
        assertNotNull(core.repositories.sessionManager.getOldestWaitingSession(core.repositories.clientService.getCurrentClient()));
    }

    @Test
    public void aJobsSessionIsPackedAndItsPacketReachesTheUpload() throws Exception {
        SdkCore core = runQosJob(true);
        assertNull(core.repositories.sessionManager.getOldestWaitingSession(core.repositories.clientService.getCurrentClient()));
        // the upload target answers nothing: past the upload's licence check, the packet waits for the next round
        LogPacket packet = core.database.logPacketDao.selectAll().stream().filter(p -> p.getSessionTrigger() == SessionTrigger.Manual).findFirst().get();
        assertEquals(LogPacket.PacketStatus.WaitingUpload, packet.getStatus());
    }
}
