package ch.dorlevan.meltemex.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.device.WakeLocks;

import app.core.SdkCore;
import app.core.BaseService;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Receives boot, unlock, shutdown and low-battery broadcasts; an intent with no action just starts
 * the service.
 */
public class NxBroadcastReceiver extends BroadcastReceiver {
    public Executor executor;

    public NxBroadcastReceiver() {
        // One worker thread, so shutdown callbacks run in arrival order and off the thread that
        // delivers broadcasts.
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable);
            }
        });
    }

    /**
     * Any failure to start the service is swallowed here, so callers get no signal when the start
     * is refused.
     */
    public final void startNxService(Context context, boolean onPowerOn) {
        try {
            Intent intent = new Intent();
            intent.setClassName(context, MelteMexService.class.getName());
            // The extra is only added when true, so readers must treat a missing "poweron" as
            // false.
            if (onPowerOn) {
                intent.putExtra("poweron", onPowerOn);
            }
            // From API 26 a background start has to go through startForegroundService, and the
            // service must then enter the foreground promptly.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        StringBuilder sb = new StringBuilder();
        sb.append("Broadcast receiver + (");
        sb.append(action != null ? action : " nothing ");
        sb.append(")");
        // The wake lock is taken before any dispatch; its tag names the action, or " nothing "
        // when it is null.
        WakeLocks.acquireCpuWakeLock(context, sb.toString());
        if (action == null) {
            startNxService(context, false);
        } else if (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.intent.action.USER_PRESENT")) {
            if (action.equals("android.intent.action.USER_PRESENT")) {
                // Unlock sets forceOn before starting, while boot starts with poweron set.
                SdkCore.forceOn = true;
                startNxService(context, false);
            } else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                startNxService(context, true);
            }
        } else if (action.equals("android.intent.action.ACTION_SHUTDOWN") || action.equals("android.intent.action.QUICKBOOT_POWEROFF")) {
            // A missing extra counts as a full shutdown (false).
            final boolean isUserSpaceShutdown = intent.hasExtra("android.intent.extra.SHUTDOWN_USERSPACE_ONLY") && intent.getBooleanExtra("android.intent.extra.SHUTDOWN_USERSPACE_ONLY", false);
            Executor executor2 = this.executor;
            if (executor2 != null) {
                executor2.execute(new Runnable() {
                    public void run() {
                        // Skipped when the SDK has no service yet; exceptions from onShutdown are
                        // dropped.
                        SdkCore core = SdkCore.instance;
                        BaseService baseService = core != null ? core.defaultService : null;
                        if (baseService != null) {
                            try {
                                baseService.flushTarget.onSystemShutdown(isUserSpaceShutdown);
                            } catch (Exception exception) {
                            }
                        }
                    }
                });
            }
        } else if (action.equals("android.intent.action.BATTERY_LOW")) {
            try {
                SdkCore.instance.environment.batteryMonitor.checkBatteryLow(context);
            } catch (Exception e) {
            }
        }
    }
}
