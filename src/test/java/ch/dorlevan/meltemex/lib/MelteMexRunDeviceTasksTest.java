package ch.dorlevan.meltemex.lib;

import static ch.dorlevan.meltemex.lib.MelteMexRunJobTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.telephony.DisconnectCause;
import android.telephony.PhoneStateListener;
import android.telephony.PreciseCallState;
import android.telephony.PreciseDisconnectCause;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.callresults.detail.JobDetailFragment;
import app.core.SdkCore;
import app.job.state.CallJobTask;

import ch.dorlevan.meltemex.app.ui.speedtest.results.ResultsJobDetailActivity;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.reports.TaskReport;
import ch.dorlevan.meltemex.lib.service.MelteMexService;
import ch.dorlevan.meltemex.lib.service.MelteMexServiceTest;

import net.valvitec.TaskReportHolder;

import pe.com.claro.qoe.selfcare.R;

/** Browsing, video, call and SMS tasks run from MelteMex.run on this host's shadows and local targets. */
@RunWith(RobolectricTestRunner.class)
public class MelteMexRunDeviceTasksTest {

    private ServiceController<MelteMexService> service;
    private SdkCore core;
    private final List<WebView> webViews = new ArrayList<>();
    private volatile boolean playerRequested;

    @Before
    public void startService() throws Exception {
        // the precise phone state lets the app follow calls from the public call state (its own mode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PRECISE_PHONE_STATE");
        AnsweringTelecom.ended = false;
        service = MelteMexServiceTest.startService();
        core = SdkCore.instance;
        MelteMex.instance = new MelteMex(RuntimeEnvironment.getApplication());
        // the screen's part: it shows the job's WebView and gives the job a player when asked
        MelteMex.instance.addJobExecutionListener(new TaskReportHolder().new TaskResultListener() {
            @Override
            public void onWebViewNeedRefresh(WebView webView) {
                webViews.add(webView);
            }

            @Override
            public void onYouTubePlayerRequested() {
                playerRequested = true;
            }
        });
    }

    @After
    public void stopService() {
        service.destroy();
        MelteMex.instance = null;
    }

    /** Stores a one-cycle job with one task of the given type, runs it from MelteMex.run and returns its task report once it ends. */
    private TaskReport run(String type, String fields, int timeout, Runnable device) throws Exception {
        MelteMexRunJobTest.storeJob(core, MelteMexRunJobTest.task(1, type, fields, 1, timeout));
        assertTrue(MelteMex.instance.run(MelteMex.instance.getClientJobs().get(0)));
        for (int i = 0; i < 120 && !core.components.jobExecutor.isIdle(); i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            if (device != null) device.run();
        }
        assertTrue(core.components.jobExecutor.isIdle());
        List<CycleReport> cycles = CycleReport.findAll();
        assertEquals(1, cycles.size());
        return cycles.get(0).getTaskReportList().get(0);
    }

    /** Starts a local server whose /page answers 200 with no body (the browsing task's HEAD check passes). */
    private static HttpServer startPage() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/page", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        return http;
    }

    @Test
    public void browsingChecksTheLocalPageAndEndsWhenTheHostLoadsNoPage() throws Exception {
        HttpServer http = startPage();
        TaskReport report = run("webBrowsingTask", field("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/page"), 4, null);
        http.stop(0);
        assertEquals(Types.TaskType.Browsing, report.getType());
        assertEquals(1, (int) report.getExecutedRepetitions());
        // the page answered the HEAD check, so the task reached the WebView and timed out there
        assertEquals(Types.StatusTask.Timeout, report.getConnectionStatus());
        assertEquals("http://127.0.0.1:" + http.getAddress().getPort() + "/page", shadowOf(webViews.get(0)).getLastLoadedUrl());
    }

    @Test
    public void browsingStoresTheTransferAsFailedWhenTheWebViewReportsThePageFailedToLoad() throws Exception {
        HttpServer http = startPage();
        boolean[] played = {false};
        TaskReport report = run("webBrowsingTask", field("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/page"), 20, () -> {
            // the WebView of a device that cannot reach the page: it starts, reports the error, then still finishes it
            if (!played[0] && !webViews.isEmpty() && shadowOf(webViews.get(0)).getLastLoadedUrl() != null) {
                played[0] = true;
                WebView webView = webViews.get(0);
                String url = shadowOf(webView).getLastLoadedUrl();
                WebViewClient client = shadowOf(webView).getWebViewClient();
                client.onPageStarted(webView, url, null);
                client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url);
                client.onPageFinished(webView, url);
            }
        });
        http.stop(0);
        assertTrue(played[0]);
        assertEquals(Types.StatusTask.Ok, report.getConnectionStatus());
        assertEquals(Types.StatusTask.UnknownError, report.getTransferStatus());
        assertEquals(1, (int) report.getFailedRepetitions());
    }

    @Test
    public void videoPlaysTheStandInPlayersClipForItsTransferTimeAndItsDetailShowsTheBuffering() throws Exception {
        TaskReport report = run("videoStreamingTask", field("videoId", "clip") + field("transferTime", 2), 20, () -> {
            if (playerRequested) {
                playerRequested = false;
                YouTubePlayerSupportFragment.newInstance().initialize("key", new YouTubePlayer.OnInitializedListener() {
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean restored) {
                        MelteMex.instance.setYouTubePlayer(player);
                    }

                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                    }
                });
            }
        });
        assertEquals(Types.TaskType.VideoStreaming, report.getType());
        assertEquals(Types.StatusTask.Ok, report.getConnectionStatus());
        assertEquals(Types.StatusTask.Ok, report.getTransferStatus());
        assertEquals(0, (int) report.getFailedRepetitions());

        // the results screen opens the cycle's detail as SpeedTestActivity sends it
        Bundle extra = new Bundle();
        extra.putParcelable("cycle_report", CycleReport.findAll().get(0));
        ResultsJobDetailActivity detail = Robolectric.buildActivity(ResultsJobDetailActivity.class, new Intent().putExtra("cycle_report", extra)).setup().get();
        JobDetailFragment fragment = (JobDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.MainContainer);
        for (int i = 0; i < 40 && fragment.model.taskReports.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        TextView buffering = fragment.adapter.getView(0, null, null).findViewById(R.id.Value);
        assertTrue(report.getAverage() > 0);
        assertEquals(detail.getString(R.string.sec_format, report.getAverage() / 1000f), buffering.getText().toString());
    }

    @Test
    public void anIncomingCallFromTheListedNumberIsAnsweredHeldForItsDurationAndStoredOk() throws Exception {
        TaskReport report = runIncomingCall();
        assertEquals(Types.TaskType.MtcCall, report.getType());
        assertEquals(1, (int) report.getExecutedRepetitions());
        assertEquals(0, (int) report.getFailedAccessibility());
        assertEquals(0, (int) report.getFailedRetainability());
    }

    @Test
    @Config(shadows = AnsweringTelecom.class)
    public void anAnsweredIncomingCallThatTheAppEndsAtItsDurationIsStoredOk() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        TaskReport report = runIncomingCall();
        assertTrue(AnsweringTelecom.ended);
        assertEquals(1, (int) report.getExecutedRepetitions());
        assertEquals(0, (int) report.getFailedAccessibility());
        assertEquals(0, (int) report.getFailedRetainability());
    }

    /**
     * Runs a 2 s incoming-call job from the listed number: the network rings once the task listens, the answer takes
     * it off hook, and a hang-up that the telecom service took ends it.
     */
    private TaskReport runIncomingCall() throws Exception {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        int[] step = {0};
        return run("callTask", field("direction", "mtc") + field("incomingNumbers", "5550100")
                + field("duration", 2) + field("accessibilityTimeout", 10), 20, () -> {
            if (step[0] == 0 && shadowOf(telephony).getListener() instanceof CallJobTask.PhoneStateMonitor) {
                shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
                step[0] = 1;
            } else if (step[0] == 1) {
                shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
                step[0] = 2;
            } else if (step[0] == 2 && AnsweringTelecom.ended) {
                shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "5550100");
                step[0] = 3;
            }
        });
    }

    @Test
    @Config(shadows = AnsweringTelecom.class)
    public void anOutgoingCallThatTheDeviceReportsAlertingThenActiveAndTheAppEndsAtItsDurationIsStoredOk() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // the platform hands the foreground call's precise state to the listeners registered for it
        Method preciseListeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
        preciseListeners.setAccessible(true);
        int[] foreground = {PreciseCallState.PRECISE_CALL_STATE_ALERTING, PreciseCallState.PRECISE_CALL_STATE_ACTIVE};
        int[] step = {0};
        TaskReport report = run("callTask", field("direction", "moc") + field("calledNumber", "5550123")
                + field("duration", 3) + field("accessibilityTimeout", 10), 20, () -> {
            if (step[0] == 0) {
                Intent dialed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (dialed != null && Intent.ACTION_CALL.equals(dialed.getAction())) {
                    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550123");
                    step[0] = 1;
                }
            } else if (step[0] <= foreground.length) {
                PreciseCallState state = new PreciseCallState(PreciseCallState.PRECISE_CALL_STATE_IDLE, foreground[step[0] - 1],
                        PreciseCallState.PRECISE_CALL_STATE_IDLE, DisconnectCause.NOT_VALID, PreciseDisconnectCause.NOT_VALID);
                try {
                    for (Object listener : (Iterable<?>) preciseListeners.invoke(shadowOf(telephony), PhoneStateListener.LISTEN_PRECISE_CALL_STATE)) {
                        ((PhoneStateListener) listener).onPreciseCallStateChanged(state);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                step[0]++;
            } else if (step[0] == foreground.length + 1 && AnsweringTelecom.ended) {
                shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "5550123");
                step[0]++;
            }
        });
        assertTrue(AnsweringTelecom.ended);
        assertEquals(Types.TaskType.MocCall, report.getType());
        assertEquals(1, (int) report.getExecutedRepetitions());
        assertEquals(0, (int) report.getFailedAccessibility());
        assertEquals(0, (int) report.getFailedRetainability());
        // the job's own database keeps the call's row: it went active after it alerted
        try (SQLiteDatabase job = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("job__1.sqlite").getPath(),
                null, SQLiteDatabase.OPEN_READONLY); Cursor call = job.rawQuery("SELECT access_time, active_time FROM LogActiveCall", null)) {
            assertTrue(call.moveToFirst());
            assertTrue(call.getInt(1) > call.getInt(0));
        }
    }

    /** A device's telecom service, which ends the call for an app that holds ANSWER_PHONE_CALLS (this host's never does). */
    @Implements(TelecomManager.class)
    public static class AnsweringTelecom extends ShadowTelecomManager {
        static volatile boolean ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended = RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS)
                    == PackageManager.PERMISSION_GRANTED;
            return ended;
        }
    }

    @Test
    public void anSmsIsSentThroughTheSmsManagerAndStoredOkWhenTheRadioReportsItSent() throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        TaskReport report = run("smsTask", field("phoneNumberMt", "5550100") + field("text", "test"), 20, () -> {
            // the radio reports the text sent through its sent intent
            ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
            if (sent != null) {
                sms.clearLastSentTextMessageParams();
                assertEquals("5550100", sent.getDestinationAddress());
                try {
                    sent.getSentIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        assertEquals(Types.TaskType.SmsA, report.getType());
        assertEquals(1, (int) report.getExecutedRepetitions());
        assertEquals(0, (int) report.getFailedRepetitions());
        // the job's log row counts the first sending as repetition 1, as every other task's row does
        File[] jobDbs = RuntimeEnvironment.getApplication().getDatabasePath("job").getParentFile()
                .listFiles((dir, name) -> name.startsWith("job_") && name.endsWith(".sqlite"));
        assertEquals(1, jobDbs.length);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(jobDbs[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor row = db.rawQuery("SELECT repetition FROM LogSmsA", null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
        }
    }
}
