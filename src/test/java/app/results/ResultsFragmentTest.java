package app.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.call.model.CallDirection;
import app.call.model.CallStatus;
import app.call.model.RetainabilityStatus;
import app.core.Preferences;
import app.core.SdkCore;
import app.persistence.Repository;

import ch.dorlevan.meltemex.core.persistence.entities.DayCallResults;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.reports.CallReport;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResultsFragmentTest {

    private SdkCore core;
    private String installId;
    private long timestamp = 1000L;

    @Before
    public void openStores() {
        MelteMex.instance = new MelteMex(RuntimeEnvironment.getApplication());
        core = SdkCore.instance;
        core.defaultService.sequenceCounter.open("MelteMexUserReports.sqlite", 6004000);
        installId = core.repositories.clientService.getCurrentClient().getInstallId();
    }

    @After
    public void releaseHub() {
        core.defaultService.sequenceCounter.close();
        core.database.close();
        SdkCore.instance = null;
        MelteMex.instance = null;
        Preferences.prefs = null;
    }

    private void storeCall(CallStatus access, RetainabilityStatus retainability) {
        Repository<DayCallResults> calls = core.defaultService.sequenceCounter.callResults;
        DayCallResults call = calls.newEntity();
        call.setInstallId(installId);
        call.setInitTimestamp(timestamp++);
        call.setDayId(2026100);
        call.setDirection(CallDirection.Moc);
        call.setAccessStatus(access);
        call.setRetStatus(retainability);
        call.setRoaming(false);
        calls.stage(call);
    }

    private static void settle(ResultsFragment fragment, boolean calls) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (calls ? fragment.callFragment.calls != null : fragment.jobFragment.emptyView.getVisibility() == View.VISIBLE) {
                break;
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnTheJobsAndListsOnlyCompletedFailedAndDroppedCalls() throws Exception {
        storeCall(CallStatus.Ok, RetainabilityStatus.Ok);
        storeCall(CallStatus.Fail, RetainabilityStatus.UnknownError);
        storeCall(CallStatus.Ok, RetainabilityStatus.Drop);
        storeCall(CallStatus.Ok, RetainabilityStatus.CancelledUser);
        storeCall(CallStatus.UserAbort, RetainabilityStatus.UnknownError);

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);

        ResultsFragment fragment = new ResultsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        settle(fragment, false);

        // no cycle is stored, so the open job list says so
        assertEquals(View.VISIBLE, fragment.jobContainer.getVisibility());
        assertEquals(View.VISIBLE, fragment.jobFragment.emptyView.getVisibility());
        assertEquals(View.GONE, fragment.callContainer.getVisibility());

        fragment.rootView.findViewById(R.id.CallTitleBar).performClick();
        settle(fragment, true);

        assertEquals(View.VISIBLE, fragment.callContainer.getVisibility());
        assertEquals(3, fragment.callFragment.adapter.getCount());
        for (CallReport call : fragment.callFragment.calls) {
            assertTrue(call.getAccessStatus() == Types.CallAccessStatus.Fail
                    || call.getRetainabilityStatus() == Types.RetainabilityStatus.Drop
                    || (call.getAccessStatus() == Types.CallAccessStatus.Ok
                            && call.getRetainabilityStatus() == Types.RetainabilityStatus.Ok));
        }
        assertEquals(View.GONE, fragment.callFragment.emptyView.getVisibility());
    }
}
