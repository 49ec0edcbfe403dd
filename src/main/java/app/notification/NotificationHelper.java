/*
 * Builds and posts the app's status-bar notifications through one lazily created shared instance
 * that holds the Context, the NotificationManager and the two activity classes that tapped
 * notifications open. Each show method picks its title and text from string resources, builds a
 * PendingIntent, passes both to buildNotification, then cancels and re-posts under a fixed ID from
 * NotificationID, so a new post of the same kind replaces the old one. Card and event posts are
 * gated per CardType by NxUtils.areNotificationsEnabled, and location permission posts by a stored
 * preference. getInstance must run before any other method, since every method reads fields that
 * only it fills. The usage-access post builds its own notification on a separate channel with two
 * action buttons.
 */
package app.notification;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import app.meltemex.util.NxUtils;
import app.monitor.SettingsStore;
import app.loader.ByteFormatter;
import app.resources.DrawableTextResolver;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ch.dorlevan.meltemex.app.MainActivity;
import ch.dorlevan.meltemex.app.SplashActivity;
import ch.dorlevan.meltemex.lib.reports.EventReport;
import ch.dorlevan.meltemex.wall.logic.CardType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pe.com.claro.qoe.selfcare.R;

/**
 * Most show methods are synchronized on this instance, so concurrent posts build and assign the
 * shared Notification fields one at a time; buildNotification, showUsageAccessNotification and the
 * cancel methods are not synchronized.
 */
public class NotificationHelper {
    /**
     * Shared instance, created on the first getInstance call and not replaced afterwards.
     */
    public static NotificationHelper instance;
    /**
     * Context from that first getInstance call; later calls with another Context do not change it.
     */
    public Context context;

    /**
     * Activity opened when a card or event notification is tapped.
     */
    public Class<?> mainActivityClass;
    /**
     * Activity opened by the info and update notifications.
     */
    public Class<?> splashActivityClass;

    public NotificationManager notificationManager;
    /**
     * Last notification built by the info or update methods; each of those calls overwrites it.
     */
    public Notification updateNotification;
    /**
     * Last notification built by the provider, card, event or usage-access methods.
     */
    public Notification cardNotification;
    /**
     * Last permission notification built; overwritten on each post.
     */
    public Notification permissionNotification;

    /**
     * IDs passed to notify and cancel. Posting again under an ID replaces what was shown there,
     * and several show methods deliberately share one ID, as noted where they post.
     */
    public static class NotificationID {
        public static final int CARD_NO_CONNECTIVITY = 2004;
        public static final int CARD_WEEKLY_DATA_USAGE = 2007;
        public static final int CARD_MONTHLY_DATA_USAGE = 2008;
        public static final int PREDICT_DATA_PLAN_USAGE = 2010;
        public static final int CARD_TASK_KILLER_INSTALLED = 2011;
        public static final int CARD_SURVEY = 2012;
        public static final int CARD_AUTO_APP_UPDATES = 2013;
        public static final int CARD_BATTERY_DRAINAGE = 2014;
        public static final int DATA_CONSUMED_MONTHLY_THRESHOLD = 2015;
        /**
         * Also used as the request code of both PendingIntents in showUsageAccessNotification.
         */
        public static final int CARD_APP_USAGE_ACCESS = 2009;
        public static final int PROVIDER_NOTIFICATION = 2005;

        /**
         * Shared by the available, downloading, ready and failed update notifications, so only the
         * latest update state is shown.
         */
        public static final int NOTIFICATION_UPDATE_AVAILABLE = 2003;
        public static final int NOTIFICATION_PERMISSION = 2006;
        /**
         * Used only by showInfoNotification, so info posts never replace update posts.
         */
        public static final int NOTIFICATION_INFO = 3000;
    }

    /**
     * Returns the same instance on every call after the first, whatever Context is passed then.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper();
            instance.context = context;
            instance.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            instance.splashActivityClass = SplashActivity.class;
            instance.mainActivityClass = MainActivity.class;
        }

        return instance;
    }

    /**
     * Cancelling an ID with nothing shown under it has no effect on the platform side.
     */
    public void cancelPermissionNotification() {

        notificationManager.cancel(NotificationID.NOTIFICATION_PERMISSION);
    }

    public void cancelUpdateNotification() {
        notificationManager.cancel(NotificationID.NOTIFICATION_UPDATE_AVAILABLE);
    }

    public void cancelProviderNotification() {
        notificationManager.cancel(NotificationID.PROVIDER_NOTIFICATION);
    }

    /**
     * Builds, without posting, a low-importance notification on the general channel with the given
     * title, body, ticker, time, small icon and tap intent; callers post the result under their
     * own ID. installing adds an indeterminate progress bar and autoCancel removes the
     * notification when it is tapped.
     */
    public final Notification buildNotification(int statusBarIcon, int largeIcon, String title, String notificationText,
                                           String tickerText, PendingIntent contentIntent, long when, boolean installing, boolean autoCancel) {
        NotificationCompat.Builder builder;
        String channelId = null;

        String channelName = context.getString(R.string.channel_name_general);
        String channelDescription = context.getString(R.string.channel_description_general);
        // Channels exist from Android 8.0 on. The channel is registered on every call, which the
        // platform accepts for an ID that already exists, updating its name and description. Older
        // versions have no channels, so the builder gets a null channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "ch.dorlevan.meltemex.passive.channel_id_base";

            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(channel);

            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context, null);
        }

        builder.setTicker(tickerText);
        builder.setContentTitle(title);
        builder.setContentText(notificationText);
        NotificationCompat.BigTextStyle bigTitleStyle = new NotificationCompat.BigTextStyle();
        bigTitleStyle.setBigContentTitle(title);
        builder.setStyle(bigTitleStyle);
        // The builder keeps a single style, so this big-text style replaces the title style set
        // just above and the expanded view shows notificationText.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notificationText);
        builder.setStyle(bigTextStyle);
        builder.setWhen(when);
        builder.setSmallIcon(statusBarIcon);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(autoCancel);
        builder.setColor(ContextCompat.getColor(context, R.color.primary));

        // With the indeterminate flag set, the maximum of 100 and progress of 1 are not drawn; the
        // bar only animates.
        if (installing) {
            builder.setProgress(100, 1, true);
        }

        return builder.build();
    }

    /**
     * Posts the provider notification whose tap opens the argument as a URI with ACTION_VIEW. The
     * visible title and body come from fixed resources, not from the argument, and the ticker is
     * empty.
     */
    public synchronized void showProviderNotification(String notificationText) {
        String title          = context.getString(R.string.provider_notification_title);
        String notText        = context.getString(R.string.provider_notification_text);
        long   now            = System.currentTimeMillis();
        Intent notificationIntent;
        PendingIntent pendingIntent;

        notificationIntent = new Intent(Intent.ACTION_VIEW);
        notificationIntent.setData(Uri.parse(notificationText));
        // This Intent has data and no component, so it stays separate from the activity Intents
        // that also use request code 0; two different URIs also give two separate PendingIntents.
        pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        cardNotification = buildNotification(
                R.drawable.notif_linqus_logo,
                R.drawable.notif_linqus_logo,
                title,
                notText,
                "",
                pendingIntent,
                now,
                false,
                true
        );

        // Cancelling first makes the replacement a fresh entry rather than an in-place update of
        // the old one.
        notificationManager.cancel(NotificationID.PROVIDER_NOTIFICATION);
        notificationManager.notify(NotificationID.PROVIDER_NOTIFICATION, cardNotification);
    }

    /**
     * Turns a card Bundle into a notification. CARD_TYPE selects the case, each case returns early
     * when notifications for that type are disabled, and types without a case return without
     * posting. Each case fills title, body and ticker and its own ID, so different card types can
     * be shown side by side while a repeat of one type replaces its earlier post.
     */
    public synchronized void showCardNotification(Bundle cKV) {
        if( cKV == null )
            return;

        String low_title = null;
        String small_title = null;
        String large_title = null;
        int id = 0;

        // Bundle.getLong gives 0 for a missing key, so such a card shows the epoch as its time.
        long timestamp = cKV.getLong("TIMESTAMP");

        CardType ctype = CardType.fromInt(cKV.getInt("CARD_TYPE"));

        switch (ctype)
        {
            case MonthlyDataUsage:
                if (!NxUtils.areNotificationsEnabled(CardType.MonthlyDataUsage, context))
                    return;

                // DATA_CONSUMED is read as a long and formatted by ByteFormatter into the
                // subtitle.
                String monthlyDataConsumedIntervalFmt = ByteFormatter.format(cKV.getLong("DATA_CONSUMED"));

                low_title = context.getString(R.string.data_consumed_monthly_notification_title);
                small_title = context.getString(R.string.data_consumed_monthly_notification_subtitle, monthlyDataConsumedIntervalFmt);
                large_title = context.getString(R.string.data_consumed_monthly_notification_title);
                id = NotificationID.CARD_MONTHLY_DATA_USAGE;
                break;

            case WeeklyDataUsage:
                if (!NxUtils.areNotificationsEnabled(CardType.WeeklyDataUsage, context))
                    return;

                String weeklyDataConsumedIntervalFmt = ByteFormatter.format(cKV.getLong("DATA_CONSUMED"));

                low_title = context.getString(R.string.data_consumed_weekly_notification_title);
                small_title = context.getString(R.string.data_consumed_weekly_notification_subtitle, weeklyDataConsumedIntervalFmt);
                large_title = context.getString(R.string.data_consumed_weekly_notification_title);
                id = NotificationID.CARD_WEEKLY_DATA_USAGE;
                break;

            case NoConnectivity:
                if (!NxUtils.areNotificationsEnabled(CardType.NoConnectivity, context))
                    return;

                // Dividing by 1000 and truncating gives whole seconds, the unit sec_s labels; for
                // example 5,430,000 gives span 5430.
                int span = (int)(cKV.getLong("TIME_IN_NO_CONNECTIVITY") / 1000.0f);

                // Compute "span" in hours and minutes
                int mins_f = (int)(span % 3600 / 60.0f);
                // Trace for span 5430: 5430 % 3600 is 1830, divided by 60 gives 30 minutes, and
                // 5430 / 3600 truncates to 1 hour. Minutes count only the remainder after whole
                // hours, so the two parts together give the duration down to the minute.
                int hours_f = (int)(span / 3600.0f);
                String hours_s = null, mins_s = null, sec_s;

                // A part that is zero gets no string, and which parts are null chooses the branch
                // below.
                if( hours_f > 0 )
                    hours_s = String.format("%d %s", hours_f, context.getString(R.string.hours_short));

                if( mins_f > 0 )
                    mins_s = String.format("%d %s", mins_f, context.getString(R.string.minutes));

                // sec_s holds the whole span, but it is only used when hours and minutes are both
                // zero, that is when span is under 60, so it never needs splitting.
                sec_s = String.format("%d %s", span, context.getString(R.string.seconds_short));

                // Branch examples: 5430 s has both parts and takes the inexact form with 1 hour
                // and 30 minutes; 45 s has neither and takes the exact form with 45 seconds; 600 s
                // has minutes only and 7200 s hours only, each taking the exact form with that one
                // part. Leftover seconds are dropped whenever a larger unit is shown.
                String subtext_duration;

                // With both hours and minutes available, use the inexact duration
                if( hours_s != null && mins_s != null )
                    subtext_duration = context.getString(R.string.no_connectivity_duration_inexact, hours_s, mins_s);
                else if( hours_s == null && mins_s == null )
                    subtext_duration = context.getString(R.string.no_connectivity_duration_exact, sec_s);
                else
                    subtext_duration = context.getString(R.string.no_connectivity_duration_exact, hours_s == null ? mins_s : hours_s);

                // The same duration text fills title and ticker; the subtitle is fixed.
                low_title = context.getString(R.string.no_connectivity_notification_title, subtext_duration);
                small_title = context.getString(R.string.no_connectivity_notification_subtitle);
                large_title = context.getString(R.string.no_connectivity_notification_title, subtext_duration);
                id = NotificationID.CARD_NO_CONNECTIVITY;
                break;

            case PredictDataPlanUsage:
                if( !NxUtils.areNotificationsEnabled(CardType.PredictDataPlanUsage, context) )
                    return;

                // A missing IS_GOOD reads as false and takes the bad branch, where a missing
                // DATA_PERCENT_EXCEEDED in turn reads as 0.
                boolean wasGood = cKV.getBoolean("IS_GOOD");
                if (wasGood)
                {
                    low_title = context.getString(R.string.predict_data_plan_notification_good_title);
                    small_title = context.getString(R.string.predict_data_plan_notification_good_subtitle);
                    large_title = context.getString(R.string.predict_data_plan_notification_good_title);
                }
                else
                {
                    low_title = context.getString(R.string.predict_data_plan_notification_bad_title);
                    long pct = cKV.getLong("DATA_PERCENT_EXCEEDED");
                    small_title = context.getString(R.string.predict_data_plan_notification_bad_subtitle, pct);
                    large_title = context.getString(R.string.predict_data_plan_notification_bad_title);
                }
                id = NotificationID.PREDICT_DATA_PLAN_USAGE;
                break;

            case DorteTorInstalled:
                if( !NxUtils.areNotificationsEnabled(CardType.DorteTorInstalled, context) )
                    return;

                low_title = context.getString(R.string.task_killers_notification_title);
                small_title = context.getString(R.string.task_killers_notification_subtitle);
                large_title = context.getString(R.string.task_killers_notification_title);
                id = NotificationID.CARD_TASK_KILLER_INSTALLED;
                break;

            case DataPlanThreshold:
                if( !NxUtils.areNotificationsEnabled(CardType.DataPlanThreshold, context) )
                    return;

                // DATA_CONSUMED is read as an int in this case and passed straight into the
                // subtitle format.
                int mbs = cKV.getInt("DATA_CONSUMED");
                low_title = context.getString(R.string.data_plan_threshold_notification_title);
                small_title = context.getString(R.string.data_plan_threshold_notification_subtitle, mbs);
                large_title = context.getString(R.string.data_plan_threshold_notification_title);
                id = NotificationID.DATA_CONSUMED_MONTHLY_THRESHOLD;
                break;

            case Survey:
                if( !NxUtils.areNotificationsEnabled(CardType.Survey, context) )
                    return;

                low_title = context.getString(R.string.survey_card_notification_title);
                small_title = context.getString(R.string.survey_card_notification_subtitle);
                large_title = context.getString(R.string.survey_card_notification_title);
                id = NotificationID.CARD_SURVEY;
                break;

            case AutoAppUpdates:
                if( !NxUtils.areNotificationsEnabled(CardType.AutoAppUpdates, context) )
                    return;

                low_title = context.getString(R.string.auto_update_apps_notification_title);
                small_title = context.getString(R.string.auto_update_apps_notification_subtitle);
                large_title = context.getString(R.string.auto_update_apps_notification_title);
                id = NotificationID.CARD_AUTO_APP_UPDATES;
                break;

            case BatteryDrainage:
                if( !NxUtils.areNotificationsEnabled(CardType.BatteryDrainage, context) )
                    return;

                // DRAINAGE_PERIOD is divided by 60 and rounded half up: 150 gives 2.5 and rounds
                // to 3, while 89 gives about 1.48 and rounds to 1. The rounded count both picks
                // the plural form and fills its placeholder.
                long drainage = cKV.getInt("DRAINAGE_PERIOD");
                drainage = Math.round(drainage / 60.0f);
                low_title = context.getString(R.string.battery_drainage_title);
                small_title = context.getResources().getQuantityString(R.plurals.battery_drainage_subtitle, (int)drainage, (int)drainage);
                large_title = context.getString(R.string.battery_drainage_title);
                id = NotificationID.CARD_BATTERY_DRAINAGE;
                break;

            default:
                return;
        }

        // setPackage limits resolution of this Intent to this app's own package.
        Intent notificationIntent = new Intent(context, mainActivityClass);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.setPackage(context.getPackageName());

        // Intent matching for PendingIntents ignores flags and extras, so this Intent equals the
        // one built in showEventNotification and both posts share one PendingIntent under request
        // code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT |
                                                                        PendingIntent.FLAG_IMMUTABLE);

        // low_title becomes the title, small_title the body and large_title the ticker, with the
        // bundle's TIMESTAMP as the shown time.
        cardNotification = buildNotification(R.drawable.notif_linqus_logo, R.drawable.notif_linqus_logo, low_title, small_title,
                                             large_title, contentIntent, timestamp, false, true);
        // Every case that reaches here has set id, so it is never the initial 0 at this point.
        notificationManager.cancel(id);
        notificationManager.notify(id, cardNotification);
    }

    /**
     * Posts a notification for two EventReport types only: the first switch gates each one by its
     * CardType setting and returns for any other type, and the next two switches pick title and
     * subtitle. The subtitle serves as both body and ticker, and the shown time is the moment of
     * posting.
     */
    public synchronized void showEventNotification(EventReport report) {
        if( report == null )
            return;

        String title = null;
        String subtitle = null;

        switch (report.getType())
        {
            case LowStorageAvailable:
                if (!NxUtils.areNotificationsEnabled(CardType.LowStorage, context))
                    return;
                break;

            case DataPlanLimit:
                if (!NxUtils.areNotificationsEnabled(CardType.DataPlanAlert, context))
                    return;
                break;

            default:
                return;
        }

        switch (report.getType())
        {
            case LowStorageAvailable:
                title = context.getString(R.string.low_storage_available_title);
                break;
            case DataPlanLimit:
                title = context.getString(R.string.data_plan_limit_title);
                break;
            default:
                break;
        }

        switch (report.getType())
        {
            case LowStorageAvailable:
                subtitle = context.getString(R.string.low_storage_available_subtitle);
                break;
            case DataPlanLimit:
                subtitle = context.getString(R.string.data_plan_limit_subtitle);
                break;
            default:
                subtitle = "";
                break;
        }

        long now = System.currentTimeMillis();

        Intent  notificationIntent = new Intent(context, mainActivityClass);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT |
                                                                PendingIntent.FLAG_IMMUTABLE);

        cardNotification = buildNotification(
                R.drawable.notif_linqus_logo,
                R.drawable.notif_linqus_logo,
                title,
                subtitle,
                subtitle,
                pendingIntent,
                now,
                false,
                true
        );

        // Posts under the no-connectivity card's ID, so an event notification and a
        // no-connectivity card replace each other, and a low-storage event replaces a
        // data-plan-limit one.
        notificationManager.cancel(NotificationID.CARD_NO_CONNECTIVITY);
        notificationManager.notify(NotificationID.CARD_NO_CONNECTIVITY, cardNotification);
    }

    /**
     * Posts one notification about permissions, worded by which of READ_PHONE_STATE and
     * ACCESS_FINE_LOCATION appear in the array; other permissions are ignored and an array with
     * neither posts nothing. permissions must not be null, since its length is read first. Tapping
     * opens this app's details page in system settings.
     */
    public synchronized void showPermissionNotification(String[] permissions) {

        if (permissions.length == 0) {
            return;
        }

        // Only contains checks run on this list, so duplicate entries have no effect.
        List<String> uniquePermissions = new ArrayList<>(Arrays.asList(permissions));

        String title = "";
        String notificationText = "";

        boolean withReadPhoneState = uniquePermissions.contains(Manifest.permission.READ_PHONE_STATE);
        boolean withLocality = uniquePermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION);

        // Decide what to notify
        if(withReadPhoneState && withLocality){
            // Both permissions present: the combined texts are used and no preference is checked.
            title = context.getString(R.string.default_notification_permission_title);
            notificationText = DrawableTextResolver.getText(context, R.string.default_notification_permission_text).toString();
        }else if(withLocality){
            // Handle the disabled notifications for location access
            SettingsStore.get(context);
            // The value returned by SettingsStore.get is not used; the preferences are read
            // through SettingsStore.Holder.INSTANCE instead. Only a stored false suppresses the
            // notification. Null preferences or a missing key still let it show.
            SharedPreferences preferences = SettingsStore.Holder.INSTANCE.prefs;
            if(preferences != null && !preferences.getBoolean("permissions_location_notification", true)){
                return;
            }
            title = context.getString(R.string.location_notification_permission_title);
            notificationText = context.getString(R.string.location_notification_permission_text);
        }else if(withReadPhoneState){
            // Phone-state only: unlike the location branch, no preference can suppress it.
            title = context.getString(R.string.read_phone_state_permission_title);
            notificationText = DrawableTextResolver.getText(context, R.string.read_phone_state_permission_text).toString();
        }else return;

        long now = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI points the settings screen at this app.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // An activity started from a PendingIntent runs outside any existing task, hence NEW_TASK;
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page out of the back stack and the
        // recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        permissionNotification = buildNotification(
                R.drawable.notif_linqus_logo,
                R.drawable.ic_launcher,
                title,
                notificationText,
                notificationText,
                pendingIntent,
                now,
                false,
                true
        );

        notificationManager.cancel(NotificationID.NOTIFICATION_PERMISSION);
        notificationManager.notify(NotificationID.NOTIFICATION_PERMISSION, permissionNotification);
    }

    /**
     * Posts free text under its own ID, so it neither replaces nor is replaced by the update
     * notifications, although it is stored in the same updateNotification field. The message
     * serves as body and ticker.
     */
    public synchronized void showInfoNotification(String title, String message) {

        long now = System.currentTimeMillis();

        // This Intent has no action, so it stays distinct from the update Intents that target the
        // same activity with request code 0.
        Intent intent = new Intent(context, splashActivityClass);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        updateNotification = buildNotification(
                R.drawable.notif_linqus_logo,
                R.drawable.ic_launcher,
                title,
                message,
                message,
                pendingIntent,
                now,
                false,
                true
        );

        notificationManager.cancel(NotificationID.NOTIFICATION_INFO);
        notificationManager.notify(NotificationID.NOTIFICATION_INFO, updateNotification);
    }

    /**
     * Posts the update-available notification; a tap opens splashActivityClass with
     * ACTION_UPDATE_AVAILABLE and the version, file name and size as extras. String.format treats
     * the resolved version_available text as a pattern and fills its placeholder with version.
     */
    public synchronized void showUpdateAvailableNotification(String version, String fileName, int filesize) {

        String title            = context.getString(R.string.update_available);
        String message          = DrawableTextResolver.getText(context, R.string.version_available).toString();

        long now = System.currentTimeMillis();

        Intent intent = new Intent(context, splashActivityClass);
        intent.setAction("ACTION_UPDATE_AVAILABLE");
        intent.putExtra("VERSION_NAME", version);
        // The file name travels under the UPDATE_URL key.
        intent.putExtra("UPDATE_URL", fileName);
        intent.putExtra("UPDATE_SIZE", filesize);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // later call delivers its own version, file name and size.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        updateNotification = buildNotification(
                R.drawable.notif_linqus_logo,
                R.drawable.ic_launcher,
                title,
                String.format(message, version),
                title,
                pendingIntent,
                now,
                false,
                true
        );

        // All four update methods cancel and post under this ID, so each replaces whichever update
        // state was showing.
        notificationManager.cancel(NotificationID.NOTIFICATION_UPDATE_AVAILABLE);
        notificationManager.notify(NotificationID.NOTIFICATION_UPDATE_AVAILABLE, updateNotification);
    }

    /**
     * Posts the failed-download notification with the title as body and ticker too;
     * ACTION_UPDATE_FAIL and VERSION_NAME carry the state to splashActivityClass, and NEW_TASK is
     * set on this Intent alone among the update Intents.
     */
    public synchronized void showUpdateFailNotification(String version) {

        String title            = context.getString(R.string.download_update_fail);

        long now = System.currentTimeMillis();

        Intent intent = new Intent(context, splashActivityClass);
        intent.setAction("ACTION_UPDATE_FAIL");
        intent.putExtra("VERSION_NAME", version);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        updateNotification = buildNotification(
                R.drawable.notif_linqus_logo,
                R.drawable.ic_launcher,
                title,
                title,
                title,
                pendingIntent,
                now,
                false,
                true
        );

        notificationManager.cancel(NotificationID.NOTIFICATION_UPDATE_AVAILABLE);
        notificationManager.notify(NotificationID.NOTIFICATION_UPDATE_AVAILABLE, updateNotification);
    }

    /**
     * Posts the update-ready notification; new_version_format is filled with version by
     * String.format, and a tap delivers ACTION_UPDATE_READY with the version and file name.
     */
    public synchronized void showUpdateReadyNotification(String version, String fileName) {

        String title            = context.getString(R.string.new_version_ready);
        String subTitle         = context.getString(R.string.new_version_format);

        long now = System.currentTimeMillis();

        Intent intent = new Intent(context, splashActivityClass);
        intent.setAction("ACTION_UPDATE_READY");
        intent.putExtra("VERSION_NAME", version);
        intent.putExtra("UPDATE_FILENAME", fileName);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        updateNotification = buildNotification(
                R.drawable.notif_linqus_logo,
                R.drawable.ic_launcher,
                title,
                String.format(subTitle, version),
                title,
                pendingIntent,
                now,
                false,
                true
        );

        notificationManager.cancel(NotificationID.NOTIFICATION_UPDATE_AVAILABLE);
        notificationManager.notify(NotificationID.NOTIFICATION_UPDATE_AVAILABLE, updateNotification);
    }

    /**
     * Posts the downloading notification, the only call here that passes installing as true, so it
     * shows an indeterminate progress bar. Its Intent carries ACTION_UPDATE_DOWNLOADING, the
     * version, UPDATE_URL as the int -1 and UPDATE_PROGRESS as 0.
     */
    public synchronized void showUpdateDownloadingNotification(String version) {

        String title = context.getString(R.string.downloading_update);

        long now = System.currentTimeMillis();

        Intent intent = new Intent(context, splashActivityClass);
        intent.setAction("ACTION_UPDATE_DOWNLOADING");
        intent.putExtra("VERSION_NAME", version);
        intent.putExtra("UPDATE_URL", -1);
        intent.putExtra("UPDATE_PROGRESS", 0);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // autoCancel is true, so tapping also removes this progress notification.
        updateNotification = buildNotification(
                R.drawable.notif_linqus_logo,
                R.drawable.ic_launcher,
                title,
                title,
                title,
                pendingIntent,
                now,
                true,
                true
        );

        notificationManager.cancel(NotificationID.NOTIFICATION_UPDATE_AVAILABLE);
        notificationManager.notify(NotificationID.NOTIFICATION_UPDATE_AVAILABLE, updateNotification);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void showUsageAccessNotification() {
        String title = context.getString(R.string.app_usage_access_notification_title);
        String subtext = (String)DrawableTextResolver.getText(context, R.string.app_usage_access_notification_subtitle);

        long now = System.currentTimeMillis();
        PendingIntent pending_settings, pending_app;

        Intent  intent_settings = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent_settings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Intent intent_app = new Intent(context, MainActivity.class);
        intent_app.putExtra("ACTION", 2);
        intent_app.setPackage(context.getPackageName());

        // Both PendingIntents use the same request code, but their Intents differ in action and
        // component, so the platform keeps them as two separate PendingIntents.
        pending_settings = PendingIntent.getActivity(context, NotificationID.CARD_APP_USAGE_ACCESS, intent_settings, PendingIntent.FLAG_UPDATE_CURRENT |
                                                                                                                    PendingIntent.FLAG_IMMUTABLE);
        pending_app = PendingIntent.getActivity(context, NotificationID.CARD_APP_USAGE_ACCESS, intent_app, PendingIntent.FLAG_UPDATE_CURRENT |
                                                                                                           PendingIntent.FLAG_IMMUTABLE);

        String channelId = null;
        NotificationCompat.Builder builder;

        String channelName = context.getString(R.string.channel_name_usage_stats);
        String channelDescription = context.getString(R.string.channel_description_usage_stats);
        // Same channel handling as buildNotification, but with a separate usage channel ID and
        // name, so this channel's settings are kept apart from the general one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "ch.dorlevan.meltemex.passive.channel_id_usage";

            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(channel);

            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context, null);
        }

        builder.setTicker("");
        builder.setContentTitle(title);
        builder.setContentText(subtext);
        NotificationCompat.BigTextStyle bigTitleStyle = new NotificationCompat.BigTextStyle();
        bigTitleStyle.setBigContentTitle(title);
        builder.setStyle(bigTitleStyle);
        // As in buildNotification, only this second style is kept, so the expanded view shows
        // subtext.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(subtext);
        builder.setStyle(bigTextStyle);
        builder.setWhen(now);
        builder.setSmallIcon(R.drawable.ic_app_usage_toolbar_24dp);
        // The large icon bitmap is decoded from resources on every call.
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_linqus_logo_circle_40dp));
        builder.setColor(ContextCompat.getColor(context, R.color.accent_red));
        builder.setAutoCancel(false);
        // VISIBILITY_PUBLIC lets the full content show on a secure lock screen.
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setOngoing(true);
        // Actions appear in the order added: the in-app explanation first, then the settings
        // shortcut.
        builder.addAction(0, context.getString(R.string.app_usage_access_how), pending_app);
        builder.addAction(0, context.getString(R.string.app_usage_access_settings), pending_settings);
        builder.setContentIntent(pending_app);
        cardNotification = builder.build();

        // Cancelling and re-posting means a later call brings the notification back even after it
        // was removed.
        this.notificationManager.cancel(NotificationID.CARD_APP_USAGE_ACCESS);
        this.notificationManager.notify(NotificationID.CARD_APP_USAGE_ACCESS, cardNotification);
    }
}
