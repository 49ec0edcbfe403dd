/*
 * Prompts for and reacts to the READ_PHONE_STATE and ACCESS_FINE_LOCATION permissions using two
 * alarm-driven broadcasts, received by an inner receiver registered in the constructor.
 * scheduleCheck starts an inexact repeating check alarm every minute and a one-shot notify alarm
 * at the same first time. A check runs requestPermissionAction for each granted permission, which
 * queues the matching SdkCore call. A notify with permissions still missing hands them to the
 * permission subscriber's listeners and re-arms itself four days later. Receiver work runs on a
 * single-thread executor, and once both permissions are granted both alarms are cancelled.
 */
package app.device;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.analytics.CommonUtils;
import app.core.LogManager;
import app.core.Preferences;
import app.core.SdkCore;
import app.events.dispatch.PermissionNotifier;
import ch.dorlevan.meltemex.core.subscribers.PermissionSubscriber;
import ch.dorlevan.meltemex.core.subscribers.Subscriber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PermissionAssistant {
    public enum PermissionType {
        ReadPhoneState, Location, WriteExternalStorage, Sms
    }

    public AlarmManager alarmManager;
    public SdkCore host;
    public PermissionReceiver receiver = new PermissionReceiver();
    /**
     * A single worker thread runs receiver tasks and permission actions one at a time, in
     * submission order.
     */
    public Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r);
        }
    });

    public PermissionAssistant(SdkCore host) {
        this.host = host;
        alarmManager = (AlarmManager) host.context.getSystemService(Context.ALARM_SERVICE);
        IntentFilter filter = new IntentFilter(PermissionReceiver.CHECK_ACTION);
        filter.addAction(PermissionReceiver.NOTIFY_ACTION);
        // The receiver listens for both alarm actions from construction on.
        host.context.registerReceiver(receiver, filter);
    }

    public static void log(PermissionAssistant manager, String message) {
        LogManager logging = manager.host.logManager;
        // Logging is skipped when the host has no log manager yet.
        if (logging == null) return;
        logging.defaultTarget.log("PermissionAssistant: " + message);
    }

    /**
     * Only phone state and fine location count here; the SMS and storage permissions do not affect
     * this result.
     */
    public final boolean hasAllPermissions() {
        return PermissionChecker.hasPhoneStatePermission(this.host.context) && PermissionChecker.hasLocationPermission(this.host.context);
    }

    public void cancelAlarms() {
        if (host == null || host.context == null || alarmManager == null) return;

        Intent checkIntent = new Intent(PermissionReceiver.CHECK_ACTION);
        checkIntent.setPackage(host.context.getPackageName());
        Intent notifyIntent = new Intent(PermissionReceiver.NOTIFY_ACTION);
        notifyIntent.setPackage(host.context.getPackageName());
        // These intents repeat the action, package and request code used when scheduling, so the
        // lookup matches those alarms. With FLAG_NO_CREATE, a null result means that alarm is not
        // pending and there is nothing to cancel.
        PendingIntent checkPendingIntent = PendingIntent.getBroadcast(
                host.context,
                PermissionReceiver.CHECK_ALARM_ID, checkIntent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(
                host.context,
                PermissionReceiver.NOTIFY_ALARM_ID, notifyIntent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (checkPendingIntent != null) {
            alarmManager.cancel(checkPendingIntent);
        }
        if (notifyPendingIntent != null) {
            alarmManager.cancel(notifyPendingIntent);
        }
    }

    public class PermissionReceiver extends BroadcastReceiver {
        /**
         * 500000 and 500001 are the request codes that tie each PendingIntent to its alarm;
         * scheduling and cancelling must use the same pair.
         */
        private final static int CHECK_ALARM_ID = 5000_00;
        private final static String CHECK_ACTION = "ch.dorlevan.meltemex.checkpermissionaction";
        private final static int NOTIFY_ALARM_ID = 5000_01;
        private final static String NOTIFY_ACTION = "ch.dorlevan.meltemex.notififypermissionaction";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Scheduled intents carry this app's package explicitly, so any broadcast without it
            // is ignored.
            if (intent == null || !context.getPackageName().equals(intent.getPackage())) {
                return;
            }
            final String action = intent.getAction();

            if (action == null || host == null || host.context == null || executor == null) return;

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (action.equals(CHECK_ACTION)) {


                        log(PermissionAssistant.this, "Check Alarm reached");
                        checkPermissions();
                    } else if (action.equals(NOTIFY_ACTION)) {
                        if (!hasAllPermissions()) {

                            List<String> permissions = PermissionAssistant.this.permissionsMissing();
                            if (permissions != null && permissions.size() > 0) {
                                String[] permissionArray = permissions.toArray(new String[permissions.size()]);
                                // Both locks are held while the listener list is read and the
                                // notifier is queued on the subscribers' own executor.
                                synchronized (PermissionAssistant.this) {
                                    PermissionSubscriber subscriber = host.subscribers.permissionSubscriber;
                                    synchronized (subscriber) {
                                        LinkedList<PermissionSubscriber.Listener> listeners = subscriber.listeners;
                                        Subscriber.executor.execute(new PermissionNotifier(subscriber, permissionArray, listeners));
                                    }
                                }
                            }

                            // Four days in milliseconds: 4 x 24 x 60 x 60 x 1000 = 345600000,
                            // which still fits in an int before widening to long.
                            long rescheduleDelay = 4 * 24 * 60 * 60 * 1000;
                            long scheduleTime = System.currentTimeMillis() + rescheduleDelay;
                            Long lastSendLogCheckTime = Preferences.lastSendLogCheckCache;

                            Preferences.putLong("permission_notification_timestamp", 0L, SdkCore.instance.context);

                            // Uses the same action and request code as the pending notify alarm,
                            // so this replaces that alarm rather than adding a second one.
                            scheduleBroadcast(
                                    NOTIFY_ACTION,
                                    NOTIFY_ALARM_ID,
                                    scheduleTime,
                                    host.context);
                            SimpleDateFormat dateFormat = CommonUtils.createGmtDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                            String alarmTime = dateFormat.format(new Date(scheduleTime));
                            PermissionAssistant.log(PermissionAssistant.this, "notify permissions alert. Next scheduled at: " + alarmTime);
                        }
                    }
                    // This runs after either action, so whichever alarm fires first after both
                    // permissions are granted stops both alarms.
                    if (hasAllPermissions()) {
                        cancelAlarms();
                        PermissionAssistant.log(PermissionAssistant.this, "all permissions granted. Cancel all scheduled alarms");
                    }
                }
            });
        }
    }

    /**
     * Returns null rather than an empty list when nothing is missing.
     */
    private List<String> permissionsMissing() {
        List<String> missing = new ArrayList<>();
        if (!PermissionChecker.hasPhoneStatePermission(this.host.context)) {
            missing.add(android.Manifest.permission.READ_PHONE_STATE);
        }
        if (!PermissionChecker.hasLocationPermission(this.host.context)) {
            missing.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return missing.isEmpty() ? null : missing;
    }

    /**
     * Each granted permission triggers its action on every check, so the actions repeat on each
     * alarm until both permissions are granted and the alarms are cancelled.
     */
    public void checkPermissions() {
        if (PermissionChecker.hasPhoneStatePermission(this.host.context)) {
            this.host.logManager.defaultTarget.log("ReadPhoneState granted");
            requestPermissionAction(PermissionType.ReadPhoneState);
        }
        if (PermissionChecker.hasLocationPermission(this.host.context)) {
            this.host.logManager.defaultTarget.log("Location granted");
            requestPermissionAction(PermissionType.Location);
        }
    }

    /**
     * The switch runs on the executor: ReadPhoneState maps to useFullLocation and Location to
     * refreshLocationSource. The cancel check runs on the calling thread right after queueing.
     */
    public synchronized void requestPermissionAction(final PermissionType type) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case ReadPhoneState:
                        SdkCore.instance.useFullLocation();
                        break;
                    case Location:
                        SdkCore.instance.refreshLocationSource();
                        break;
                    default:
                        break;
                }
            }
        });
        if (hasAllPermissions()) {
            cancelAlarms();
        }
    }

    public void scheduleCheck() {
        // 60000 ms, so the first check fires a minute from now and then repeats about every
        // minute.
        long checkIntervalMillis = 60 * 1000L;

        int alarmId = PermissionReceiver.CHECK_ALARM_ID;
        String alarmAction = PermissionReceiver.CHECK_ACTION;


        long scheduleTime = System.currentTimeMillis() + checkIntervalMillis;

        Context context = host.context;
        Intent checkIntent = new Intent(alarmAction);
        checkIntent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                alarmId, checkIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // RTC alarms do not wake the device, so a check due while it sleeps waits until it wakes.
        // FLAG_UPDATE_CURRENT with the fixed request code means a repeated call replaces the
        // existing alarm.
        alarmManager.setInexactRepeating(AlarmManager.RTC, scheduleTime, checkIntervalMillis, pendingIntent);
        scheduleBroadcast(PermissionReceiver.NOTIFY_ACTION, PermissionReceiver.NOTIFY_ALARM_ID, scheduleTime, context);
    }

    /**
     * AlarmManager.set replaces any alarm already set for an equal PendingIntent, so each action
     * has at most one pending one-shot alarm.
     */
    public final void scheduleBroadcast(String alarmAction, int alarmId, long time, Context context) {
        Intent notifyIntent = new Intent(alarmAction);
        notifyIntent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                alarmId, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        alarmManager.set(AlarmManager.RTC, time, pendingIntent);
    }

}
