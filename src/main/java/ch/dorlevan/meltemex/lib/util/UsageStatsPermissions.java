/*
 * Checks three things about usage access: whether the system settings screen for granting it can
 * be opened, whether the app holds it, and whether it is needed at all. On API 30 and above, the
 * grant check reads a year of monthly usage stats through a static, lazily created
 * UsageStatsManager and treats any result as granted. Below API 30 it reads the app-op mode
 * through reflection instead. The "required" check uses the running-process list rather than
 * either of these.
 */
package ch.dorlevan.meltemex.lib.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

public class UsageStatsPermissions {

    /**
     * Shared across all calls and contexts, and filled on the first API 30+ call to
     * isUsageStatsSettingGranted.
     */
    public static UsageStatsManager usageStatsManager;

    @TargetApi(21)
    public static boolean isUsageStatsSettingAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // resolveActivity returns null when no activity handles the usage-access action, so the
        // panel is reported as unavailable.
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        boolean panelAvailable = (info != null);

        return panelAvailable;
    }

    @TargetApi(21)
    public static boolean isUsageStatsSettingGranted(Context context) {
        final int apiLevel = android.os.Build.VERSION.SDK_INT;
        if (apiLevel >= 30) {
            // On Android 11 and above, check whether any app usage is returned for the last year
            if (apiLevel < 30 /* Build.VERSION_CODES.R */) {
                return false;
            }

            if (usageStatsManager == null) {
                usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            }

            // The query window runs from one year before now until now; at time T it covers T
            // minus one year through T.
            Calendar currCal = Calendar.getInstance();
            currCal.add(Calendar.YEAR, -1);
            final List<UsageStats> statsList = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_MONTHLY,
                    currCal.getTimeInMillis(),
                    System.currentTimeMillis()
            );
            // An empty list counts as not granted, so a device that recorded no usage during the
            // year also gets false.
            return statsList.size() != 0;
        } else {
            try {
                final AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager == null) {
                    return false;
                }
                // The constant and noteOp(int, int, String) are found by reflection; any failure
                // to look them up, read them or invoke them ends in the catch and returns false.
                final Field opGetUsageStatsField = appOpsManager.getClass().getField("OP_GET_USAGE_STATS");
                final int opGetUsageStatsMode = (int) appOpsManager.getClass().getMethod("noteOp", int.class, int.class, String.class).invoke(appOpsManager, opGetUsageStatsField.getInt(appOpsManager), android.os.Process.myUid(), context.getPackageName());

                // Only MODE_ALLOWED counts as granted; every other mode returns false.
                return opGetUsageStatsMode == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static boolean isUsageStatsSettingRequired(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        // More than one entry means other processes are visible; a null list, or one holding a
        // single process, makes the method report the setting as required.
        final boolean hasUsageStat = list != null && list.size() > 1;

        return !hasUsageStat;
    }
}
