/*
 * Holds the SDK's Android wake locks in static fields, one per purpose, all guarded by one
 * ReentrantLock. Each acquire method creates and acquires a new lock only when its field is null,
 * so repeat calls do nothing until the matching release, which releases the lock and clears the
 * field. Every real change queues an open or close event to the profiler and logs it. For the
 * screen, CPU and network locks, a real change also triggers SdkCore.updateDozeState after the
 * mutex is released. isAnyWakeLockHeld reports whether any field is set.
 */
package app.device;

import android.content.Context;
import android.os.PowerManager;

import app.core.SdkCore;
import app.meltemex.util.NxUtils;
import ch.dorlevan.meltemex.core.util.trace.AsyncEvent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WakeLocks {
    /**
     * Non-null exactly while this class holds that lock. The methods here read and write these
     * fields only while holding wakeLockMutex.
     */
    public static PowerManager.WakeLock screenWakeLock;
    public static PowerManager.WakeLock cpuWakeLock;
    /**
     * Counted by isAnyWakeLockHeld like the others.
     */
    public static PowerManager.WakeLock spareWakeLock;
    public static PowerManager.WakeLock networkWakeLock;
    public static PowerManager.WakeLock shutdownWakeLock;
    /**
     * One mutex for all five fields, so checks and updates of different locks are also serialized
     * against each other.
     */
    public static final Lock wakeLockMutex = new ReentrantLock();

    // Screen ON
    public static void acquireScreenWakeLock(Context context) {
        // Declared outside the try so the doze update can be decided after the mutex is unlocked.
        boolean wasAlreadyLocked = false;
        try {
            wakeLockMutex.lock();
            wasAlreadyLocked = screenWakeLock != null;
            if (!wasAlreadyLocked) {
                PowerManager pm = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
                // SCREEN_DIM_WAKE_LOCK keeps the screen on but dimmed, and ACQUIRE_CAUSES_WAKEUP
                // turns it on when acquired. The lock is acquired without a timeout, so it stays
                // held until releaseScreenWakeLock.
                screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MelteMex");
                screenWakeLock.acquire();
                // Reporting failures are swallowed, so they cannot undo or interrupt an
                // acquisition already made.
                try {
                    AsyncEvent reportData = NxUtils.createOpenCloseEvent(true, "Wakelock Screen", 2, "wakeLock", null);
                    SdkCore.instance.profiler.queueEvent(reportData);

                    SdkCore.instance.logManager.defaultTarget.log("Acquire Screen WakeLock");
                } catch (Exception ex) {
                }
            }
        } finally {
            wakeLockMutex.unlock();
        }
        // Only a newly taken lock changes state, so a repeated acquire does not recompute the doze
        // state.
        if (!wasAlreadyLocked)
            SdkCore.updateDozeState();
    }

    /**
     * Returns true only if a screen lock was held and has now been released. Called with nothing
     * held, it returns false and does nothing else.
     */
    public static boolean releaseScreenWakeLock() {
        boolean result = false;
        try {
            wakeLockMutex.lock();
            result = screenWakeLock != null;
            if (result) {
                screenWakeLock.release();
                // Clearing the field lets the next acquire create a fresh lock.
                screenWakeLock = null;
                try {
                    AsyncEvent reportData = NxUtils.createOpenCloseEvent(false, "Wakelock Screen", 2, "wakeLock", null);
                    SdkCore.instance.profiler.queueEvent(reportData);

                    SdkCore.instance.logManager.defaultTarget.log("Release Screen WakeLock");
                } catch (Exception ex) {
                }
            }
        } finally {
            wakeLockMutex.unlock();
        }
        if (result)
            SdkCore.updateDozeState();

        return result;
    }

    // CPU ON Screen OFF
    public static void acquireCpuWakeLock(Context context, String acquireReason) {
        boolean wasAlreadyLocked = false;
        try {
            wakeLockMutex.lock();
            wasAlreadyLocked = cpuWakeLock != null;
            if (!wasAlreadyLocked) {
                PowerManager pm = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
                // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
                cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MelteMex");
                cpuWakeLock.acquire();
                try {
                    // The reason is recorded only by the call that actually acquires. Reasons
                    // passed to later calls while the lock is held are dropped.
                    AsyncEvent reportData = NxUtils.createOpenCloseEvent(true,"Wakelock CPU", 1, "wakeLock",
                            new Object[]{"acquireReason", acquireReason});
                    SdkCore.instance.profiler.queueEvent(reportData);

                    SdkCore.instance.logManager.defaultTarget.log("Acquire CPU WakeLock: " + acquireReason);
                } catch (Exception ex) {
                }
            }
        } finally {
            wakeLockMutex.unlock();
        }
        if (!wasAlreadyLocked)
            SdkCore.updateDozeState();
    }

    /**
     * Same contract as releaseScreenWakeLock. releaseReason is only logged and reported.
     */
    public static boolean releaseCpuWakeLock(String releaseReason) {
        boolean result = false;
        try {
            wakeLockMutex.lock();
            result = cpuWakeLock != null;
            if (result) {
                cpuWakeLock.release();
                cpuWakeLock = null;
                try {
                    AsyncEvent reportData = NxUtils.createOpenCloseEvent(false, "Wakelock CPU", 1, "wakeLock",
                            new Object[]{"releaseReason", releaseReason});
                    SdkCore.instance.profiler.queueEvent(reportData);

                    SdkCore.instance.logManager.defaultTarget.log("Release CPU WakeLock: " + releaseReason);
                } catch (Exception ex) {
                }
            }
        } finally {
            wakeLockMutex.unlock();
        }
        if (result)
            SdkCore.updateDozeState();

        return result;
    }

    // Network
    public static void acquireNetworkWakeLock(Context context, String acquireReason) {
        boolean wasAlreadyLocked = false;
        try {
            wakeLockMutex.lock();
            wasAlreadyLocked = networkWakeLock != null;
            if (!wasAlreadyLocked) {
                PowerManager pm = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
                // The same kind of partial lock as the CPU one, but held in its own field, so the
                // two are acquired and released independently.
                networkWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MelteMex");
                networkWakeLock.acquire();
                try {
                    AsyncEvent reportData = NxUtils.createOpenCloseEvent(true, "Wakelock Network", 4, "wakeLock",
                            new Object[]{"acquireReason", acquireReason});
                    SdkCore.instance.profiler.queueEvent(reportData);

                    SdkCore.instance.logManager.defaultTarget.log("Acquire NETWORK WakeLock: " + acquireReason);
                } catch (Exception ex) {
                }
            }
        } finally {
            wakeLockMutex.unlock();
        }
        if (!wasAlreadyLocked)
            SdkCore.updateDozeState();
    }

    /**
     * Works like the other acquire methods, except that no doze update follows.
     */
    public static void acquireShutdownWakeLock(Context context) {
        try {
            wakeLockMutex.lock();
            // Kept local because no work follows the unlock.
            boolean wasAlreadyLocked = shutdownWakeLock != null;
            if (!wasAlreadyLocked) {
                PowerManager pm = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
                shutdownWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MelteMex");
                shutdownWakeLock.acquire();
                try {
                    AsyncEvent reportData = NxUtils.createOpenCloseEvent(true, "Wakelock Shutdown", 5, "wakeLock",
                            new Object[]{"acquireReason", "shutdown"});
                    SdkCore.instance.profiler.queueEvent(reportData);

                    SdkCore.instance.logManager.defaultTarget.log("Acquire SHUTDOWN WakeLock");
                } catch (Exception ex) {
                }
            }
        } finally {
            wakeLockMutex.unlock();
        }
    }

    public static boolean releaseShutdownWakeLock() {
        boolean result = false;
        try {
            wakeLockMutex.lock();
            result = shutdownWakeLock != null;
            if (result) {
                shutdownWakeLock.release();
                shutdownWakeLock = null;
                try {
                    AsyncEvent reportData = NxUtils.createOpenCloseEvent(false, "Wakelock Shutdown", 5, "wakeLock",
                            new Object[]{"releaseReason", "shutdown"});
                    SdkCore.instance.profiler.queueEvent(reportData);

                    SdkCore.instance.logManager.defaultTarget.log("Release SHUTDOWN WakeLock");
                } catch (Exception ex) {
                }
            }
        } finally {
            wakeLockMutex.unlock();
        }
        // True when a shutdown lock was released. Unlike the screen and CPU releases, the doze
        // state is not updated.
        return result;
    }

    /**
     * Reads all five fields under the mutex, so the answer does not mix states from the middle of
     * another thread's acquire or release.
     */
    public static boolean isAnyWakeLockHeld() {
        try {
            wakeLockMutex.lock();
            return cpuWakeLock != null || screenWakeLock != null || spareWakeLock != null || networkWakeLock != null || shutdownWakeLock != null;
        } finally {
            wakeLockMutex.unlock();
        }
    }
}
