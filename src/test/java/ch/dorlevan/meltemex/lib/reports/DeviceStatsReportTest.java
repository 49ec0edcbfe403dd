package ch.dorlevan.meltemex.lib.reports;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.AppFlavor;
import app.core.Preferences;
import app.core.SdkCore;
import app.persistence.DeviceStatsDatabase;

import ch.dorlevan.meltemex.core.persistence.entities.DeviceStats;
import ch.dorlevan.meltemex.core.persistence.entities.HourlyDeviceStats;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceStatsReportTest {

    private SdkCore core;

    @Before
    public void openStores() {
        core = SdkCore.createInstance(RuntimeEnvironment.getApplication(), AppFlavor.MelteMexPassive);
        core.defaultService.currentTask = new DeviceStatsDatabase();
        core.defaultService.currentTask.open("MelteMexDeviceStats.sqlite", 5002000);
    }

    @After
    public void releaseHub() {
        core.defaultService.currentTask.close();
        SdkCore.instance = null;
        Preferences.prefs = null;
    }

    private void storeHourly(long timestamp, int cpu, int samples) {
        HourlyDeviceStats stats = core.defaultService.currentTask.hourlyDeviceStatsCache.newEntity();
        stats.setTimestamp(timestamp);
        stats.setCpu(cpu);
        stats.setCpuSamples(samples);
        stats.setBatteryLevel(80);
        core.defaultService.currentTask.hourlyDeviceStatsCache.stage(stats);
    }

    private void storeTwoMinutes(long timestamp, int cpu, int samples) {
        DeviceStats stats = core.defaultService.currentTask.deviceStatsCache.newEntity();
        stats.setTimestamp(timestamp);
        stats.setCpu(cpu);
        stats.setCPUSamples(samples);
        stats.setNoServiceSeconds(30);
        core.defaultService.currentTask.deviceStatsCache.stage(stats);
    }

    @Test
    public void dailyReadsHourlyRowsInsideTheRangeAndOtherwiseTheTwoMinuteRows() {
        storeHourly(1000L, 250, 3);
        storeHourly(5000L, 100, 0);
        storeHourly(9000L, 50, 1);
        storeTwoMinutes(1000L, 90, 2);
        storeTwoMinutes(5000L, 40, 4);
        storeTwoMinutes(9000L, 10, 1);

        List<DeviceStatsReport> hourly = DeviceStatsReport.findFromDateToDate(new Date(1000L), new Date(9000L), true);
        assertEquals(1, hourly.size());
        assertEquals(Long.valueOf(5000L), hourly.get(0).getTimestamp());
        assertEquals(Integer.valueOf(3600), hourly.get(0).getPeriod());
        assertEquals(Integer.valueOf(0), hourly.get(0).getCpu());
        assertEquals(Integer.valueOf(80), hourly.get(0).getBatteryLevel());

        List<DeviceStatsReport> twoMinutes = DeviceStatsReport.findFromDateToDate(new Date(1000L), new Date(9000L), false);
        assertEquals(2, twoMinutes.size());
        assertEquals(Long.valueOf(1000L), twoMinutes.get(0).getTimestamp());
        assertEquals(Integer.valueOf(120), twoMinutes.get(0).getPeriod());
        assertEquals(Integer.valueOf(45), twoMinutes.get(0).getCpu());
        assertEquals(Integer.valueOf(0), twoMinutes.get(0).getBatteryLevel());
        assertEquals(Integer.valueOf(10), twoMinutes.get(1).getCpu());
        assertEquals(Integer.valueOf(30), twoMinutes.get(1).getNoServiceSeconds());
    }
}
