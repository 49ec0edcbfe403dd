package ch.dorlevan.meltemex.app.ui.speedtest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.call.model.JobStatus;
import app.call.model.ReportTaskType;
import app.core.SdkCore;
import app.results.ResultsFragment;
import app.trends.TrendsFragment;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.core.persistence.entities.ReportSession;
import ch.dorlevan.meltemex.core.persistence.entities.ReportTask;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.service.MelteMexService;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {

    private ServiceController<MelteMexService> service;

    @After
    public void stopService() {
        service.destroy();
        MelteMex.instance = null;
    }

    private static void storeCycle(SdkCore core, String installId, int sessionId) {
        ReportSession session = core.database.reportSessions.newEntity();
        session.setInstallId(installId);
        session.setSessionId(sessionId);
        session.setJobName("speed");
        session.setReportEnded(true);
        session.setStatus(JobStatus.Ok);
        session.setTimestamp(String.valueOf(System.currentTimeMillis() - sessionId * 60000L));
        core.database.reportSessions.stage(session);
        ReportTask task = core.database.reportTaskDao.newEntity();
        task.setInstallId(installId);
        task.setSessionId(sessionId);
        task.setTimestamp(session.getTimestamp());
        task.setType(ReportTaskType.Ping);
        task.setAverage(30 + sessionId);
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
        RuntimeEnvironment.getApplication().getSharedPreferences("NxSettingsPrefs", 0).edit()
                .putString("server_end_point", "http://127.0.0.1:9/esb").commit();
        service = Robolectric.buildService(MelteMexService.class).create().startCommand(0, 1);
        for (int i = 0; i < 40 && (SdkCore.instance == null || !SdkCore.instance.running); i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        MelteMex.instance = new MelteMex(RuntimeEnvironment.getApplication());
        ((MelteMexApp) RuntimeEnvironment.getApplication()).initialized.set(true);
        SdkCore core = SdkCore.instance;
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
}
