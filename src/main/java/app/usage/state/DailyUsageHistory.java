/*
 * Answers traffic queries from a per-day byte history kept as JSON in the mock store.
 * refreshDailyData parses that JSON into dailyBytes, whose last entry is the store's current day
 * and whose earlier entries each step back one day. getTodayTraffic and getTrafficBetween call it
 * first, so they pick up changes in the store. dayIndex maps a date to a position in that list,
 * and getTrafficBetween adds up the entries in range. Per-app traffic comes from a separate JSON
 * array, and only for the process named in the store.
 */
package app.usage.state;

import app.counters.Counters;
import app.sdk.main.monitor.counters.AppTrafficItem;
import app.mock.MockSource;
import app.monitor.stats.TrafficStatsProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DailyUsageHistory implements TrafficStatsProvider
{
    public MockSource store;

    /**
     * Holds the last JSON text parsed; refreshDailyData skips parsing while the store still holds
     * the same text.
     */
    public String lastRawJson = null;

    public ArrayList<Integer> dailyBytes;


    public DailyUsageHistory(MockSource store)
    {
        this.store = store;

    }

    @Override
    public AppTrafficItem getTopAppTraffic(Date start, Date end)
    {
        return null;
    }

    @Override
    public long getTodayTraffic() {
        refreshDailyData();
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTimeInMillis(store.getCurrentTime());
        Date endDate = calendarEnd.getTime();
        calendarEnd.add(Calendar.DATE, -1);
        // The range runs from 24 hours before the store's current time up to that time, so through
        // dayIndex it covers two entries: yesterday's at size-2 and today's at size-1.
        return getTrafficBetween(calendarEnd.getTime(), endDate);
    }


    @Override
    public long getTrafficBetween(Date start, Date end) {
        refreshDailyData();
        long totalBytesRaw = 0;
        int daysIndividualStart;
        int daysIndividualEnd;
        if (dailyBytes != null) {
            daysIndividualStart = dayIndex(start);
            daysIndividualEnd = dayIndex(end);
            int daysIndivitualFrom = Math.max(0, daysIndividualStart);
            // Both ends are inclusive and clamped to the list. Example with 90 entries: a start
            // three days back gives 86 and today gives 89, which sums four entries; a range wholly
            // outside the list, or with start after end, returns 0.
            int daysIndivitualTo = Math.min(dailyBytes.size() - 1, daysIndividualEnd);
            for (int i = daysIndivitualFrom; i <= daysIndivitualTo; i++) {
                totalBytesRaw += dailyBytes.get(i);
            }
        }
        return totalBytesRaw;
    }

    @Override
    public List<AppTrafficItem> getAppTrafficList(Date initTime, Date endTime) {
        return null;
    }

    @Override
    public AppTrafficItem getAppTrafficByPackage(Date initTime, Date endTime, String packageName) {
        AppTrafficItem usage = null;
        try {
            JSONArray jDBPArray = (JSONArray) store.values.get("DAILY_PROCESS_INFO_FOR_PROCESS");
            String processName = (String) store.values.get("PROCESS_NAME");
            // Returns null unless both store values exist and the stored process name equals
            // packageName.
            if (jDBPArray != null && processName != null && processName.equals(packageName)) {
                usage = new AppTrafficItem();
                for (int i = 0; i < jDBPArray.length(); i++) {
                    JSONObject entry = jDBPArray.getJSONObject(i);
                    // Each entry sets one field, and later entries overwrite earlier ones; an
                    // entry with both keys sets only the download field.
                    if (entry != null) {
                        if (entry.has("BYTES_DOWN_BACKGROUND_CELLULAR")) {
                            usage.bytesDownBackgroundCellular = entry.getLong("BYTES_DOWN_BACKGROUND_CELLULAR");
                        } else if (entry.has("BYTES_UP_BACKGROUND_CELLULAR")) {
                            usage.bytesUpBackgroundCellular = entry.getLong("BYTES_UP_BACKGROUND_CELLULAR");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // On a JSON error, the item filled in so far is returned.
            e.printStackTrace();
        }
        return usage;
    }

    public final int dayIndex(Date when) {
        Calendar currentDay = Calendar.getInstance();
        currentDay.setTimeInMillis(store.getCurrentTime());
        currentDay.set(Calendar.HOUR_OF_DAY, 0);
        currentDay.set(Calendar.MINUTE, 0);
        currentDay.set(Calendar.SECOND, 0);
        currentDay.set(Calendar.MILLISECOND, 0);

        Calendar otherDay = Calendar.getInstance();
        otherDay.setTimeInMillis(when.getTime());
        otherDay.set(Calendar.HOUR_OF_DAY, 0);
        otherDay.set(Calendar.MINUTE, 0);
        otherDay.set(Calendar.SECOND, 0);
        otherDay.set(Calendar.MILLISECOND, 0);

        float daysInMillisec = 24 * 60 * 60 * 1000;

        // Adding 0.5 before floor rounds to the nearest whole day, so a 23- or 25-hour day across
        // a daylight-saving change still counts as one: 23/24 + 0.5 = 1.46, which floors to 1.
        int difference = (int) Math.floor(0.5f + (currentDay.getTimeInMillis() - otherDay.getTimeInMillis()) / daysInMillisec);

        // Today maps to the last index and each earlier day to one lower; dates after today give
        // indexes past the end, which getTrafficBetween clamps.
        return dailyBytes != null ? dailyBytes.size() - 1 - difference : 0;
    }

    public final void refreshDailyData() {
        String dailyTrafficJson = (String) store.values.get("DAILY_TRAFFIC_DATA");
        int daysActualSize;
        JSONArray historyArray;
        if (dailyTrafficJson != null) {
            if (!dailyTrafficJson.equals(lastRawJson)) {
                lastRawJson = dailyTrafficJson;
                historyArray = null;
                try {
                    historyArray = new JSONArray(dailyTrafficJson);
                    daysActualSize = historyArray.length();
                } catch (Exception e) {
                    // Unparsable JSON counts as zero days, so the list becomes 90 zeros.
                    daysActualSize = 0;
                }
                dailyBytes = new ArrayList<>(90);
                // Pads the missing leading days with zero so that the list covers 90 days.
                for (int i = 0; i < 90 - daysActualSize; i++) {
                    dailyBytes.add(0);
                }
                // A history longer than 90 entries is kept whole, because the padding loop then
                // runs zero times.
                for (int i = 0; i < daysActualSize; i++) {
                    int value = 0;
                    try {
                        // optInt gives 0 for an entry that is missing or not numeric.
                        value = historyArray.optInt(i);
                    } catch (Exception e) {
                    }
                    dailyBytes.add(value);
                }
            }
        } else {
            // With no JSON in the store, an existing list is kept as it is; only the first such
            // call builds 90 zeros.
            if (dailyBytes == null) {
                dailyBytes = new ArrayList<>(90);
                for (int i = 0; i < 90; i++) {
                    dailyBytes.add(0);
                }
            }
        }
    }

    @Override
    public Counters getSignalQualityStats(Long iccid) {
        return null;
    }

}
