/*
 * Keeps diagnostic logging on for a limited window and switches it off when an exact wake-up alarm
 * fires. scheduleExpiry stores the end time in preferences, registers the inner receiver and sets
 * the alarm. When the broadcast arrives, the receiver runs the shutdown on a single background
 * thread: it turns debug logs off and calls updateState(false, false), which cancels the pending
 * alarm and unregisters the receiver. updateState also switches the log store and profiler, and
 * restarts the window whenever either stays on. The constructor resumes a window persisted
 * earlier, and the methods that touch the receiver and the alarm lock on the instance.
 */
package ch.dorlevan.meltemex.core.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.analytics.CommonUtils;
import app.core.Preferences;
import app.core.SdkCore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Enables diagnostic logging for a limited time and disables it again when the scheduled alarm fires.
 */
public class DiagnosticLog {

    public DiagnosticLogBroadcastReceiver receiver;
    /**
     * Single worker thread that runs the expiry shutdown, so the broadcast callback itself only
     * logs and hands the work off.
     */
    public Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable);
        }
    });

    public SimpleDateFormat dateFormat;
    
    public SdkCore settings;
    public android.app.AlarmManager alarmManager;
    public Calendar calendar;
    public Context context;

    public DiagnosticLog(Context applicationContext) {
        this.context = applicationContext;
        settings = SdkCore.instance;
        calendar = Calendar.getInstance();
        // Used only to print the expiry time in the "Debug logs enabled" log line.
        dateFormat = CommonUtils.createGmtDateFormat("HH:mm:ss dd-MM-yyyy", Locale.US);
        alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // A stored window is resumed only when the debug log level is 2 and debug logs are on;
        // otherwise the constructor schedules nothing.
        if (Preferences.getDebugLogLevel() == 2
                && Preferences.isDebugLogs()) {

            // With no stored end time, the Long.MAX_VALUE default is never in the past, so the
            // else branch reschedules.
            long expiersAt = Preferences.getLong("diagnostic_log_ends_at_time", Long.MAX_VALUE, SdkCore.instance.context);
            if (expiersAt < System.currentTimeMillis())
                Preferences.setDebugLogs(false);
            else {
                // scheduleExpiry takes seconds, so the remaining milliseconds are divided by 1000:
                // an end time 90,500 ms ahead gives 90, and the dropped 500 ms makes the alarm
                // slightly early.
                long triggerInSeconds = (Preferences.getLong("diagnostic_log_ends_at_time", Long.MAX_VALUE, SdkCore.instance.context)- System.currentTimeMillis())/1000;
                this.scheduleExpiry(triggerInSeconds, context);
            }
        }

    }

    /**
     * Applies both switches, cancels any alarm already pending, then either tears the receiver
     * down (both off) or opens a fresh expiry window.
     */
    public synchronized void updateState(boolean isLoggingEnabled, boolean isSensorsEnabled) {
        if (isLoggingEnabled) {
            settings.logManager.selectStore(true);
        } else {
            settings.logManager.selectStore(false);
        }

        if (isSensorsEnabled) {
            settings.profiler.setEnabled(true);
        } else {
            settings.profiler.setEnabled(false);
        }

        if (alarmManager != null) {
            Intent diagnosticLogIntent = new Intent("com.swissmobilitysolutions.scheduledtimecompleted");
            diagnosticLogIntent.setPackage(context.getPackageName());
            // Uses the same action, package and request code 1 as scheduleExpiry, so the lookup
            // matches the alarm set there.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    1, diagnosticLogIntent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }
        }

        if (!isLoggingEnabled && !isSensorsEnabled) {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        } else {
            // A fresh window lasts "diagnostic_log_seconds", default 172800 seconds (48 hours),
            // counted from now.
            scheduleExpiry(Preferences.getLong("diagnostic_log_seconds", 172800L, SdkCore.instance.context), context);
        }

    }

    /**
     * expirationTime is in seconds: 172800 gives an alarm at now + 172,800,000 ms. The end time is
     * persisted so the constructor can resume the window after a restart.
     */
    public final synchronized void scheduleExpiry(long expirationTime, Context context) {
        long time = System.currentTimeMillis() + expirationTime * 1000;
        Preferences.putLong("diagnostic_log_ends_at_time", Long.valueOf(time), SdkCore.instance.context);

        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("com.swissmobilitysolutions.scheduledtimecompleted");
        // The old receiver is unregistered before it is replaced, so only one receiver stays
        // registered.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = new DiagnosticLogBroadcastReceiver();
        context.registerReceiver(receiver, broadcastFilter);

        Intent diagnosticLogIntent = new Intent("com.swissmobilitysolutions.scheduledtimecompleted");
        diagnosticLogIntent.setPackage(context.getPackageName());
        
        // FLAG_UPDATE_CURRENT with the fixed request code 1 reuses one PendingIntent, so each call
        // moves the single alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                1, diagnosticLogIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // RTC_WAKEUP counts wall-clock time and wakes the device, so the window ends even while
        // the device sleeps.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);

        calendar.setTimeInMillis(time);
        settings.logManager.defaultTarget.log("Debug logs enabled " + " --- " + "Expiration time: " + dateFormat.format(calendar.getTime()));
    }

    public class DiagnosticLogBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Reacts only to the expiry action when it is addressed to this app's own package.
            if ((intent != null) && context.getPackageName().equals(intent.getPackage())
                    && intent.getAction().equals("com.swissmobilitysolutions.scheduledtimecompleted")) {

                settings.logManager.defaultTarget.log("DiagnosticLog" + " disabled" + " --- " + "Time expired");

                if (executor != null) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Locks the outer instance so the shutdown cannot interleave with
                            // updateState or scheduleExpiry called from other threads.
                            synchronized (DiagnosticLog.this) {
                                Preferences.setDebugLogs(false);
                                updateState(false, false);
                                receiver = null;
                            }
                        }

                    });
                }
            }
        }
    }
}
