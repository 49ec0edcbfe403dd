/*
 * Answers traffic and signal queries from the SDK's repositories. The two totals methods get
 * traffic counters from the traffic repository and add four of their fields; today's traffic first
 * looks up a day record to decide which day to ask for. The per-app methods fetch app traffic for
 * a date range and copy records into AppTrafficItem objects: every record, the one with the most
 * foreground time excluding the SDK's own uid, or the first record matching a package name after a
 * traffic flush. Signal stats sum per-technology seconds from device stats over a window ending
 * now.
 */
package app.monitor.stats;

import app.core.SdkCore;
import app.device.agent.PassiveSessionManager;
import app.client.store.TrafficRepository;
import app.call.model.ActivationMode;
import app.call.model.AppTraffic;
import app.call.model.TrafficCounters;
import app.sdk.main.monitor.counters.AppTrafficItem;
import app.counters.Counters;
import app.persistence.Condition;
import app.persistence.Selection;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.DayProcessTraffic;
import ch.dorlevan.meltemex.core.persistence.entities.DeviceStats;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Default implementation for the TrafficStatsProvider interface.
 * Provides simple methods to retrieve information regarded to the
 * traffic consumed by device applications.
 */
public class TrafficStatsProviderImpl implements TrafficStatsProvider {

    /**
     * Only getTodayTraffic and getTrafficBetween check this for null, returning 0; the other
     * methods dereference it directly.
     */
    public final SdkCore core;

    /**
     * Creates a new instance of this class backed by the given SdkCore object.
     *
     * @param core the main integration layer
     */
    public TrafficStatsProviderImpl(SdkCore core) {
        this.core = core;
    }

    @Override
    public long getTodayTraffic() {

        long total = 0;

        if (core != null) {
            TrafficRepository trafficRepository = core.repositories.trafficRepository;
            // The day lookup uses ActivationMode.OFF, the same mode as getTrafficBetween and the
            // per-app list queries.
            ActivationMode mode = ActivationMode.OFF;
            Client client = trafficRepository.host.repositories.clientService.getCurrentClient();
            TrafficCounters trafficCounters;
            // With no current client the counters stay zeroed, so the method returns 0.
            if (client == null) {
                trafficCounters = new TrafficCounters();
            } else {
                // single non-roaming day record of the whole device (uid -1)
                Selection selection = new Selection();
                // The query on the day traffic store keeps records for the current install id, uid
                // -1 and roaming 0, which matches the device-wide, non-roaming record.
                Condition<DayProcessTraffic> condition = trafficRepository.host.defaultService.eventStore.dayTraffic.query();
                selection.andClauses.add(condition.equalTo(DayProcessTraffic.INSTALL_ID, client.getInstallId()));
                selection.andClauses.add(condition.equalTo(DayProcessTraffic.UID, -1));
                selection.andClauses.add(condition.equalTo(DayProcessTraffic.ROAMING, 0));
                selection.enabled = false;
                selection.setKey(1);
                trafficCounters = new TrafficCounters();
                // Only the first returned record is used, so which day is counted depends on the
                // order the store returns. When nothing matches, the counters stay zeroed.
                List<DayProcessTraffic> days = trafficRepository.host.defaultService.eventStore.dayTraffic.select(selection);
                if (!days.isEmpty()) {
                    int dayId = days.get(0).getDayId();
                    // The day id packs the year and the day of the year as year * 1000 + day. For
                    // example, 5123 gives year 5 and day 123 through integer division and
                    // subtraction.
                    int year = dayId / 1000;
                    int dayOfYear = dayId - year * 1000;
                    // The same day is passed as both start and end, so the range covers that
                    // single day.
                    trafficCounters = trafficRepository.getTotalTraffic(dayOfYear, year, dayOfYear, year, mode);
                }
            }

            // The result is totalCount + idleTime + earlyCount + resets, summed as they are. For
            // example, 100 + 0 + 5 + 2 gives 107.
            total += trafficCounters.totalCount;
            total += trafficCounters.idleTime;
            total += trafficCounters.earlyCount;
            total += trafficCounters.resets;
        }

        return total;
    }

    @Override
    public long getTrafficBetween(Date begin, Date end) {

        long total = 0;
        if (core != null) {
            // Range handling is left to the repository; the four counter fields are then summed
            // exactly as in getTodayTraffic.
            TrafficCounters trafficCounters = core.repositories.trafficRepository
                    .getTotalTrafficForRange(begin, end, ActivationMode.OFF);

            total += trafficCounters.totalCount;
            total += trafficCounters.idleTime;
            total += trafficCounters.earlyCount;
            total += trafficCounters.resets;
        }
        return total;
    }

    @Override
    public Counters getSignalQualityStats(Long secs) {

        // aux calendar
        Calendar calendar = Calendar.getInstance();
        // The window runs from now minus secs to now, so 3600 covers the last hour. A null secs
        // throws NullPointerException, and intValue truncates values outside the int range.
        calendar.add(Calendar.SECOND, -(secs.intValue()));

        Date begin = calendar.getTime();
        Date end = new Date(System.currentTimeMillis());

        List<DeviceStats> statsList = core.repositories.deviceStatsRepository.getDeviceStats(begin, end);

        Long rxlevSeconds = 0L;
        Long rscpSeconds = 0L;
        Long rsrpSeconds = 0L;
        // Each record's three second counts are narrowed with intValue before being added into the
        // boxed Long totals.
        for (DeviceStats elem : statsList) {
            rxlevSeconds += elem.getRxLevSeconds().intValue();
            rscpSeconds += elem.getRscpSeconds().intValue();
            rsrpSeconds += elem.getRsrpSeconds().intValue();
        }

        Counters counters = new Counters();
        // The sums are stored in fields with unrelated names: RxLev seconds in pendingCount, RSCP
        // seconds in sentCount and RSRP seconds in failedCount. Callers must read them by that
        // mapping.
        counters.pendingCount = rxlevSeconds;
        counters.sentCount = rscpSeconds;
        counters.failedCount = rsrpSeconds;

        return counters;
    }

    @Override
    public AppTrafficItem getTopAppTraffic(Date begin, Date end) {

        AppTrafficItem result = null;
        // Unlike the other app queries, this one uses ActivationMode.ALL.
        List<AppTraffic> list = core.repositories.trafficRepository.getAppTrafficForRange(begin, end, null,
                ActivationMode.ALL);

        // Remove SDK traffic
        int uid = core.context.getApplicationInfo().uid;
        // Only the first record whose uid equals the SDK's own uid is removed; the loop stops
        // there.
        for (Iterator<AppTraffic> iterator = list.iterator(); iterator.hasNext(); ) {
            AppTraffic traffic = iterator.next();
            if (traffic.uid == uid) {
                iterator.remove();
                break;
            }
        }

        // Sorts by combined Wi-Fi and cellular foreground seconds, largest first. For example, 30
        // + 10 = 40 comes before 25 + 5 = 30. Collections.sort is stable, so ties keep the
        // repository order.
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object lhso, Object rhso) {
                AppTraffic lhs = (AppTraffic) lhso;
                AppTraffic rhs = (AppTraffic) rhso;

                long ltime = lhs.secondsForegroundWifi + lhs.secondsForegroundCellular;
                long rtime = rhs.secondsForegroundWifi + rhs.secondsForegroundCellular;

                return ltime < rtime ? 1 : ltime > rtime ? -1 : 0;

            }

        });

        if (!list.isEmpty()) {
            for (AppTraffic traffic : list) {
                int cellSeconds = traffic.secondsForegroundCellular;
                int wifiSeconds = traffic.secondsForegroundWifi;
                // After the sort the head has the most foreground time, so the item built is the
                // top app unless even its time is zero. The method returns null when the list is
                // empty or every time is zero.
                if (cellSeconds + wifiSeconds > 0) {
                    AppTrafficItem item = new AppTrafficItem();
                    item.appName = traffic.appName;
                    item.cellularSeconds = cellSeconds;
                    item.wifiSeconds = wifiSeconds;
                    item.bytesDownBackgroundCellular = traffic.bytesDownBackgroundCellular;
                    item.bytesUpBackgroundCellular = traffic.bytesUpBackgroundCellular;
                    item.bytesDownForegroundCellular = traffic.bytesDownForegroundCellular;
                    item.bytesUpForegroundCellular = traffic.bytesUpForegroundCellular;
                    item.bytesDownBackgroundWifi = traffic.bytesDownBackgroundWifi;
                    item.bytesUpBackgroundWifi = traffic.bytesUpBackgroundWifi;
                    item.bytesDownForegroundWifi = traffic.bytesDownForegroundWifi;
                    item.bytesUpForegroundWifi = traffic.bytesUpForegroundWifi;

                    result = item;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public List<AppTrafficItem> getAppTrafficList(Date begin, Date end) {

        // When nothing is found, an empty list is returned rather than null.
        List<AppTrafficItem> result = new LinkedList<>();

        LinkedList<AppTraffic> list = core.repositories.trafficRepository.getAppTrafficForRange(begin, end, null,
                ActivationMode.OFF);

        // One item is built per record, in repository order and without filtering, so the SDK's
        // own app stays in, unlike in getTopAppTraffic.
        if (list.size() > 0) {
            for (AppTraffic trafic : list) {
                AppTrafficItem item = new AppTrafficItem();
                item.appName = trafic.appName;
                item.cellularSeconds = trafic.secondsForegroundCellular;
                item.wifiSeconds = trafic.secondsForegroundWifi;
                item.bytesDownBackgroundCellular = trafic.bytesDownBackgroundCellular;
                item.bytesUpBackgroundCellular = trafic.bytesUpBackgroundCellular;
                item.bytesDownForegroundCellular = trafic.bytesDownForegroundCellular;
                item.bytesUpForegroundCellular = trafic.bytesUpForegroundCellular;
                item.bytesDownBackgroundWifi = trafic.bytesDownBackgroundWifi;
                item.bytesUpBackgroundWifi = trafic.bytesUpBackgroundWifi;
                item.bytesDownForegroundWifi = trafic.bytesDownForegroundWifi;
                item.bytesUpForegroundWifi = trafic.bytesUpForegroundWifi;
                result.add(item);
            }
        }

        return result;
    }

    @Override
    public AppTrafficItem getAppTrafficByPackage(Date begin, Date end, String packageName) {

        AppTrafficItem result = null;

        // Before querying, saveTraffic(null) is called on the default service's flush target. The
        // class-wide lock keeps concurrent calls to this method from running that call at the same
        // time.
        synchronized (TrafficStatsProviderImpl.class) {
            PassiveSessionManager psm = SdkCore.instance.defaultService.flushTarget;
            psm.saveTraffic(null);
        }

        LinkedList<AppTraffic> list = core.repositories.trafficRepository.getAppTrafficForRange(begin, end, null,
                ActivationMode.OFF);

        if (list.size() > 0) {
            for (AppTraffic traffic : list) {
                String pn = traffic.packageName;
                // Records with a null package name are skipped, and the first match wins. A null
                // packageName therefore matches nothing, and the method returns null.
                if (pn != null && pn.equals(packageName)) {
                    AppTrafficItem item = new AppTrafficItem();
                    item.appName = traffic.appName;
                    item.cellularSeconds = traffic.secondsForegroundCellular;
                    item.wifiSeconds = traffic.secondsForegroundWifi;
                    item.bytesDownBackgroundCellular = traffic.bytesDownBackgroundCellular;
                    item.bytesUpBackgroundCellular = traffic.bytesUpBackgroundCellular;
                    item.bytesDownForegroundCellular = traffic.bytesDownForegroundCellular;
                    item.bytesUpForegroundCellular = traffic.bytesUpForegroundCellular;
                    item.bytesDownBackgroundWifi = traffic.bytesDownBackgroundWifi;
                    item.bytesUpBackgroundWifi = traffic.bytesUpBackgroundWifi;
                    item.bytesDownForegroundWifi = traffic.bytesDownForegroundWifi;
                    item.bytesUpForegroundWifi = traffic.bytesUpForegroundWifi;

                    result = item;
                    break;
                }
            }
        }

        return result;
    }
}
