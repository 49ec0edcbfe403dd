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
import app.counters.Counters;
import app.killers.Clock;
import app.monitor.stats.ConfigValues;
import app.monitor.stats.TrafficStatsProvider;
import app.monitor.WallManager;
import app.sdk.main.monitor.counters.AppTrafficItem;
import app.storage.PreferencesSettingsStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HighBackgroundTrafficCardLogicTest {

    static final long WEEK = 7L * 24 * 3600 * 1000;

    final Locale locale = Locale.getDefault();

    @After
    public void releaseHub() {
        Locale.setDefault(locale);
        SdkCore.instance = null;
        Preferences.prefs = null;
    }

    static AppTrafficItem app(String name, int foregroundSeconds, long backgroundBytes) {
        AppTrafficItem item = new AppTrafficItem();
        item.appName = name;
        item.cellularSeconds = foregroundSeconds;
        item.bytesDownBackgroundCellular = backgroundBytes;
        return item;
    }

    @Test
    public void aNewWeekPicksTheAppWithMostBackgroundTrafficAmongAppsUsedInForeground() {
        // Weeks start on Sunday, as the weekly check expects.
        Locale.setDefault(Locale.US);
        Application context = RuntimeEnvironment.getApplication();
        WallManager manager = new WallManager(SdkCore.createInstance(context, AppFlavor.MelteMexPassive), "cards");
        WallManager.WallComponents environment = manager.new WallComponents();

        Calendar wednesday = Calendar.getInstance();
        wednesday.set(2026, Calendar.DECEMBER, 16, 12, 0, 0);
        final long now = wednesday.getTimeInMillis();
        environment.clock = new Clock() {
            public long getTimeMillis() {
                return now;
            }

            public Calendar getCalendar() {
                return Calendar.getInstance();
            }
        };
        environment.preferences = new PreferencesSettingsStore(context);

        final List<AppTrafficItem> apps = new ArrayList<AppTrafficItem>();
        apps.add(app("Radio", 0, 900000L));
        apps.add(app("Maps", 120, 50000L));
        apps.add(app("Mail", 30, 70000L));
        TrafficStatsProvider traffic = new TrafficStatsProvider() {
            public long getTodayTraffic() { return 0; }
            public long getTrafficBetween(Date begin, Date end) { return 0; }
            public Counters getSignalQualityStats(Long secs) { return null; }
            public AppTrafficItem getTopAppTraffic(Date begin, Date end) { return null; }
            public List<AppTrafficItem> getAppTrafficList(Date begin, Date end) { return apps; }
            public AppTrafficItem getAppTrafficByPackage(Date begin, Date end, String packageName) { return null; }
        };
        ConfigValues plan = new ConfigValues() {
            public Long getInstallTimestamp() { return 0L; }
            public Long getDataPlanWarningThreshold() { return 80L; }
            public Integer getStartingDay() { return 1; }
            public Long getMonthlyLimit() { return 5000000000L; }
        };
        environment.collectors = environment.new ComponentPair(traffic, plan);

        HighBackgroundTrafficCardLogic logic = new HighBackgroundTrafficCardLogic(null, environment);

        // The first check only records the run.
        assertFalse(logic.meetsCriteria(null, null));
        assertEquals(now, environment.preferences.getProcessSaved());
        // Within the same week nothing is due.
        assertFalse(logic.meetsCriteria(null, null));

        environment.preferences.setProcessSaved(now - WEEK);
        assertTrue(logic.meetsCriteria(null, null));
        assertEquals("Mail", logic.appName);
        assertEquals(Long.valueOf(70000L), logic.backgroundTraffic);
        assertEquals(Integer.valueOf(30), logic.secondsForeground);
        assertEquals(Long.valueOf(5000000000L), logic.dataPlan);
        assertEquals(now, environment.preferences.getProcessSaved());
    }
}
