package ch.dorlevan.meltemex.core.device.monitor;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;

import app.core.BaseService;
import app.core.Preferences;
import app.core.SdkCore;
import app.device.agent.PassiveSessionManager;
import app.events.ServiceEvent;
import app.events.ServiceEventType;
import app.persistence.CoverageDatabase;
import app.persistence.cache.CachedRepository;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reacts to the critical trim signal by saving buffered data and clearing the coverage caches. A
 * nonzero warningThreshold marks an active warning, so the flush runs once until
 * onMemoryWarningOut resets it to 0.
 */
public class MemoryWarningMonitor implements UpdateSink, ComponentCallbacks2 {
    public Context context;
    public SdkCore app;
    public ActivityManager activityManager;
    public AtomicLong warningThreshold = new AtomicLong(0);

    public MemoryWarningMonitor(SdkCore app) {
        this.app = app;
        this.context = app.context;
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Returns system-wide available bytes as reported by ActivityManager, not this process's own
     * usage.
     */
    public long getAvailableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi.availMem;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }

    public void onMemoryWarningIn(long availableMem) {
        app.profiler.beginEvent("MemoryWarningIn");
        // The threshold is 125% of the memory available at the warning; for example, 400 MB
        // available gives 500 MB. It is also stored in Preferences, so it survives a process kill.
        warningThreshold.set(availableMem + (long) (availableMem * 0.25f));
        Preferences.putLong("memory_threshold", warningThreshold.get(), SdkCore.instance.context);
        // totalRam (KB) is converted to bytes before subtracting, because availableMem is already in
        // bytes.
        long usedMem = (app.ticker.deviceInfo.totalRam * 1024L) - availableMem;
        reportMemoryEvent(ServiceEventType.MemoryLow, usedMem);
        BaseService jobScheduler = app.defaultService;
        if (jobScheduler != null) {
            // Persist everything we got in memory
            PassiveSessionManager passiveSessionManager = jobScheduler.flushTarget;
            if (passiveSessionManager != null) {
                // Saving comes first; cancelling work and clearing the caches happen only after it
                // returns.
                passiveSessionManager.saveTraffic(null);
                // And cancel scheduled work
                jobScheduler.stopTasks();
                // And clear the DAO caches
                synchronized (jobScheduler) {
                    CoverageDatabase requestStore = jobScheduler.requestStore;
                    if (requestStore != null && requestStore.database != null) {
                        // Now we're sure requestStore is ready
                        try {
                            ((CachedRepository) requestStore.coverage2gCache).clearCache();
                            ((CachedRepository) jobScheduler.requestStore.coverage3gCache).clearCache();
                            ((CachedRepository) jobScheduler.requestStore.coverage4gCache).clearCache();
                            ((CachedRepository) jobScheduler.requestStore.levelIndexCache).clearCache();
                        } catch (Exception ex) {
                            SdkCore.instance.logManager.defaultTarget.log("Clear Daos failed...");
                        }
                        SdkCore.instance.logManager.defaultTarget.log("Local coverage Daos cleared.");
                    }
                }
                app.logManager.defaultTarget.log("Saved all cached data. High risk of process kill!");
            }
        }
        app.profiler.endEvent("MemoryWarningIn");
        app.profiler.flush();
    }

    /**
     * Clearing the threshold in memory and in Preferences lets onTrimMemory react to the next
     * critical signal.
     */
    public void onMemoryWarningOut(long availableMem) {
        app.profiler.beginEvent("MemoryWarningOut");
        warningThreshold.set(0);
        Preferences.putLong("memory_threshold", 0L, SdkCore.instance.context);
        long usedMem = (app.ticker.deviceInfo.totalRam * 1024L) - availableMem;
        reportMemoryEvent(ServiceEventType.MemoryLowOut, usedMem);
        app.profiler.endEvent("MemoryWarningOut");
        app.profiler.flush();
    }

    public void reportMemoryEvent(ServiceEventType type, long pss) {
        ServiceEvent ee = new ServiceEvent(SystemClock.elapsedRealtime(), type, true);
        ee.addExtra("UPTIME", SystemClock.elapsedRealtime());
        ee.addExtra("FREE_RAM", pss / 1024);
        LinkedList<ServiceEvent> ees = new LinkedList<>();
        ees.add(ee);
        app.ticker.addRecords(ees);
    }

    @Override
    public void onTrimMemory(int level) {
        // Acts only on RUNNING_CRITICAL and only while no warning is active, so repeated callbacks
        // do not repeat the flush. Exceptions are logged rather than thrown back into the system
        // callback.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL && warningThreshold.get() == 0) {
            try {
                long availableMem = getAvailableMemory();
                onMemoryWarningIn(availableMem);
            } catch (Exception ex) {
                app.logManager.defaultTarget.logError(ex);
            }
        }
    }
}
