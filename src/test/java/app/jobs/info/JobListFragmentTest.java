package app.jobs.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import app.call.model.LicenseType;
import app.core.SdkCore;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.app.ui.speedtest.SpeedTestActivity;
import ch.dorlevan.meltemex.core.persistence.entities.Job;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.MelteMexRunJobTest;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.service.MelteMexService;
import ch.dorlevan.meltemex.lib.service.MelteMexServiceTest;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
public class JobListFragmentTest {

    @Test
    public void beforeRegistrationTheJobListShowsItsEmptyText() throws Exception {
        ServiceController<MelteMexService> service = MelteMexServiceTest.startService();
        MelteMex.instance = new MelteMex(RuntimeEnvironment.getApplication());
        ((MelteMexApp) RuntimeEnvironment.getApplication()).initialized.set(true);
        // once the round that found the client unregistered is over, the store holds a job
        SdkCore core = SdkCore.instance;
        String installId = core.repositories.clientService.getCurrentClient().getInstallId();
        for (int i = 0; i < 40 && (core.repositories.configService.shouldReloadDynamicConfig(installId)
                || core.repositories.configService.shouldReloadStaticConfig(installId)); i++)
            Thread.sleep(250);
        Job job = core.database.jobDao.newEntity();
        job.setInstallId(installId);
        job.setJobId(900);
        job.setName("local");
        job.setLicense(LicenseType.QoE);
        job.setXmlDocument("<job><resource id=\"900\"><fields name=\"activeTasks\"><resource id=\"1\"><field name=\"pingTask\"><task>"
                + "<field name=\"hostName\"><value>127.0.0.1</value></field></task></field></resource></fields></resource></job>");
        core.database.jobDao.stage(job);
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        JobListFragment list = null;
        for (int i = 0; i < 100 && list == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment page : activity.getSupportFragmentManager().getFragments())
                for (Fragment child : page.getChildFragmentManager().getFragments())
                    if (child instanceof JobListFragment) list = (JobListFragment) child;
        }

        assertEquals(1, list.jobs.size());
        assertEquals(0, list.getListView().getCount());
        assertTrue(list.emptyText.isShown());
        assertEquals(activity.getString(R.string.client_not_registered), list.emptyText.getText().toString());
        service.destroy();
        MelteMex.instance = null;
    }

    @Test
    public void aTapOnAJobRowsTitleStartsTheJob() throws Exception {
        ServiceController<MelteMexService> service = MelteMexRunJobTest.startWithJob(
                MelteMexRunJobTest.task(1, "pingTask", MelteMexRunJobTest.field("hostName", "127.0.0.1")));
        ((MelteMexApp) RuntimeEnvironment.getApplication()).initialized.set(true);
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        JobListFragment list = (JobListFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.TestContainer);
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity, list.getListView().getChildAt(0).findViewById(R.id.Title));
        for (int i = 0; i < 120 && CycleReport.findAll().isEmpty(); i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }

        assertEquals(1, CycleReport.findAll().size());
        // the ping task's wait dialog is dismissed, not just hidden: its window is detached again
        assertFalse(ShadowDialog.getLatestDialog().getWindow().getDecorView().isAttachedToWindow());
        service.destroy();
        MelteMex.instance = null;
    }

    /** Taps the middle of the view as the window lays it out. */
    private static void tap(SpeedTestActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
    }

    @Test
    public void aTapOnStopCancelsTheRunningJob() throws Exception {
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        ServiceController<MelteMexService> service = MelteMexRunJobTest.startWithJob(MelteMexRunJobTest.task(1, "udpTask",
                MelteMexRunJobTest.field("hostName", "127.0.0.1") + MelteMexRunJobTest.field("port", silent.getLocalPort())
                + MelteMexRunJobTest.field("numberPackets", 100) + MelteMexRunJobTest.field("packetSize", 100)
                + MelteMexRunJobTest.field("packetTimeout", 1000) + MelteMexRunJobTest.field("packetInterval", 1000), 2, 300));
        ((MelteMexApp) RuntimeEnvironment.getApplication()).initialized.set(true);
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        JobTestFragment screen = (JobTestFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(MelteMex.instance.run(MelteMex.instance.getClientJobs().get(0)));
        for (int i = 0; i < 40 && (screen.jobExecutionFragment == null || !screen.jobExecutionFragment.isResumed()); i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        tap(activity, screen.jobExecutionFragment.stopButton);

        assertTrue(MelteMexRunJobTest.idle(SdkCore.instance, 10));
        silent.close();
        service.destroy();
        MelteMex.instance = null;
    }
}
