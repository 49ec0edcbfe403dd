package app.monitor.stats;

import app.sdk.main.monitor.counters.AppTrafficItem;
import app.counters.Counters;

import java.util.Date;
import java.util.List;

/**
 * Provides access to low-level information related to the traffic consumed
 * in the device.
 */
public interface TrafficStatsProvider {
    /**
     * @return the total non-roaming traffic of the whole device for the day
     * found in the device's day traffic records.
     */
    long getTodayTraffic();

    /**
     * @return  the total consumption in the specified range of dates.
     */
    long getTrafficBetween(Date begin, Date end);

    /**
     * @return  the aggregated signal counters corresponding to the specified
     * amount of seconds before the current date.
     */
    Counters getSignalQualityStats(Long secs);

    /**
     * @return the AppTrafficItem object representing the application with the most
     * foreground time between the given dates, excluding the SDK's own application.
     */
    AppTrafficItem getTopAppTraffic(Date begin, Date end);

    /**
     * @return the list of AppTrafficItem objects representing the traffic consumption
     * for all the applications that transmitted traffic between the given dates.
     */
    List<AppTrafficItem> getAppTrafficList(Date begin, Date end);

    /**
     * @return the AppTrafficItem object representing the traffic consumption
     * by the application corresponding to the given package name between the given dates.
     */
    AppTrafficItem getAppTrafficByPackage(Date begin, Date end, String packageName);
}
