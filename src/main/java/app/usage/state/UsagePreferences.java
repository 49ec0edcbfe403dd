/*
 * Settings store whose reads look first in the mock store's value map, then in the
 * SharedPreferences inherited from PreferencesSettingsStore, then fall back to the given default.
 * Most setters write only to that value map, so later reads see their values but preferences stay
 * untouched; setKillersTimestamp instead commits to preferences. Purge and killer period settings
 * come from the mock store's config objects.
 */
package app.usage.state;

import android.content.Context;
import android.content.SharedPreferences;

import app.mock.MockSource;
import app.storage.PreferencesSettingsStore;
import app.storage.SettingsStore;

public class UsagePreferences extends PreferencesSettingsStore implements SettingsStore {
    public MockSource store;

    public UsagePreferences(MockSource store, Context context) {
        super(context);
        this.store = store;
    }

    @Override
    public long getKillersTimestamp() {
        // This read goes through getLong, so a killers_timestamp entry in the value map takes
        // precedence over the committed preference; the result is -1 when neither source has one.
        return getLong("killers_timestamp", -1);
    }

    @Override
    public void setKillersTimestamp(long timestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("killers_timestamp", timestamp);
        // commit writes synchronously and returns only after the preference has been stored.
        editor.commit();
    }

    @Override
    public int getPurgeThreshold() {
        // These getters read fields of store.config directly, so a null config or sub-config
        // throws NullPointerException.
        return store.config.purgeConfig.threshold;
    }

    @Override
    public long getPurgePeriod() {
        return store.config.purgeConfig.period;
    }

    @Override
    public long getPurgeTimestamp() {
        return  store.config.purgeConfig.timestamp;
    }

    @Override
    public void setPurgeTimestamp(long timestamp) {
        // Changes the config object in memory only.
        store.config.purgeConfig.timestamp = timestamp;
    }

    @Override
    public long getKillersPeriod() {
        return  store.config.dorteTorConfig.refreshPeriod;
    }

    @Override
    public long getRandomOffset() {
        return store.config.dorteTorConfig.extraTime;
    }

    @Override
    public long getWeeklyDataUsageTimestamp() {
        return getLong("WEEKLY_DATA_USAGE_TIMESTAMP", SettingsStore.UNSET_TIMESTAMP);
    }

    @Override
    public void setWeeklyDataUsageTimestamp(long timestamp) {
        store.values.put("WEEKLY_DATA_USAGE_TIMESTAMP", timestamp);
    }

    @Override
    public long getProcessSaved() {
        return getLong("WEEKLY_HIGH_BACKGROUND_TRAFFIC_TIMESTAMP", SettingsStore.DEFAULT_PROCESS_SAVED);
    }

    @Override
    public void setProcessSaved(long timestamp) {
        store.values.put("WEEKLY_HIGH_BACKGROUND_TRAFFIC_TIMESTAMP", timestamp);
    }

    @Override
    public long getLastMonth() {
        return getLong("MONTHLY_DATA_USAGE_TIMESTAMP", SettingsStore.DEFAULT_LAST_MONTH);
    }

    @Override
    public void setLastMonth(long timestamp) {
        store.values.put("MONTHLY_DATA_USAGE_TIMESTAMP", timestamp);
    }

    @Override
    public Long getMostWeeklyAppTimestamp() {
        // The primitive long from getLong is boxed into the Long result, so this getter never
        // returns null.
        return getLong("WEEKLY_MOST_USED_APP_TIMESTAMP", SettingsStore.DEFAULT_MOST_WEEKLY_APP);

    }

    @Override
    public void setMostWeeklyAppTimestamp(Long timestamp) {
        store.values.put("WEEKLY_MOST_USED_APP_TIMESTAMP", timestamp);
    }

    @Override
    public Long getMostMonthlyAppTimestamp() {
        return getLong("MONTHLY_MOST_USED_APP_TIMESTAMP", SettingsStore.DEFAULT_MOST_MONTHLY_APP);

    }

    @Override
    public void setMostMonthlyAppTimestamp(Long timestamp) {
        store.values.put("MONTHLY_MOST_USED_APP_TIMESTAMP", timestamp);
    }

    @Override
    public int getPredictDataPlanUsageCountDays() {
        return getInt("PREDICT_DATA_PLAN_USAGE_MARKED_DAYS", 0);
    }

    @Override
    public void setPredictDataPlanUsageCountDays(int value) {
        store.values.put("PREDICT_DATA_PLAN_USAGE_MARKED_DAYS", value);
    }

    @Override
    public long getPredictDataPlanUsageTimestamp() {
        return getLong("PREDICT_DATA_PLAN_USAGE_TIMESTAMP", SettingsStore.DEFAULT_PREDICT_TIMESTAMP);
    }

    @Override
    public void setPredictDataPlanUsageTimestamp(long timestamp) {
        store.values.put("PREDICT_DATA_PLAN_USAGE_TIMESTAMP", timestamp);
    }

    @Override
    public String getLastImsi() {
        String value = (String) store.values.get("LAST_IMSI");
        // Same lookup order as getString, returning null when neither source has the key.
        return value != null ? value : preferences.getString("LAST_IMSI", null);
    }

    @Override
    public void setLastImsi(String value) {
        store.values.put("LAST_IMSI", value);
    }

    @Override
    public long getNoConnectivityCheckTime() {
        // Defaults to 15 minutes: 15 × 60 × 1000 = 900,000 ms.
        return getLong("NO_CONNECTIVITY_CHECK_TIME", 15 * 60 * 1000);
    }

    @Override
    public void setNoConnectivityCheckTime(long value) {
        store.values.put("NO_CONNECTIVITY_CHECK_TIME", value);
    }

    @Override
    public long getLastForegroundPlayStoreTimestamp() {
        return getLong("LAST_TIMESTAMP_FOREGROUND_PLAY_STORE", 0);
    }

    @Override
    public void setLastForegroundPlayStoreTimestamp(long value) {
        store.values.put("LAST_TIMESTAMP_FOREGROUND_PLAY_STORE", value);
    }

    @Override
    public long getLastBackgroundBytesForPlayStore() {
        return getLong("LAST_BACKGROUND_BYTES_FOR_PLAY_STORE", 0);
    }

    @Override
    public void setLastBackgroundBytesForPlayStore(long value) {
        store.values.put("LAST_BACKGROUND_BYTES_FOR_PLAY_STORE", value);
    }

    @Override
    public void setFirstTimeSpeedTestSuggestion(boolean value) {
        store.values.put("FIRST_TIME_SPEED_TEST_SUGGESTION_4G", value);
    }

    @Override
    public boolean isFirstTimeSpeedTestSuggestion() {
        return getBoolean("FIRST_TIME_SPEED_TEST_SUGGESTION_4G", false);
    }

    @Override
    public int getInt(String key, int defValue) {
        // Each cast needs the value map to hold the matching boxed type; an Integer stored under a
        // key read by getLong, for example, throws ClassCastException.
        Integer value = (Integer) store.values.get(key);
        // A key mapped to null in the value map counts as absent and falls through to preferences.
        return value != null ? value : preferences.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        Long value = (Long) store.values.get(key);
        return value != null ? value : preferences.getLong(key, defValue);
    }

    @Override
    public String getString(String key, String defValue) {
        String value = (String) store.values.get(key);
        return value != null ? value : preferences.getString(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        Boolean value = (Boolean) store.values.get(key);
        return value != null ? value : preferences.getBoolean(key, defValue);
    }
}
