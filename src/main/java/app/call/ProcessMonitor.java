package app.call;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import app.core.SdkCore;
import app.nx.sdk.core.service.collectors.cache.DiskCache;

import ch.dorlevan.meltemex.core.subscribers.ProcessSubscriber;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;

/**
 * Polls the running processes once a minute (started by the service) and tells the process
 * subscriber when the foreground process changes.
 */
public class ProcessMonitor {
    public final SdkCore sdk = SdkCore.instance;
    public final DiskCache diskCache = new DiskCache();
    public final ScheduledExecutorService singleExecutor = Executors.newSingleThreadScheduledExecutor();
    public final Semaphore lock = new Semaphore(1);
    public ProcessSubscriber.Listener listener;
    public ProcessWorker worker;
    public ScheduledFuture<?> scheduledTask;
    public long lastPollTime = 0;
    public String foregroundProcess;

    public class ProcessWorker implements Runnable {
        @Override
        public void run() {
            synchronized (ProcessMonitor.this) {
                lastPollTime = SystemClock.elapsedRealtime();
            }
            ActivityManager am = (ActivityManager) sdk.context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
            if (processes == null) {
                return;
            }
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    synchronized (sdk.ticker) {
                        sdk.ticker.bucket.foregroundProcess = process.processName;
                    }
                    if (!process.processName.equals(foregroundProcess)) {
                        foregroundProcess = process.processName;
                        sdk.subscribers.processSubscriber.notifyListeners(
                                ProcessSubscriber.Message.FOREGROUND_PROCESS_CHANGED, process.processName);
                    }
                    return;
                }
            }
        }
    }

    public synchronized void shutdown() {
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
        singleExecutor.shutdown();
        synchronized (diskCache) {
            if (diskCache.future != null) {
                diskCache.future.cancel(false);
                diskCache.future = null;
            }
            diskCache.executor.shutdown();
        }
    }
}
