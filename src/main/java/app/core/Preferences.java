/*
 * Gives static access to one private SharedPreferences file, which is loaded once under prefsLock
 * and shared by every call. Each getter and setter first calls ensurePrefs, so the file opens on
 * first use. The helpers without a Context take it from SdkCore.instance and need that to be set.
 * Most writes commit synchronously, while a few GPS values use apply. Two values are also held in
 * static caches that their setters fill, and migrations move old keys to new ones.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.call.model.AlertType;

public class Preferences {
    /**
     * Guards the lazy load of prefs; prefs stays null until the first ensurePrefs call.
     */
    public static final Object prefsLock = new Object();
    public static SharedPreferences prefs = null;

    /**
     * These stay null until the matching setter runs in this process; until then the getters read
     * the stored value.
     */
    public static Integer retryIndexCache = null;
    public static Long lastSendLogCheckCache = null;
    public static Long apiFeatureState = null;

    /**
     * This method loads the class preferences storage (prefs) if necessary.
     */
    public static void ensurePrefs(final Context context) {
        // Only the first caller opens the file and runs the migration below; later callers find
        // prefs set and skip both.
        synchronized (Preferences.prefsLock) {
            if (Preferences.prefs == null) {
                Preferences.prefs = context.getSharedPreferences("NxSettingsPrefs", Context.MODE_PRIVATE);
                // Migrates the old persistent_notification flag: true becomes the DataPlanUsage
                // permanent notification, and the old key is removed either way. The nested calls
                // re-enter ensurePrefs without recursing, because the lock is reentrant and prefs
                // is already non-null.
                if (Preferences.prefs.contains("persistent_notification")) {
                    if (Preferences.getBoolean("persistent_notification", false, context)) {
                        Preferences.setPermanentNotificationType(AlertType.DataPlanUsage, context);
                    }
                    Preferences.removePref("persistent_notification", context);
                }
            }
        }
    }

    public static void putLong(final String key, final long value, final Context context) {
        Preferences.ensurePrefs(context);
        final SharedPreferences.Editor editor = Preferences.prefs.edit();
        editor.putLong(key, value);
        // commit writes to disk before it returns, unlike putIntAsync.
        editor.commit();
    }

    public static void putInt(final String key, final int value, final Context context) {
        Preferences.ensurePrefs(context);
        final SharedPreferences.Editor editor = Preferences.prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    @SuppressLint("NewApi")
    public static void putIntAsync(final String key, final int value, final Context context) {
        Preferences.ensurePrefs(context);
        final SharedPreferences.Editor editor = Preferences.prefs.edit();
        editor.putInt(key, value);
        // apply queues the disk write and returns at once; a getter in the same process still sees
        // the new value.
        editor.apply();
    }

    public static void putString(final String key, final String value, final Context context) {
        Preferences.ensurePrefs(context);
        final SharedPreferences.Editor editor = Preferences.prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putBoolean(final String key, final boolean value, final Context context) {
        Preferences.ensurePrefs(context);
        Preferences.prefs.edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(final String name, final boolean defaultValue, final Context context) {
        Preferences.ensurePrefs(context);
        return Preferences.prefs.getBoolean(name, defaultValue);
    }

    public static String getLastKnownVersion() {
        return Preferences.getString("last_known_version", null, SdkCore.instance.context);
    }

    public static long getRandomSendSeconds() {
        return Preferences.getLong("random_send_seconds", 0, SdkCore.instance.context);
    }

    public static int getServerCompanyId() {
        return Preferences.getInt("server_company_id", 0, SdkCore.instance.context);
    }

    public static String getServerEndPoint() {
        return Preferences.getString("server_end_point", null, SdkCore.instance.context);
    }

    public static Boolean isProfileActivated() {
        return Preferences.getBoolean("profile_activated", false, SdkCore.instance.context);
    }

    /**
     * Defaults to true, so the foreground start applies unless the key was saved as false.
     */
    public static Boolean isStartServiceWithForeground() {
        return Preferences.isStartServiceWithForegroundIn(SdkCore.instance.context);
    }
    public static Boolean isStartServiceWithForegroundIn(final Context context) {
        return Preferences.getBoolean("start_service_with_foreground_priority", true, context);
    }

    public static boolean isTriggersEnabled() {
        return Preferences.getBoolean("triggers_enabled", false, SdkCore.instance.context);
    }

    public static boolean isDebugGpsQuotaWhilePlugged() {
        return Preferences.getBoolean("debug_gps_quota_while_plugged", false, SdkCore.instance.context);
    }

    public static void setRandomSendSeconds(final long seconds) {
        Preferences.putLong("random_send_seconds", seconds, SdkCore.instance.context);
    }

    /**
     * Returns defaultValue when the key is absent; SharedPreferences throws ClassCastException if
     * the key holds another type.
     */
    public static String getString(final String name, final String defaultValue, final Context context) {
        Preferences.ensurePrefs(context);
        return Preferences.prefs.getString(name, defaultValue);
    }

    public static int getInt(final String name, final int defaultValue, final Context context) {
        Preferences.ensurePrefs(context);
        return Preferences.prefs.getInt(name, defaultValue);
    }

    public static long getLong(final String name, final long defaultValue, final Context context) {
        Preferences.ensurePrefs(context);
        return Preferences.prefs.getLong(name, defaultValue);
    }

    public static void setDebugLogs(final Boolean isDebugLog) {
        Preferences.putBoolean("debug_logs", isDebugLog, SdkCore.instance.context);
    }

    public static Boolean isDebugLogs() {
        return Preferences.getBoolean("debug_logs", false, SdkCore.instance.context);
    }

    public static void setProfileActivated(final Boolean activated) {
        Preferences.putBoolean("profile_activated", activated, SdkCore.instance.context);
    }

    public static boolean isEulaAccepted() {
        return Preferences.isPassiveOrEulaAccepted(SdkCore.instance.context);
    }

    /**
     * A stored passive_module key overrides eula_accepted, even when it is false; eula_accepted is
     * read only when passive_module is absent.
     */
    public static boolean isPassiveOrEulaAccepted(final Context context) {
        ensurePrefs(context);
        if (prefs.contains("passive_module")) {
            return prefs.getBoolean("passive_module", false);
        } else {
            return prefs.getBoolean("eula_accepted", false);
        }
    }

    public static boolean isDataPlanConfigured() {
        return Preferences.getBoolean("data_plan_configured", false, SdkCore.instance.context);
    }

    /**
     * Defaults to 1 when no start day was saved.
     */
    public static int getDataPlanStartDay() {
        return Preferences.getInt("data_plan_start_day", 1, SdkCore.instance.context);
    }

    /**
     * Defaults to 2, which LogManager treats as neither level 0 nor level 1.
     */
    public static int getDebugLogLevel() {
        return Preferences.getInt("debug_log_level", 2, SdkCore.instance.context);
    }

    public static void setGpsCurrentHour(final int currentHour) {
        // Written with apply, like the GPS quota setters, so the call does not wait for the disk.
        putIntAsync("gps_current_hour", currentHour, SdkCore.instance.context);
    }

    public static boolean isGpsAllowed() {
        return Preferences.getBoolean("gps_allowed", true, SdkCore.instance.context);
    }

    public static int getGpsDailyQuota() {
        return Preferences.getInt("gps_daily_quota", 0, SdkCore.instance.context);
    }

    public static void setGpsDailyQuota(final int dailyQuota) {
        Preferences.putIntAsync("gps_daily_quota", dailyQuota, SdkCore.instance.context);
    }

    public static int getGpsHourlyQuota() {
        return Preferences.getInt("gps_hourly_quota", 0, SdkCore.instance.context);
    }

    public static void setGpsHourlyQuota(final int hourlyQuota) {
        Preferences.putIntAsync("gps_hourly_quota", hourlyQuota, SdkCore.instance.context);
    }

    public static void removePref(final String key, final Context context) {
        Preferences.ensurePrefs(context);
        final SharedPreferences.Editor editor = Preferences.prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Reads the disk only while the cache is null; after setLastSendLogCheck, the cached value is
     * returned.
     */
    public static long getLastSendLogCheck() {
        final Long cache = Preferences.lastSendLogCheckCache;
        return cache == null ? Preferences.getLong("last_send_log_check", 0, SdkCore.instance.context) : cache;
    }

    /**
     * Writes the disk first and then the cache, so getLastSendLogCheck returns the new time either
     * way.
     */
    public static void setLastSendLogCheck(final long timeTaken) {
        Preferences.putLong("last_send_log_check", timeTaken, SdkCore.instance.context);
        Preferences.lastSendLogCheckCache = timeTaken;
    }

    public static void setLastServerResponseCode(final int responseCode) {
        Preferences.putInt("last_server_response_code", responseCode, SdkCore.instance.context);
    }

    /**
     * Returns null when the key was never stored, so an unset offset can be told apart from an
     * offset of 0.
     */
    public static Integer getLastServerTimezoneOffset() {
        Preferences.ensurePrefs(SdkCore.instance.context);
        return Preferences.prefs.contains("last_server_timezone_offset") ? Integer.valueOf(Preferences.prefs.getInt("last_server_timezone_offset", 0)) : null;
    }

    /**
     * Falls back to (long) Integer.MAX_VALUE + 1 = 2147483648 when no plan is stored. The cast
     * happens first, so the sum does not overflow int.
     */
    public static long getDataPlanLimit() {
        return Preferences.getLong("data_plan", (long) Integer.MAX_VALUE + 1, SdkCore.instance.context);
    }

    /**
     * Follows the same cache rule as getLastSendLogCheck, and the index defaults to 0.
     */
    public static int getPassiveRetryIndex() {
        final Integer cache = Preferences.retryIndexCache;
        return cache == null ? Preferences.getInt("passive_send_log_retry_seconds_array_index", 0, SdkCore.instance.context) : cache;
    }

    /**
     * Sets the retry index of the passive log upload; a flushed session sets it back to 0, the
     * first retry interval.
     */
    public static void setFlushMarker(final int retryIndex) {
        // The disk is written before the cache, as in setLastSendLogCheck.
        Preferences.putInt("passive_send_log_retry_seconds_array_index", retryIndex, SdkCore.instance.context);
        Preferences.retryIndexCache = retryIndex;
    }

    /**
     * A stored 0 maps to None and 1 to DataPlanUsage. Any other stored number throws
     * IllegalStateException here, including the 99 that setPermanentNotificationType writes for
     * other types.
     */
    public static AlertType getPermanentNotificationType(final Context context) {
        int temp = Preferences.getInt("permanent_notification", 0, context);

        AlertType output;

        switch (temp) {
        case 0:
            output = AlertType.None;
            break;
        case 1:
            output = AlertType.DataPlanUsage;
            break;
        default:
            throw new IllegalStateException("Unknown PermanentNotificationType parcel value " + temp);
        }

        return output;
    }

    public static void setPermanentNotification(final AlertType type) {
        Preferences.setPermanentNotificationType(type, SdkCore.instance.context);
    }

    public static void setPermanentNotificationType(final AlertType type, final Context context) {
        int temp;
        switch (type) {
        case None:
            temp = 0;
            break;
        case DataPlanUsage:
            temp = 1;
            break;

        default:
            temp = 99;
            break;
        }
        Preferences.putInt("permanent_notification", temp, context);
    }

    /**
     * Clears eight old keys through the caller's editor and commits it, so any edits the caller
     * already queued on that editor are committed too.
     */
    public static void clearLegacyKeys(final SharedPreferences.Editor editor) {
        editor.remove("is_first_launch");
        editor.remove("save_radio_log");
        editor.remove("passive_ip_pcap");
        editor.remove("passive_l3_pcap");
        editor.remove("skip_version");
        editor.remove("random_send_seconds");
        editor.remove("last_server_response_code");
        editor.remove("last_server_timezone_offset");
        editor.commit();
    }

    /**
     * Copies the old threshold and start day to data_plan and data_plan_start_day, using the same
     * defaults as their getters. It then resets both reached flags and tells subscribers about the
     * new plan. The old keys are removed only after the new ones are written.
     */
    public static void migrateDataPlanSettings() {
        final Context context = SdkCore.instance.context;

        long dataLimit = Preferences.getLong("cellular_month_threshold", (long) Integer.MAX_VALUE + 1, context);
        int startDay =  Preferences.getInt("day_to_start_traffic_monitoring", 1, context);

        // Falls back to 20971520 when the old roaming key is absent.
        Preferences.putLong("roaming_month_cell_data_plan", Preferences.getLong("roaming_month_cell_threshold", 20971520, context), context);

        Preferences.putLong("data_plan", dataLimit, context);
        Preferences.putInt("data_plan_start_day", startDay, context);

        Preferences.putBoolean("data_plan_threshold_reached", false, context);
        Preferences.putBoolean("data_plan_limit_reached", false, context);

        final SdkCore app = SdkCore.instance;
        // Subscribers are notified only when the core instance is present.
        if (app != null) {
            app.subscribers.appSettings.dispatchMonthlyPlanMessage(null, dataLimit, startDay);
        }

        Preferences.removePref("cellular_month_threshold", context);
        Preferences.removePref("day_to_start_traffic_monitoring", context);
        Preferences.removePref("roaming_month_cell_threshold", context);
    }

}
