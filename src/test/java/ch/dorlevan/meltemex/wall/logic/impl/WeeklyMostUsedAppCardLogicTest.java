package ch.dorlevan.meltemex.wall.logic.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.AppFlavor;
import app.core.Preferences;
import app.core.SdkCore;
import app.killers.Clock;
import app.monitor.WallManager;
import app.storage.PreferencesSettingsStore;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeeklyMostUsedAppCardLogicTest {

    final Locale locale = Locale.getDefault();
    long now;

    @After
    public void releaseHub() {
        Locale.setDefault(locale);
        SdkCore.instance = null;
        Preferences.prefs = null;
    }

    @Test
    public void theFirstCheckSchedulesTheEndOfNextWeekAndTheCardIsDueOnceItHasPassed() {
        // Weeks start on Sunday.
        Locale.setDefault(Locale.US);
        Application context = RuntimeEnvironment.getApplication();
        WallManager manager = new WallManager(SdkCore.createInstance(context, AppFlavor.MelteMexPassive), "cards");
        WallManager.WallComponents environment = manager.new WallComponents();
        Calendar wednesday = Calendar.getInstance();
        wednesday.set(2026, Calendar.DECEMBER, 16, 12, 0, 0);
        now = wednesday.getTimeInMillis();
        environment.clock = new Clock() {
            public long getTimeMillis() {
                return now;
            }

            public Calendar getCalendar() {
                return Calendar.getInstance();
            }
        };
        environment.preferences = new PreferencesSettingsStore(context);
        WeeklyMostUsedAppCardLogic logic = new WeeklyMostUsedAppCardLogic(null, environment);

        assertFalse(logic.meetsCriteria(null, null));
        Calendar reset = Calendar.getInstance();
        reset.set(2026, Calendar.DECEMBER, 26, 23, 59, 59);
        reset.set(Calendar.MILLISECOND, 999);
        assertEquals(reset.getTimeInMillis(), logic.getLastRunTime());

        now = reset.getTimeInMillis();
        assertFalse(logic.meetsCriteria(null, null));
        now += 1;
        assertTrue(logic.meetsCriteria(null, null));
    }
}
