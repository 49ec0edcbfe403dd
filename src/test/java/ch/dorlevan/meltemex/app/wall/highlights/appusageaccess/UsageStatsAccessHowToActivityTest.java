package ch.dorlevan.meltemex.app.wall.highlights.appusageaccess;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.lib.ui.UsageAccessHowToFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsAccessHowToActivityTest {

    @Test
    public void theHowToStaysOpenWhileItShowsTheSwitchTurningOn() throws Exception {
        ((MelteMexApp) RuntimeEnvironment.getApplication()).initialized.set(true);
        UsageStatsAccessHowToActivity howTo = Robolectric.buildActivity(UsageStatsAccessHowToActivity.class).setup().get();
        UsageAccessHowToFragment shown = (UsageAccessHowToFragment) howTo.getSupportFragmentManager().findFragmentById(R.id.container);
        // the pages change on the fragment's own timers, in real time
        for (int i = 0; i < 70; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(shown.settingsFragment.toggleSwitch.isChecked());
        assertFalse(howTo.isFinishing());
    }
}
