/*
 * Static checks of whether this app holds the SMS, phone state, fine location and usage access
 * permissions.
 */
package app.device;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

public class PermissionChecker {

    public static UsageStatsManager usageStatsManager;
    static public boolean hasSmsPermission(Context context) {
        // Both READ_SMS and SEND_SMS must be granted; if either is missing the result is false.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    static public boolean hasPhoneStatePermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    static public boolean hasLocationPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static public boolean hasUsageStatsPermission(Context context) {
        boolean granted = false;

        // Below API 30 the app op is queried through reflection; any failure there, such as a
        // missing method or field, gives false.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {

            try {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

                int mode = 0;

                // noteOp and OP_GET_USAGE_STATS are hidden, so they are reached through reflection
                Class clazz = appOps.getClass();
                Method method = clazz.getMethod("noteOp", int.class, int.class, String.class);
                Field field = appOps.getClass().getField("OP_GET_USAGE_STATS");
                mode = (Integer) method.invoke(appOps, field.getInt(appOps), android.os.Process.myUid(), context.getPackageName());
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            } catch (Exception e) {
                granted = false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            // Without the permission the query returns no stats at all
            if(usageStatsManager == null) usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            // The manager is cached in the static field on first use. Stats are requested in
            // monthly buckets covering the last year, and an empty list gives false.
            final Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -1);
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_MONTHLY, calendar.getTimeInMillis(), System.currentTimeMillis());
            granted = (stats.size() == 0) ? false : true;
        }

        return granted;
    };
}
