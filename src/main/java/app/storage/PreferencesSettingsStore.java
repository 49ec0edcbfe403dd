/*
 * Implements SettingsStore on one private SharedPreferences file opened in the constructor,
 * keeping timestamps, periods, counters and the last IMSI under fixed string keys. Most setters
 * open an editor, write one value and call commit, which writes synchronously and returns a
 * success flag that is not checked; the speed test flag goes through PreferenceHelper instead.
 * Most getters read the same key through the getInt, getLong, getString and getBoolean wrappers
 * and fall back to a default, often the -1 sentinel from SettingsStore. A setter and its getter
 * must use the identical key string and value type.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import util.PreferenceHelper;

import java.util.Random;

public class PreferencesSettingsStore implements SettingsStore {
    /**
     * Assigned once in the constructor; all reads and writes below go through it.
     */
    public SharedPreferences preferences = null;

    public PreferencesSettingsStore(Context context) {
        // Opening by name means every instance created from the same app shares this one file and
        // sees the others' committed values.
        preferences = context.getSharedPreferences("NxWallSettingsPrefs", android.content.Context.MODE_PRIVATE);
    }

    @Override
    public int getPurgeThreshold() {
        // Defaults to 100 when never set.
        return this.getInt("purge_threshold", 100);
    }

    @Override
    public void setWeeklyDataUsageTimestamp(long timestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("weekly_data_usage_timestamp", timestamp);
        editor.commit();
    }

    @Override
    public void setLastForegroundPlayStoreTimestamp(long timestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_timestamp_foreground_play_store", timestamp);
        editor.commit();
    }

    @Override
    public long getKillersPeriod() {
        // Defaults to one day, 86,400,000 ms, when never set.
        return this.getLong("killers_period", SettingsStore.ONE_DAY_MILLIS);
    }

    @Override
    public void setFirstTimeSpeedTestSuggestion(boolean firstTimeSpeedTestSuggestion) {
        // Written under the key isFirstTimeSpeedTestSuggestion reads, which defaults to false.
        PreferenceHelper.putBoolean(preferences, "first_time_speed_test_suggestion_4g", firstTimeSpeedTestSuggestion);
    }

    @Override
    public void setMostWeeklyAppTimestamp(Long timestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        // putLong takes a primitive long, so passing a null Long throws a NullPointerException on
        // unboxing.
        editor.putLong("most_weekly_app_timestamp", timestamp);
        editor.commit();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Returns the stored value when the key exists; SharedPreferences throws ClassCastException if
     * the key holds another type.
     */
    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, null);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public void setPredictDataPlanUsageCountDays(int count) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("predict_data_plan_usage_count_days", count);
        editor.commit();
    }

    @Override
    public long getWeeklyDataUsageTimestamp() {
        // Returns -1 (UNSET_TIMESTAMP) until the first setWeeklyDataUsageTimestamp call.
        return this.getLong("weekly_data_usage_timestamp", UNSET_TIMESTAMP);
    }

    @Override
    public long getProcessSaved() {
        return getLong("process_saved", DEFAULT_PROCESS_SAVED);
    }

    @Override
    public void setKillersTimestamp(long timestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("killers_timestamp", timestamp);
        editor.commit();
    }

    @Override
    public long getNoConnectivityCheckTime() {
        // The default is 15 minutes: 15 × 60 × 1000 = 900,000 ms.
        return this.getLong("no_connectivity_check_time", 15L * 60L * 1000L);
    }

    @Override
    public long getLastForegroundPlayStoreTimestamp() {
        // stored with putLong, so it has to be read as a long
        return getLong("last_timestamp_foreground_play_store", 0L);
    }

    @Override
    public void setLastImsi(String imsi) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_imsi", imsi);
        editor.commit();
    }

    @Override
    public boolean isFirstTimeSpeedTestSuggestion() {
        return getBoolean("first_time_speed_test_suggestion_4g", false);
    }

    @Override
    public long getPredictDataPlanUsageTimestamp() {
        return this.getLong("predict_data_plan_usage_timestamp", DEFAULT_PREDICT_TIMESTAMP);
    }

    @Override
    public long getLastBackgroundBytesForPlayStore() {
        return this.getLong("last_background_bytes_for_play_store", 0L);
    }

    @Override
    public void setProcessSaved(long processSaved) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("process_saved", processSaved);
        editor.commit();
    }

    @Override
    public long getPurgePeriod() {
        return this.getLong("purge_period", SettingsStore.ONE_DAY_MILLIS);
    }

    @Override
    public long getKillersTimestamp() {
        return this.getLong("killers_timestamp", UNSET_TIMESTAMP);
    }

    @Override
    public long getPurgeTimestamp() {
        // Defaults to 0 rather than the -1 sentinel, so an unset purge timestamp reads as the
        // epoch.
        return this.getLong("purge_timestamp", 0L);
    }

    @Override
    public int getPredictDataPlanUsageCountDays() {
        return getInt("predict_data_plan_usage_count_days", 0);
    }

    @Override
    public String getLastImsi() {
        // Returns null when no IMSI has been saved.
        return getString("last_imsi", null);
    }

    @Override
    public Long getMostWeeklyAppTimestamp() {
        // The primitive result is boxed into the Long return type, so it is never null.
        return this.getLong("most_weekly_app_timestamp", DEFAULT_MOST_WEEKLY_APP);
    }

    @Override
    public long getRandomOffset() {
        // Picks a whole number of hours from 0 to 9 and converts it to milliseconds, so 3 gives 3
        // × 3,600,000 = 10,800,000; a fresh Random is made per call and nothing is stored, so
        // repeated calls may differ.
        return new Random().nextInt(10) * 60L * 60L * 1000L;
    }

    @Override
    public void setLastBackgroundBytesForPlayStore(long bytes) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_background_bytes_for_play_store", bytes);
        editor.commit();
    }

    @Override
    public void setPurgeTimestamp(long purgeTimestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("purge_timestamp", purgeTimestamp);
        editor.commit();
    }

    @Override
    public void setPredictDataPlanUsageTimestamp(long timestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("predict_data_plan_usage_timestamp", timestamp);
        editor.commit();
    }

    @Override
    public void setNoConnectivityCheckTime(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("no_connectivity_check_time", time);
        editor.commit();
    }

    @Override
    public long getLastMonth() {
        return this.getLong("last_month", DEFAULT_LAST_MONTH);
    }

    @Override
    public void setMostMonthlyAppTimestamp(Long timestamp) {
        // As with the weekly setter, a null Long fails on unboxing.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("most_monthly_app_timestamp", timestamp);
        editor.commit();
    }

    @Override
    public Long getMostMonthlyAppTimestamp() {
        return this.getLong("most_monthly_app_timestamp", DEFAULT_MOST_MONTHLY_APP);
    }

    @Override
    public void setLastMonth(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_month", time);
        editor.commit();
    }
}
