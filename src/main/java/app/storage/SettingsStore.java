/*
 * Declares the persisted settings the app reads and writes, such as last-run timestamps, periods,
 * counters and the last IMSI, along with shared default constants. Most defaults alias the
 * UNSET_TIMESTAMP sentinel of -1, and durations such as ONE_DAY_MILLIS are in milliseconds.
 */
package app.storage;

public interface SettingsStore {

    /**
     * Fields in an interface are implicitly public static final, so these boxed constants are
     * shared by every implementation.
     */
    Long UNSET_TIMESTAMP = -1L;
    Long DEFAULT_LAST_MONTH = UNSET_TIMESTAMP;
    Long DEFAULT_TIMESTAMP = UNSET_TIMESTAMP;
    Long DEFAULT_MOST_WEEKLY_APP = UNSET_TIMESTAMP;
    Long DEFAULT_MOST_MONTHLY_APP = UNSET_TIMESTAMP;
    Long DEFAULT_PROCESS_SAVED = UNSET_TIMESTAMP;
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    Long ONE_DAY_MILLIS = 1000L * 60L * 60L * 24L;
    /**
     * Aliases DEFAULT_PROCESS_SAVED, so it is also -1, and changing that constant changes this
     * one.
     */
    Long DEFAULT_PREDICT_TIMESTAMP = DEFAULT_PROCESS_SAVED;

    int getPurgeThreshold();
    void setWeeklyDataUsageTimestamp(long timestamp);
    void setLastForegroundPlayStoreTimestamp(long timestamp);
    long getKillersPeriod();
    void setFirstTimeSpeedTestSuggestion(boolean firstTimeSpeedTestSuggestion);
    void setMostWeeklyAppTimestamp(Long timestamp);
    void setPredictDataPlanUsageCountDays(int count);
    long getWeeklyDataUsageTimestamp();
    long getProcessSaved();
    void setKillersTimestamp(long killersTimestamp);
    long getNoConnectivityCheckTime();
    long getLastForegroundPlayStoreTimestamp();
    void setLastImsi(String imsi);
    boolean isFirstTimeSpeedTestSuggestion();
    long getPredictDataPlanUsageTimestamp();
    long getLastBackgroundBytesForPlayStore();
    void setProcessSaved(long processSaved);
    long getPurgePeriod();
    long getKillersTimestamp();
    long getPurgeTimestamp();
    int getPredictDataPlanUsageCountDays();
    String getLastImsi();
    Long getMostWeeklyAppTimestamp();
    long getRandomOffset();
    void setLastBackgroundBytesForPlayStore(long bytes);
    void setPurgeTimestamp(long purgeTimestamp);
    void setPredictDataPlanUsageTimestamp(long timestamp);
    void setNoConnectivityCheckTime(long time);
    long getLastMonth();
    void setMostMonthlyAppTimestamp(Long timestamp);
    Long getMostMonthlyAppTimestamp();
    void setLastMonth(long time);
}
