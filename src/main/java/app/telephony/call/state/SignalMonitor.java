package app.telephony.call.state;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.PreciseCallState;
import android.telephony.TelephonyManager;

import app.core.SdkCore;
import app.events.CallEvent;
import app.events.CallEventType;
import app.telephony.monitor.call.CallMonitor;

/**
 * Self mode: call events from the public and the precise call state, read with the app's own phone
 * permission. Idle to off-hook is a dialed call, idle to ringing an incoming one, the foreground
 * call's ALERTING a ringing far end, and ringing to off-hook or the foreground call's ACTIVE,
 * whichever comes first, an answered one. Any state back to idle ends the call: a normal
 * disconnect once it was answered, else DisconnectIdle.
 */
public class SignalMonitor extends CallMonitor {
    public SdkCore app = SdkCore.instance;

    public TelephonyManager telephony;
    public PhoneStateListener phoneListener;
    /**
     * -1 until the first call state arrives; a call already in progress then gives no events.
     */
    public int lastCallState = -1;
    /**
     * Set when the call became Active, cleared when it returns to idle.
     */
    public boolean answered;

    public SignalMonitor() {
        this(true);
    }

    /**
     * listen false leaves the call states to the subclass, which hands them to onCallState.
     */
    public SignalMonitor(boolean listen) {
        if (listen) {
            telephony = (TelephonyManager) app.context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int callState, String incomingNumber) {
                    onCallState(callState);
                }

                @Override
                public void onPreciseCallStateChanged(PreciseCallState callState) {
                    onPreciseCallState(callState.getForegroundCallState());
                }
            };
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE
                    | PhoneStateListener.LISTEN_PRECISE_CALL_STATE);
        }
    }

    public synchronized void onCallState(int callState) {
        CallEventType type = null;
        switch (callState) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (lastCallState == TelephonyManager.CALL_STATE_IDLE) {
                    type = CallEventType.Dialing;
                } else if (lastCallState == TelephonyManager.CALL_STATE_RINGING && !answered) {
                    type = CallEventType.Active;
                    answered = true;
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                if (lastCallState == TelephonyManager.CALL_STATE_IDLE) {
                    type = CallEventType.Incoming;
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (lastCallState == TelephonyManager.CALL_STATE_OFFHOOK
                        || lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                    type = answered ? CallEventType.DisconnectNormal : CallEventType.DisconnectIdle;
                }
                answered = false;
                break;
            default:
                break;
        }
        lastCallState = callState;
        report(type);
    }

    /**
     * The foreground call's ALERTING gives Alerting, its ACTIVE gives Active unless the call was
     * already answered; other precise states give no event.
     */
    public synchronized void onPreciseCallState(int foregroundState) {
        CallEventType type = null;
        if (foregroundState == PreciseCallState.PRECISE_CALL_STATE_ALERTING) {
            type = CallEventType.Alerting;
        } else if (foregroundState == PreciseCallState.PRECISE_CALL_STATE_ACTIVE && !answered) {
            type = CallEventType.Active;
            answered = true;
        }
        report(type);
    }

    private void report(CallEventType type) {
        if (type != null) {
            CallEvent event = new CallEvent(SystemClock.elapsedRealtime(), type);
            app.logManager.defaultTarget.log("Self call state: " + event.toString());
            synchronized (history) {
                history.events.add(event);
            }
        }
    }

    @Override
    public void refresh() {
        if (phoneListener != null) {
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }
}
