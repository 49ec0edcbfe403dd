package ch.dorlevan.meltemex.app.ui.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import pe.com.claro.qoe.selfcare.R;

import app.call.model.JobStatus;
import app.call.model.ReportTaskType;
import app.core.SdkCore;
import app.jobs.info.JobListFragment;
import app.jobs.info.JobTestFragment;
import app.results.ResultsFragment;
import app.trends.TrendsFragment;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.core.persistence.entities.ReportSession;
import ch.dorlevan.meltemex.core.persistence.entities.ReportTask;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.MelteMexRunJobTest;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.service.MelteMexService;
import ch.dorlevan.meltemex.lib.service.MelteMexServiceTest;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {

    private ServiceController<MelteMexService> service;

    @After
    public void stopService() {
        service.destroy();
        MelteMex.instance = null;
    }

    /** Starts the service and the app's driver as a start does, and gives the running hub. */
    private SdkCore startApp() throws InterruptedException {
        service = MelteMexServiceTest.startService();
        MelteMex.instance = new MelteMex(RuntimeEnvironment.getApplication());
        ((MelteMexApp) RuntimeEnvironment.getApplication()).initialized.set(true);
        return SdkCore.instance;
    }

    private static void storeCycle(SdkCore core, String installId, int sessionId) {
        storeCycle(core, installId, sessionId, System.currentTimeMillis() - sessionId * 60000L);
    }

    private static void storeCycle(SdkCore core, String installId, int sessionId, long timestamp) {
        ReportSession session = core.database.reportSessions.newEntity();
        session.setInstallId(installId);
        session.setSessionId(sessionId);
        session.setJobName("speed");
        session.setReportEnded(true);
        session.setStatus(JobStatus.Ok);
        session.setTimestamp(String.valueOf(timestamp));
        core.database.reportSessions.stage(session);
        ReportTask task = core.database.reportTaskDao.newEntity();
        task.setInstallId(installId);
        task.setSessionId(sessionId);
        task.setTimestamp(session.getTimestamp());
        task.setType(ReportTaskType.Ping);
        task.setAverage(30 + sessionId);
        task.setExecRepetitions(1);
        core.database.reportTaskDao.stage(task);
    }

    private static <T> T page(SpeedTestActivity activity, Class<T> type) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment)) {
                    boolean loaded = fragment instanceof ResultsFragment
                            ? ((ResultsFragment) fragment).jobFragment.jobs != null
                            : ((TrendsFragment) fragment).reports != null;
                    if (loaded) {
                        return type.cast(fragment);
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(type.getSimpleName() + " did not load");
    }

    @Test
    public void historyAndTrendsShowTheStoredCyclesOnEveryLoad() throws Exception {
        SdkCore core = startApp();
        String installId = core.repositories.clientService.getCurrentClient().getInstallId();
        storeCycle(core, installId, 1);
        storeCycle(core, installId, 2);

        for (int load = 0; load < 2; load++) {
            SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
            ResultsFragment history = page(activity, ResultsFragment.class);
            assertEquals(2, history.jobFragment.adapter.getCount());
            TrendsFragment trends = page(activity, TrendsFragment.class);
            assertEquals(2, trends.reports.size());
            assertEquals(View.GONE, trends.emptyView.getVisibility());
        }
    }

    @Test
    public void theWeekTrendShowsASaturdayCycleInSaturdaysBar() throws Exception {
        SdkCore core = startApp();
        String installId = core.repositories.clientService.getCurrentClient().getInstallId();
        Calendar saturday = new GregorianCalendar(2025, Calendar.JUNE, 14, 12, 0);
        storeCycle(core, installId, 1, saturday.getTimeInMillis());

        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        TrendsFragment trends = page(activity, TrendsFragment.class);
        trends.getView().findViewById(R.id.Latency).performClick();
        trends.getView().findViewById(R.id.Week).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(TrendsFragment.MetricType.LATENCY, trends.metricType);
        assertEquals(TrendsFragment.DateRange.WEEK, trends.dateRange);
        IBarDataSet bars = trends.chartView.chart.getData().getDataSets().get(0);
        assertEquals(7, bars.getEntryCount());
        int slot = (Calendar.SATURDAY - saturday.getFirstDayOfWeek() + 7) % 7;
        assertEquals(0.031f, bars.getEntryForIndex(slot).getVal(), 1e-6f);
    }

    @Test
    public void aSpeedTestStartedFromItsScreenRunsItsJobAndShowsInTheHistory() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, 100000);
            exchange.getResponseBody().write(new byte[100000]);
            exchange.close();
        });
        http.start();
        service = MelteMexRunJobTest.startWithJob(MelteMexRunJobTest.task(1, "httpTransferTask",
                MelteMexRunJobTest.field("hosts", "http://127.0.0.1:" + http.getAddress().getPort() + "/file") + MelteMexRunJobTest.field("direction", "get")));
        ((MelteMexApp) RuntimeEnvironment.getApplication()).initialized.set(true);
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        JobTestFragment speedTest = (JobTestFragment) activity.getSupportFragmentManager().getFragments().get(0);
        JobListFragment list = (JobListFragment) speedTest.getChildFragmentManager().findFragmentById(R.id.TestContainer);
        shadowOf(Looper.getMainLooper()).idle();
        list.getListView().getChildAt(0).findViewById(R.id.RowContainer).performClick();
        for (int i = 0; i < 120 && (CycleReport.findAll().isEmpty() || !SdkCore.instance.components.jobExecutor.isIdle()); i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        http.stop(0);
        assertEquals(1, page(activity, ResultsFragment.class).jobFragment.adapter.getCount());
        assertTrue(SdkCore.instance.components.jobExecutor.isIdle() && speedTest.jobExecutionFragment != null);
    }
}
