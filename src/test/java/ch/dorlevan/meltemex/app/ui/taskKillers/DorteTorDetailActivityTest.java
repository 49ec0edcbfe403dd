package ch.dorlevan.meltemex.app.ui.taskKillers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ch.dorlevan.meltemex.app.MelteMexApp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
public class DorteTorDetailActivityTest {

    /** The timer threads alive now that were not among those given. */
    private static Set<Thread> timersBeside(Set<Thread> earlier) {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-") && thread.isAlive() && !earlier.contains(thread))
                timers.add(thread);
        return timers;
    }

    /** The detail screen of the System Manager, as the app opens it once initialized. */
    private static ActivityController<DorteTorDetailActivity> openSystemManagerExample() {
        ((MelteMexApp) RuntimeEnvironment.getApplication()).initialized.set(true);
        return Robolectric.buildActivity(DorteTorDetailActivity.class,
                new Intent().putExtra("package", "com.huawei.systemmanager").putExtra("appName", "Phone Manager")).setup();
    }

    @Test
    public void theSystemManagerExampleFlipsItsSwitchAndEachRunLetsItsTimerGo() throws Exception {
        Set<Thread> timersBefore = timersBeside(Collections.<Thread>emptySet());
        ActivityController<DorteTorDetailActivity> screen = openSystemManagerExample();
        DorteTorDetailActivity detail = screen.get();
        // the first run, at 1 s, shows the switch protected at 3 s and not protected at 5 s; the next starts at 6 s
        TextView status = detail.findViewById(R.id.application_row_subtitle);
        String notProtected = detail.getString(R.string.system_manager_not_protected);
        for (int i = 0; i < 100 && !notProtected.contentEquals(status.getText()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(notProtected, status.getText().toString());
        Thread.sleep(100);
        // the run that is over has let its timer go: only the screen's own is left
        assertEquals(1, timersBeside(timersBefore).size());
        screen.destroy();
    }

    @Test
    public void anExampleWhoseViewIsMadeAgainLeavesNoTimerOnceClosed() throws Exception {
        Set<Thread> timersBefore = timersBeside(Collections.<Thread>emptySet());
        ActivityController<DorteTorDetailActivity> screen = openSystemManagerExample();
        FragmentManager fragments = screen.get().getSupportFragmentManager();
        Fragment example = fragments.getFragments().get(0);
        fragments.beginTransaction().detach(example).commitNow();
        fragments.beginTransaction().attach(example).commitNow();
        screen.destroy();
        Thread.sleep(100);
        assertEquals(0, timersBeside(timersBefore).size());
    }
}
