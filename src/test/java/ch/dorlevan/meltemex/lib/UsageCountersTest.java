package ch.dorlevan.meltemex.lib;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.call.model.AppTraffic;
import app.call.model.CallDirection;
import app.call.model.CallStatus;
import app.core.AppFlavor;
import app.core.Preferences;
import app.core.SdkCore;
import app.persistence.Repository;

import ch.dorlevan.meltemex.core.persistence.entities.DayCallResults;
import ch.dorlevan.meltemex.core.persistence.entities.DayProcessTraffic;
import ch.dorlevan.meltemex.core.persistence.entities.KernelProcessTraffic;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsageCountersTest {

    private SdkCore core;
    private String installId;
    private long timestamp = 1000L;

    @Before
    public void openStores() {
        core = SdkCore.createInstance(RuntimeEnvironment.getApplication(), AppFlavor.MelteMexPassive);
        core.ensureDatabase();
        core.defaultService.eventStore.open("MelteMexProcess.sqlite", 6003000);
        core.defaultService.sequenceCounter.open("MelteMexUserReports.sqlite", 6004000);
        installId = core.repositories.clientService.getCurrentClient().getInstallId();
    }

    @After
    public void releaseHub() {
        core.defaultService.eventStore.close();
        core.defaultService.sequenceCounter.close();
        core.database.close();
        SdkCore.instance = null;
        Preferences.prefs = null;
    }

    private static int dayId(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    private void storeCall(Date day, CallDirection direction, boolean roaming, int durationMillis) {
        Repository<DayCallResults> calls = core.defaultService.sequenceCounter.callResults;
        DayCallResults call = calls.newEntity();
        call.setInstallId(installId);
        call.setInitTimestamp(timestamp++);
        call.setDayId(dayId(day));
        call.setDirection(direction);
        call.setAccessStatus(CallStatus.Ok);
        call.setRoaming(roaming);
        call.setRetDuration(durationMillis);
        call.setRetDurationForMyUsage(durationMillis);
        calls.stage(call);
    }

    @Test
    public void outgoingCallsOfTheRangeAreSummedInSecondsUntilResetClearsTheUsage() {
        Calendar calendar = new GregorianCalendar();
        calendar.set(2026, Calendar.MARCH, 10, 12, 0, 0);
        Date start = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, 2);
        Date middle = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, 2);
        Date end = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        Date after = calendar.getTime();

        storeCall(start, CallDirection.Moc, false, 60000);
        storeCall(end, CallDirection.Moc, false, 30500);
        storeCall(middle, CallDirection.Mtc, false, 45000);
        storeCall(middle, CallDirection.Moc, true, 20000);
        storeCall(after, CallDirection.Moc, false, 90000);

        Repository<DayProcessTraffic> dayTraffic = core.defaultService.eventStore.dayTraffic;
        dayTraffic.stage(newTraffic(start, 1000, 0));
        Repository<KernelProcessTraffic> kernelTraffic = core.defaultService.eventStore.kernelTraffic;
        KernelProcessTraffic kernel = kernelTraffic.newEntity();
        kernel.setKey(installId + "/1000");
        kernel.setInstallId(installId);
        kernel.setUid(1000);
        kernelTraffic.stage(kernel);

        assertEquals(90, UsageCounters.getCallCounter(false, start, end));
        assertEquals(20, UsageCounters.getCallCounter(true, start, end));

        DayProcessTraffic dayTemplate = dayTraffic.newEntity();
        dayTemplate.setInstallId(installId);
        KernelProcessTraffic kernelTemplate = kernelTraffic.newEntity();
        kernelTemplate.setInstallId(installId);
        assertEquals(1, dayTraffic.findMatching(dayTemplate).size());
        assertEquals(1, kernelTraffic.findMatching(kernelTemplate).size());

        UsageCounters.reset();
        assertEquals(0, dayTraffic.findMatching(dayTemplate).size());
        assertEquals(0, kernelTraffic.findMatching(kernelTemplate).size());
        assertEquals(0, UsageCounters.getCallCounter(false, start, end));
        assertEquals(0, UsageCounters.getCallCounter(true, start, after));
    }

    private DayProcessTraffic newTraffic(Date day, int uid, int roaming) {
        DayProcessTraffic traffic = core.defaultService.eventStore.dayTraffic.newEntity();
        traffic.setKey(installId + "/" + dayId(day) + "/" + uid + "/" + roaming);
        traffic.setInstallId(installId);
        traffic.setDayId(dayId(day));
        traffic.setUid(uid);
        traffic.setRoaming(roaming);
        return traffic;
    }

    @Test
    public void trafficOfTheRangeIsSummedPerBearerAndDirectionFromTheDailyTotals() {
        Calendar calendar = new GregorianCalendar();
        calendar.set(2026, Calendar.MAY, 4, 12, 0, 0);
        Date start = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        Date end = calendar.getTime();

        DayProcessTraffic home = newTraffic(start, -1, 0);
        home.set2gDown(100L);
        home.set3gDown(200L);
        home.set4gDown(400L);
        home.setUnknownDown(800L);
        home.setWifiDown(5000L);
        home.set4gUp(30L);
        home.setWifiUp(7L);
        core.defaultService.eventStore.dayTraffic.stage(home);
        DayProcessTraffic roaming = newTraffic(end, -1, 1);
        roaming.set4gDown(9999L);
        core.defaultService.eventStore.dayTraffic.stage(roaming);
        DayProcessTraffic app = newTraffic(end, 1000, 0);
        app.set4gDown(1000000L);
        core.defaultService.eventStore.dayTraffic.stage(app);

        assertEquals(1500, UsageCounters.getTrafficCounter(false, start, end, Types.ConnectivityType.Mobile, Types.NetDirection.Download));
        assertEquals(30, UsageCounters.getTrafficCounter(false, start, end, Types.ConnectivityType.Mobile, Types.NetDirection.Upload));
        assertEquals(1530, UsageCounters.getTrafficCounter(false, start, end, Types.ConnectivityType.Mobile, Types.NetDirection.Unknown));
        assertEquals(5007, UsageCounters.getTrafficCounter(false, start, end, Types.ConnectivityType.Wifi, Types.NetDirection.Unknown));
        assertEquals(9999, UsageCounters.getTrafficCounter(true, start, end, Types.ConnectivityType.Mobile, Types.NetDirection.Download));
    }

    @Test
    public void aSecondSaveOfAnAppsDayAddsToItsStoredRow() {
        AppTraffic traffic = new AppTraffic();
        traffic.uid = 1000;
        traffic.packageName = "a.b";
        traffic.bytesDownWifi = 100;
        core.repositories.trafficRepository.saveTraffic(124, 2026, traffic, false);
        core.repositories.trafficRepository.saveTraffic(124, 2026, traffic, false);

        DayProcessTraffic row = core.defaultService.eventStore.dayTraffic.newEntity();
        row.setKey(installId + "/2026124/1000/0");
        assertEquals(Long.valueOf(200L), core.defaultService.eventStore.dayTraffic.findById(row).getWifiDown());
    }
}
