package ch.dorlevan.meltemex.core.device.monitor;

import android.content.Context;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.core.SdkCore;
import app.device.CallStrings;
import app.device.WakeLocks;
import app.analytics.CommonUtils;
import app.eventbus.EventData;
import app.eventbus.EventQueue;
import app.eventbus.SubscriberRunnable;
import app.meltemex.util.NxUtils;

import ch.dorlevan.meltemex.core.subscribers.CallDetectorSubscriber;

/**
 * Holds a partial wake lock while a call is ringing or active, and posts call start and end
 * messages to the call detector queue.
 */
public class CallStateMonitor {
    public SdkCore core = SdkCore.instance;
    
	public CallDetectorSubscriber callDetector = core.subscribers.jobQueue;
	
	public class CallStateListener extends PhoneStateListener {
	   	 
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Idle ends the call: the end message is posted and the shared call wake lock is
            // released if it is held.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                inCall = false;
                EventQueue queue = callDetector;
                EventData message = new EventData(CallDetectorSubscriber.CallDetectorMessage.MSG_CALL_ENDED);
                queue.executor.execute(new SubscriberRunnable(queue, message));

                boolean released;
                try {
                    // WakeLocks.wakeLockMutex guards spareWakeLock. Record and log failures are swallowed so
                    // the field update and unlock still happen.
                    WakeLocks.wakeLockMutex.lock();
                    PowerManager.WakeLock callLock = WakeLocks.spareWakeLock;
                    released = callLock != null;
                    if (released) {
                        callLock.release();
                        WakeLocks.spareWakeLock = null;
                        try {
                            SdkCore.instance.profiler.queueEvent(NxUtils.createOpenCloseEvent(false, "Wakelock Call", 3, "wakeLock",
                                    new Object[]{"releaseReason", "End Call detected"}));
                            SdkCore.instance.logManager.defaultTarget.log("Release CALL WakeLock: End Call detected");
                        } catch (Exception e) {
                        }
                    }
                } finally {
                    WakeLocks.wakeLockMutex.unlock();
                }
                // The state change is announced outside the lock, and only when a lock was
                // actually released.
                if (released) {
                    SdkCore.updateDozeState();
                }
            } else {
                // Any non-idle state counts as in a call. The wake lock is acquired only if none
                // is held yet.
                Context context = core.context;
                boolean alreadyHeld;
                try {
                    WakeLocks.wakeLockMutex.lock();
                    alreadyHeld = WakeLocks.spareWakeLock != null;
                    if (!alreadyHeld) {
                        (WakeLocks.spareWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MelteMex")).acquire();
                        try {
                            SdkCore.instance.profiler.queueEvent(NxUtils.createOpenCloseEvent(true, "Wakelock Call", 3, "wakeLock",
                                    new Object[]{"acquireReason", "Start Call detected"}));
                            SdkCore.instance.logManager.defaultTarget.log("Acquire CALL WakeLock: Start Call detected");
                        } catch (Exception e) {
                        }
                    }
                } finally {
                    WakeLocks.wakeLockMutex.unlock();
                }
                if (!alreadyHeld) {
                    SdkCore.updateDozeState();
                }

                // inCall makes ringing followed by offhook post a single start message.
                if (!inCall) {
                    inCall = true;
                    EventQueue queue = callDetector;
                    EventData message = new EventData(CallDetectorSubscriber.CallDetectorMessage.MSG_CALL_STARTED);
                    queue.executor.execute(new SubscriberRunnable(queue, message));
                }
            }

            // Sent on every callback, in addition to the notifications above.
            SdkCore.updateDozeState();
            core.logManager.defaultTarget.log(CommonUtils.formatUs("CallDetector State: %s", CallStrings.getCallStateName(state)));
        }
    }
    
    /**
     * Written by the listener callbacks. volatile makes the latest value visible to other threads.
     */
    public volatile boolean inCall = false;
	public TelephonyManager telephony = (TelephonyManager) core.context.getSystemService(Context.TELEPHONY_SERVICE);
	public CallStateListener listener = new CallStateListener();
    
    public CallStateMonitor() {
        // Callbacks can start as soon as the constructor registers the listener.
        telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
