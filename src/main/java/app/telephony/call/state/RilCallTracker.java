/*
 * Turns Android call-state callbacks and radio log lines into a queue of CallEvent records that a
 * poller drains through getCalls. The phone listener and the log listener both lock the tracker
 * and share state, lastEvent, lastEventTime and multicallDetected. Progress lines move the call
 * through Dialing, Alerting, Active or Incoming, and end-cause lines go to handlers that choose an
 * event type from the cause and from the last reported event. Every log or callback event passes
 * through reportEvent, which drops repeats before queuing. When the phone goes idle, a delayed
 * disconnect event is created; getCalls releases it a poll or two later, resets state to Idle and
 * clears the multicall flag. The constructor registers both listeners and refresh unregisters
 * them.
 */
package app.telephony.call.state;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.format.DateFormats;
import app.core.SdkCore;
import app.device.CallStrings;
import app.events.CallEvent;
import app.events.CallEventType;
import app.call.LogController;
import app.call.LogLineListener;
import app.telephony.monitor.call.CallMonitor;
import app.analytics.CommonUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Track an ril logcat and report call events
 *
 */
public class RilCallTracker extends CallMonitor {
    /**
     * Shared SDK singleton, read once when the tracker is created; it supplies the context, the
     * log sink and the logger used throughout.
     */
    public SdkCore app = SdkCore.instance;

    /**
     * Obtained in the constructor and kept so refresh can unregister phoneListener from the same
     * service.
     */
    public TelephonyManager telephony;
    /**
     * Kept as a field because refresh must pass this same listener instance with LISTEN_NONE to
     * stop callbacks.
     */
    public PhoneStateMonitor phoneListener;
    /**
     * Events accepted by reportEvent wait here until getCalls hands the whole list to the caller
     * and replaces it with a fresh one, so the tracker does not touch a list after returning it.
     */
    public LinkedList<CallEvent> pendingEvents = new LinkedList<CallEvent>();
    /**
     * Call stage inferred from log lines and phone callbacks. Unknown makes the log listener
     * ignore every line until getCalls releases a disconnect event and sets Idle.
     */
    public CallState state = CallState.Idle;

    /**
     * Disconnect event created when the phone reports idle. It is held back from reportEvent and
     * released by getCalls once idleCountdown runs out; only one exists at a time.
     */
    public CallEvent pendingEvent = null;
    /**
     * Number of getCalls polls the pending idle event waits for, so that log lines can report a
     * more specific end cause first; set to 2 when the event is created.
     */
    public int idleCountdown = 0;
    /**
     * Last call-state value seen by the phone listener; -1 means no callback yet, so the first one
     * cannot be read as a transition.
     */
    public int lastCallState = -1;
    /**
     * Markers searched for in GSM connection log lines. Index 0 carries a call stage, and indexes
     * 1 and 2 carry a disconnect cause name or number; onLogLine tells them apart by index, so
     * their order matters.
     */
    public String[] logPrefixes = new String[]{"update: parent=", "onDisconnect: cause=", "setting cause to "};
    /**
     * Most recent event accepted by reportEvent, or the idle event released by getCalls while a
     * call was in progress. The end handlers pick an event type from its eventType, and
     * reportEvent compares against it to drop repeats.
     */
    public CallEvent lastEvent = null;

    /**
     * Cached API level. Several log formats are parsed only from API 14, numeric GSM causes only
     * from API 21, and LAST_CALL_FAIL_CAUSE replies are skipped on API 18 to 20.
     */
    public final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Cause number from the latest IMS 'Call fail cause=' line, kept for the END state line that
     * follows; -1 when it could not be parsed.
     */
    public int lastFailCause = -1;
    /**
     * Time of the log line being handled, taken from elapsedRealtime at the start of onLogLine and
     * used as the timestamp of the events that line produces.
     */
    public long lastEventTime;
    /**
     * Created with the tracker so that the constructor and refresh add and remove the same
     * instance.
     */
    public LogListener logListener = new LogListener();

    /**
     * Set by reportMulticall when a second call or an out-of-order stage is seen. While it is
     * true, log lines are ignored; getCalls clears it when it releases the idle disconnect event.
     * Volatile, so a write on one thread is visible to the others.
     */
    public volatile boolean multicallDetected = false;

    public RilCallTracker() {
        // The log listener is attached only when both the analytics sink and its source exist.
        // With a sink but no source, nothing is attached and nothing is logged, and the tracker
        // then sees only phone callbacks.
        LogController logController = app.defaultService.analyticsSink;
        if (logController != null) {
            if (logController.source != null) {
                logController.source.addListener(logListener);
            }
        } else {
            app.logManager.defaultTarget.log("Error: Logcat radio thread is not started");
        }

        telephony = (TelephonyManager)app.context.getSystemService(Context.TELEPHONY_SERVICE);

        // listen for phone changes
        phoneListener = new PhoneStateMonitor();
        // Only call-state changes are requested. They arrive in onCallStateChanged, which locks
        // the tracker just as the log listener does, so both work on one consistent state.
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Maps Android's idle, ringing and off-hook states onto call events. It uses lastCallState to
     * tell a fresh call from a second one, and to detect a call that was already in progress when
     * listening started.
     */
    public class PhoneStateMonitor extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int callState, String incomingNumber) {

            // Locks the outer tracker, the same monitor used by onLogLine, reportEvent and
            // getCalls.
            synchronized (RilCallTracker.this) {
                switch (callState) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // Off-hook straight from idle is an outgoing call. Dialing is reported
                        // only from Idle; a Dialing already set by a log line makes this a repeat,
                        // and any other stage means a second call. Off-hook after ringing, when a
                        // call is answered, matches no branch and only updates lastCallState; the
                        // Active stage then comes from the log lines.
                        if (lastCallState == TelephonyManager.CALL_STATE_IDLE) {
                            if (state == CallState.Idle) {
                                app.logManager.defaultTarget.log("Public DIALING");
                                reportEvent(new CallEvent(SystemClock.elapsedRealtime(), CallEventType.Dialing));
                                state = CallState.Dialing;
                            } else if (state == CallState.Dialing) {
                                app.logManager.defaultTarget.log("Discarting public Dialing. Status is: " + state.toString());
                            } else {
                                app.logManager.defaultTarget.log("public DIALING received but status is: " + state.toString());
                                reportMulticall(RilCallTracker.this);
                            }
                        } else if (lastCallState == -1) {
                            // The first callback is already off-hook, so a call was running before
                            // listening started. Its stage cannot be known, and Unknown silences
                            // the log listener until the next idle disconnect is released.
                            state = CallState.Unknown;
                            app.logManager.defaultTarget.log("Warning! " +
                                    "Call in course. Setting unknown status from: " + CallStrings.getCallStateName(callState));
                        }
                        // Updated after the checks above, because they compare against the
                        // previous value.
                        lastCallState = callState;
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        // Ringing from idle reports Incoming unless a log line already set
                        // Incoming. Ringing while off-hook is a second call waiting.
                        if (lastCallState == TelephonyManager.CALL_STATE_IDLE) {
                            // Idle to ringing, incoming call
                            if (state != CallState.Incoming) {
                                reportEvent(new CallEvent(SystemClock.elapsedRealtime(), CallEventType.Incoming));
                                state = CallState.Incoming;
                            }
                        } else if (lastCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                            reportMulticall(RilCallTracker.this);
                        } else if (lastCallState == -1) {
                            state = CallState.Unknown;
                            app.logManager.defaultTarget.log("Warning! " +
                                    "Call in course. Setting unknown status from: " + CallStrings.getCallStateName(callState));
                        }
                        lastCallState = callState;
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Idle as the first callback means no call was running, so nothing is
                        // created; any later idle ends a call.
                        if (lastCallState != -1) {
                            // Only one pending disconnect exists at a time. A second idle callback
                            // before getCalls releases the first is logged and dropped, and the
                            // original timestamp and countdown are kept.
                            if (pendingEvent == null) {
                                pendingEvent = new CallEvent(SystemClock.elapsedRealtime(),
                                        CallEventType.DisconnectIdle);
                                // Two polls of delay. For example, with state Active the first
                                // getCalls takes the countdown to 1 and the second takes it to 0
                                // and releases the event. If log lines set Idle in the meantime,
                                // the next poll releases it at once.
                                idleCountdown = 2;
                                app.logManager.defaultTarget.log("Create DISCONNECT_IDLE event with idle delay: " +
                                        idleCountdown);

                            } else {
                                app.logManager.defaultTarget.log("Discarted duplicated DISCONNECT_IDLE, idle delay: " +
                                        idleCountdown);
                            }
                        }
                        lastCallState = callState;
                        break;
                }
            }
        }
    }

    /**
     * Parses radio and telephony log lines into call events. Each line is matched against several
     * log formats in a fixed order, and the first matching format handles it. Stage markers go to
     * the handleX transition methods, and disconnect causes go to the end handlers.
     */
    public class LogListener extends LogLineListener {

        @Override
        public void onLogLine(String line) {

            synchronized(RilCallTracker.this) {
                // No line is parsed after a multicall or while the stage is Unknown; both
                // conditions clear only when getCalls releases the idle disconnect event.
                if (multicallDetected) {
                    return;
                }
                if (state == CallState.Unknown) {
                    return;
                }
                // Stamped before parsing, so every event built from this line, including those
                // made in the end handlers, shares the time the line was handled.
                lastEventTime = SystemClock.elapsedRealtime();

                int index = -1;

                // Call-list responses: only the entry with id=1 is inspected, and its stage drives
                // the transition methods. Each stage test needs the marker past position 0.
                if ((index=line.indexOf("< GET_CURRENT_CALLS")) >= 0) {
                    if ((index=line.indexOf("[id=1,INCOMING,")) > 0) {
                        handleIncoming();
                    } else if ((index=line.indexOf("[id=1,DIALING,")) > 0) {
                        handleDialing();
                    } else if ((index=line.indexOf("[id=1,ALERTING,")) > 0) {
                        handleAlerting();
                    } else if ((index=line.indexOf("[id=1,ACTIVE,")) > 0) {
                        handleActive();
                    }

                } else if (line.indexOf("[GSMConn]") >= 0 || line.indexOf("[GsmCallTracker]") >= 0 || line.indexOf("GsmConnection") >= 0) {
                    // GSM connection lines. The value is the token after the prefix, up to the
                    // next space or the line end. For example, '... [GSMConn] onDisconnect:
                    // cause=BUSY x' gives 'BUSY' and calls handleBusy.
                    for (int n = 0; n < logPrefixes.length; n++) {
                        int valIndex = -1;
                        if ((valIndex=line.indexOf(logPrefixes[n])) > 0) {
                            // Moves past the prefix so the value starts right after it. A prefix
                            // found at position 0 fails the test above and is skipped.
                            valIndex += logPrefixes[n].length();
                            String value;

                            int endIndex = line.indexOf(" ", valIndex);
                            if (endIndex > 0) {
                                value = line.substring(valIndex, endIndex);
                            } else {
                                value = line.substring(valIndex);
                            }

                            // Stage values keep their trailing comma because the cut is at the
                            // next space; for example, 'update: parent=ACTIVE, ...' yields
                            // 'ACTIVE,'.
                            if (n == 0) {
                                if (value.equals("DIALING,")) {
                                    handleDialing();
                                } else if (value.equals("ALERTING,")) {
                                    handleAlerting();
                                } else if (value.equals("ACTIVE,")) {
                                    handleActive();
                                }
                            } else if (n == 1 || (n == 2 && sdkVersion >= 14)) {
                                // Disconnect cause given by name. The third prefix counts only
                                // from API 14. Every cause line handled here leaves the state
                                // Idle, whether its value was a known name, a number or neither.
                                if (value.equals("INCOMING_REJECTED")) {
                                    reportEvent(new CallEvent(lastEventTime, CallEventType.IncomingRejected));
                                } else if (value.equals("INCOMING_MISSED")) {
                                    reportEvent(new CallEvent(lastEventTime, CallEventType.IncomingMissed));
                                } else if (value.equals("BUSY")) {
                                    handleBusy();
                                } else if (value.equals("LOCAL")) {
                                    handleLocalHangup();
                                } else if (value.equals("NORMAL")) {
                                    handleNormalHangup();
                                } else if (value.equals("NO_ANSWER")) {
                                    reportEvent(new CallEvent(lastEventTime, CallEventType.NoAnswer));
                                } else if (value.equals("ERROR_UNSPECIFIED") || value.equals("ICC_ERROR")) {
                                    handleErrorUnspecified();
                                } else if (value.equals("OUT_OF_SERVICE")) {
                                    handleOutOfService(null);
                                } else if (value.equals("CONGESTION")) {
                                    handleCongestion(null);
                                } else if (value.equals("DEST_OUT_OF_ORDER")) {
                                    handleDestOutOfOrder(null);
                                } else if (state != CallState.Idle && sdkVersion >= 21) {
                                    // Numeric causes are tried only while a call is in progress
                                    // and only from API 21. They go through handleCauseCode. A
                                    // value that is neither a listed name nor a number is logged
                                    // as an error.
                                    try {
                                        handleCauseCode(line, Integer.parseInt(value));
                                    } catch (NumberFormatException e) {
                                        app.logManager.defaultTarget.logError(e);
                                    }
                                }
                                state = CallState.Idle;
                            }
                            // The scan stops at the first prefix found, even when its branch did
                            // nothing, for example the third prefix below API 14.
                            break;
                        }
                    }
                } else if ((index = line.indexOf("D/ImsSenderRxr")) >= 0) {
                    // IMS log lines. A fail-cause line only records lastFailCause; the END state
                    // line that follows turns it into an event.
                    if (line.indexOf("Call fail cause=") >= 0) {
                        // 17 is the length of 'Call fail cause= ', so the value starts after the
                        // space and runs to the next '[' or the line end. For example, 'Call fail
                        // cause= 16[...' gives 16.
                        int valIndex = line.indexOf("Call fail cause= ") + 17;
                        String value;
                        int endIndex = line.indexOf("[", valIndex);
                        if (endIndex > 0) {
                            value = line.substring(valIndex, endIndex);
                        } else {
                            value = line.substring(valIndex);
                        }

                        // Reset first, so a value that fails to parse leaves -1, which
                        // handleEndCause sends to handleUnknownCause.
                        lastFailCause = -1;
                        try {
                            lastFailCause = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            app.logManager.defaultTarget.logError(e);
                        }
                    }
                    else if ((index = line.indexOf("[UNSL]< UNSOL_RESPONSE_CALL_STATE_CHANGED")) >= 0) {
                        // State-change lines are tested for DIALING, ALERTING, ACTIVE, INCOMING
                        // and END in that order, and the first one found wins. These branches set
                        // the stage directly instead of calling the handleX methods, so they
                        // report an event only when the stage changes and they do not report a
                        // multicall. Their events also carry the time returned by parseTimestamp
                        // for the line.
                        if ((index= line.indexOf("DIALING,")) >= 0) {
                            //DIALING,
                            if (state != CallState.Dialing) {
                                reportEvent(new CallEvent(-1, lastEventTime, parseTimestamp(line), CallEventType.Dialing));
                            }
                            state = CallState.Dialing;
                        }
                        else if ((index= line.indexOf("ALERTING,")) >= 0) {
                            //ALERTING,
                            if (state != CallState.Alerting) {
                                reportEvent(new CallEvent(-1, lastEventTime, parseTimestamp(line), CallEventType.Alerting));
                            }
                            state = CallState.Alerting;
                        }
                        else if ((index= line.indexOf("ACTIVE,")) >= 0) {
                            //ACTIVE,
                            if (state != CallState.Active) {
                                reportEvent(new CallEvent(-1, lastEventTime, parseTimestamp(line), CallEventType.Active));
                            }
                            state = CallState.Active;
                        }
                        else if ((index= line.indexOf("INCOMING,")) >= 0) {
                            //INCOMING,
                            if (state != CallState.Incoming) {
                                reportEvent(new CallEvent(-1, lastEventTime, parseTimestamp(line), CallEventType.Incoming));
                            }
                            state = CallState.Incoming;
                        }
                        else if ((index= line.indexOf("END,")) >= 0) {
                            //END,
                            handleEndCause(line, lastFailCause);

                        }
                    }


                } else if (sdkVersion >= 14) {
                    // Outgoing hangup requests end the call as a local hangup. The space after
                    // HANGUP keeps this test from matching HANGUP_FOREGROUND_RESUME_BACKGROUND,
                    // which the next branch handles the same way.
                    if ((index= line.indexOf("> HANGUP ")) > 0 || (index= line.indexOf("> LGE_HANG_UP_CALL")) > 0) {
                        handleLocalHangup();
                        state = CallState.Idle;
                    } else if ((index= line.indexOf("> HANGUP_FOREGROUND_RESUME_BACKGROUND")) > 0) {
                        handleLocalHangup();
                        state = CallState.Idle;
                    } else if ((index = line.indexOf("< LAST_CALL_FAIL_CAUSE {")) > 0) {
                        // Skipped on API 18 to 20, and whenever the state is already Idle.
                        if ((sdkVersion >= 18 && sdkVersion < 21) || state == CallState.Idle) {
                            return;
                        }

                        // The number follows the first ', ' in the line, or else directly follows
                        // the 24-character '< LAST_CALL_FAIL_CAUSE {' marker, and it ends at the
                        // next ',' or '}'. For example, '< LAST_CALL_FAIL_CAUSE {16}' has no ', ',
                        // so the value starts after '{', stops at '}' and gives 16.
                        int valIndex = line.indexOf(", ");
                        if (valIndex > 0) {
                            valIndex += 2;
                        } else {
                            valIndex = index + 24;
                        }
                        String value;
                        int endIndex = line.indexOf(",", valIndex);
                        if (endIndex < 0) {
                            endIndex = line.indexOf("}", valIndex);
                        }

                        if (endIndex > 0) {
                            value = line.substring(valIndex, endIndex);
                        } else {
                            value = line.substring(valIndex);
                        }
                        // A value that does not parse stays -1 and ends up in handleUnknownCause.
                        int causeCode = -1;
                        try {
                            causeCode = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            app.logManager.defaultTarget.logError(e);
                        }

                        handleEndCause(line, causeCode);
                        state = CallState.Idle;
                    } else if ((index = line.indexOf("[UNSL]< UNSOL_CALL_RING")) >= 0) {
                        // Incoming
                        handleIncoming();

                    } else if ((index = line.indexOf("EVENT_GET_LAST_CALL_FAIL_CAUSE - ")) > 0) {
                        if (state == CallState.Idle) {
                            return;
                        }

                        // The number is the rest of the line after the 12-character 'causeCode =
                        // '. Without that text the value is "-1", and trailing text makes parsing
                        // fail; both cases end as -1 and reach handleUnknownCause.
                        int valIndex = line.indexOf("causeCode = ");
                        String value;
                        if (valIndex > 0) {
                            value = line.substring(valIndex + 12);
                        } else {
                            value = "-1";
                        }
                        int causeCode = -1;
                        try {
                            causeCode = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            app.logManager.defaultTarget.logError(e);
                        }

                        handleEndCause(line, causeCode);
                        state = CallState.Idle;
                    } else if ((index = line.indexOf("Event EVENT_CALL_RING Received")) >= 0) {
                        // Incoming
                        handleIncoming();
                    } else if ((index = line.indexOf("[embedded] - onDisconnect: cause = ")) >= 0) {
                        if (state == CallState.Idle) {
                            return;
                        }

                        // 35 is the length of the marker, so the cause name starts right after it
                        // and ends at the next ',' or the line end. Names map as in the GSM
                        // branch, except that DEST_OUT_OF_ORDER and numeric causes are not
                        // handled. An unlisted name reports nothing but still sets Idle.
                        int valIndex = line.indexOf("[embedded] - onDisconnect: cause = ") + 35;
                        String value;
                        if (valIndex > 0) {
                            int endIndex = line.indexOf(",", valIndex);
                            if (endIndex > 0) {
                                value = line.substring(valIndex, endIndex);
                            } else {
                                value = line.substring(valIndex);
                            }
                        } else {
                            value = "ERROR_UNSPECIFIED";
                        }

                        if (value.equals("INCOMING_REJECTED")) {
                            reportEvent(new CallEvent(lastEventTime, CallEventType.IncomingRejected));
                        } else if (value.equals("INCOMING_MISSED")) {
                            reportEvent(new CallEvent(lastEventTime, CallEventType.IncomingMissed));
                        } else if (value.equals("BUSY")) {
                            handleBusy();
                        } else if (value.equals("LOCAL")) {
                            handleLocalHangup();
                        } else if (value.equals("NORMAL")) {
                            handleNormalHangup();
                        } else if (value.equals("NO_ANSWER")) {
                            reportEvent(new CallEvent(lastEventTime, CallEventType.NoAnswer));
                        } else if (value.equals("ERROR_UNSPECIFIED") || value.equals("ICC_ERROR")) {
                            handleErrorUnspecified();
                        } else if (value.equals("OUT_OF_SERVICE")) {
                            handleOutOfService(null);
                        } else if (value.equals("CONGESTION")) {
                            handleCongestion(null);
                        }
                        state = CallState.Idle;
                    }
                }
            }
        }

        /**
         * Dialing is accepted only from Idle, and repeats are ignored. A dialing marker in any
         * other stage means a second call; for example, DIALING while Active reports
         * MulticallDetected and stops log parsing.
         */
        public final void handleDialing() {
            if (state == CallState.Idle) {
                reportEvent(new CallEvent(lastEventTime, CallEventType.Dialing));
                state = CallState.Dialing;
            } else if (state != CallState.Dialing) {
                // Multicall
                reportMulticall(RilCallTracker.this);
            }
        }

        /**
         * Alerting must follow Dialing. A repeat is ignored, and any other stage is treated as a
         * second call.
         */
        public final void handleAlerting() {
            if (state == CallState.Dialing) {
                reportEvent(new CallEvent(lastEventTime, CallEventType.Alerting));
                state = CallState.Alerting;
            } else if (state != CallState.Alerting) {
                // Multicall
                reportMulticall(RilCallTracker.this);
            }
        }

        /**
         * Active is accepted after Alerting for an outgoing call or after Incoming. A jump
         * straight from Dialing to Active is treated as a second call here.
         */
        public final void handleActive() {
            if (state == CallState.Alerting || state == CallState.Incoming) {
                reportEvent(new CallEvent(lastEventTime, CallEventType.Active));
                state = CallState.Active;
            } else if (state != CallState.Active) {
                // Multicall
                reportMulticall(RilCallTracker.this);
            }
        }

        /**
         * Incoming is accepted only from Idle; a ringing marker during another stage means a
         * second call waiting.
         */
        public final void handleIncoming() {
            if (state == CallState.Idle) {
                reportEvent(new CallEvent(lastEventTime, CallEventType.Incoming));
                state = CallState.Incoming;
            } else if (state != CallState.Incoming) {
                // Multicall
                reportMulticall(RilCallTracker.this);
            }
        }
        ///
        /// Event handlers
        ///
        public final void handleEndCause(String line, int causeCode) {
            // Maps a numeric end cause to an event. Specific codes are checked before the 1 to 127
            // range, so order matters: moving the range test up would send 16, 17, 19, 27, 31, 57
            // and 111 to handleCongestion. For example, cause 34 falls in the range and, after a
            // Dialing event, is reported as FailedCallCongestion with CODE 34. Cause 200 or -1
            // goes to handleUnknownCause.
            if (causeCode == 16 || causeCode == 510) {
                // For 16 and 510 the outcome depends on how far the call got, as read from the
                // last reported event. An Incoming last event gives UnknownEventI with the code,
                // and a last event of any other unlisted type reports nothing.
                if (lastEvent != null) {
                    if (lastEvent.eventType == CallEventType.Dialing) {
                        reportEvent(new CallEvent(lastEventTime, CallEventType.FailedCall));
                    } else if (lastEvent.eventType == CallEventType.Alerting) {
                        reportEvent(new CallEvent(lastEventTime, CallEventType.NoAnswer));
                    } else if (lastEvent.eventType == CallEventType.Active) {
                        reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectNormal));
                    } else if (lastEvent.eventType == CallEventType.Incoming) {
                        CallEvent event = new CallEvent(lastEventTime, CallEventType.UnknownEventI);
                        event.addExtra("CODE", causeCode);
                        reportEvent(event);
                    }
                } else {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
                    event.addExtra("CODE", causeCode);
                    reportEvent(event);
                }
            } else if (causeCode == 17) {
                handleEventCode(causeCode);
            } else if (causeCode == 19 || causeCode == 31) {
                handleMissedCall(causeCode);
            } else if (causeCode == 0 || causeCode == 65535 || causeCode == 111) {
                handleFailedCall(causeCode);
            } else if (causeCode == 27) {
                // DISCONNECT_DEST_OUT_OF_ORDER
                handleDestOutOfOrder(causeCode);
            } else if (causeCode == 57) {
                // DISCONNECT_CONGESTION
                handleCongestion(causeCode);
            } else if (causeCode == 1001) {
                // DISCONNECT_OUT_OF_SERVICE
                handleOutOfService(causeCode);
            } else if (causeCode >= 1 && causeCode <= 127) {
                // DISCONNECT_CONGESTION
                handleCongestion(causeCode);
            } else {
                handleUnknownCause(causeCode);
            }
        }


        /**
         * Same mapping as handleEndCause, except that cause 1 joins 16 and 510. After an Incoming
         * event, cause 1 gives IncomingMissed, while 16 or 510 give IncomingRejected. In this file
         * it is called only for numeric GSM cause values on API 21 and later.
         */
        public final void handleCauseCode(String line, int causeCode) {
            if (causeCode == 16 || causeCode == 510 || causeCode == 1) {
                if (lastEvent != null) {
                    if (lastEvent.eventType == CallEventType.Dialing) {
                        reportEvent(new CallEvent(lastEventTime, CallEventType.FailedCall));
                    } else if (lastEvent.eventType == CallEventType.Alerting) {
                        reportEvent(new CallEvent(lastEventTime, CallEventType.NoAnswer));
                    } else if (lastEvent.eventType == CallEventType.Active) {
                        reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectNormal));
                    } else if (lastEvent.eventType == CallEventType.Incoming) {
                        CallEvent event;
                        if (causeCode == 1) {
                            event = new CallEvent(lastEventTime, CallEventType.IncomingMissed);
                        } else {
                            event = new CallEvent(lastEventTime, CallEventType.IncomingRejected);
                        }
                        event.addExtra("CODE", causeCode);
                        reportEvent(event);
                    }
                } else {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
                    event.addExtra("CODE", causeCode);
                    reportEvent(event);
                }
            } else if (causeCode == 17) {
                handleEventCode(causeCode);
            } else if (causeCode == 19 || causeCode == 31) {
                handleMissedCall(causeCode);
            } else if (causeCode == 0 || causeCode == 65535 || causeCode == 111) {
                handleFailedCall(causeCode);
            } else if (causeCode == 27) {
                // DISCONNECT_DEST_OUT_OF_ORDER
                handleDestOutOfOrder(causeCode);
            } else if (causeCode == 57) {
                // DISCONNECT_CONGESTION
                handleCongestion(causeCode);
            } else if (causeCode == 1001) {
                // DISCONNECT_OUT_OF_SERVICE
                handleOutOfService(causeCode);
            } else if (causeCode >= 1 && causeCode <= 127) {
                // DISCONNECT_CONGESTION
                handleCongestion(causeCode);
            } else {
                handleUnknownCause(causeCode);
            }
        }


        /**
         * Busy after Alerting is reported as B_Reject. In every other case, including when there
         * is no last event, it is reported as B_Busy.
         */
        public final void handleBusy() {
            if (lastEvent != null) {
                if (lastEvent.eventType== CallEventType.Alerting) {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.B_Reject));

                } else {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.B_Busy));
                }
            } else {
                reportEvent(new CallEvent(lastEventTime, CallEventType.B_Busy));
            }
        }

        /**
         * A normal clearing is read by stage: before alerting it is a failed call, during alerting
         * it is no answer, after Incoming it is UnknownEventI, and after Active or anything else
         * it is DisconnectNormal.
         */
        public final void handleNormalHangup() {
            if (lastEvent != null) {
                if (lastEvent.eventType == CallEventType.Dialing) {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.FailedCall));
                } else if (lastEvent.eventType == CallEventType.Alerting) {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.NoAnswer));
                } else if (lastEvent.eventType == CallEventType.Incoming) {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.UnknownEventI));
                } else {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectNormal));
                }
            } else {
                reportEvent(new CallEvent(lastEventTime, CallEventType.UnknownEvent));
            }
        }

        /**
         * A local hangup while dialing is split by elapsed time. If lastEventTime is less than
         * 5000 past the Dialing event's timestamp, it is UserAborted; otherwise it is
         * CancelAfterNoAlerting. For example, Dialing at 1000 and a hangup at 4000 differ by 3000,
         * which gives UserAborted.
         */
        public final void handleLocalHangup() {
            if (lastEvent != null) {
                if (lastEvent.eventType == CallEventType.Dialing) {
                    if (lastEventTime - lastEvent.timestamp < 5000) {
                        reportEvent(new CallEvent(lastEventTime, CallEventType.UserAborted));
                    } else {
                        reportEvent(new CallEvent(lastEventTime, CallEventType.CancelAfterNoAlerting));
                    }
                } else if (lastEvent.eventType == CallEventType.Alerting) {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.CancelledUser));
                } else if (lastEvent.eventType == CallEventType.Incoming) {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.UnknownEventI));
                } else {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectLocal));
                }
            } else {
                reportEvent(new CallEvent(lastEventTime, CallEventType.UnknownEvent));
            }
        }

        /**
         * Unspecified errors map by stage. After Dialing, one device model matched by Build.MODEL
         * reports UnknownEventD instead of FailedCall, and a call past alerting or incoming
         * becomes DisconnectDrop.
         */
        public final void handleErrorUnspecified() {
            if (lastEvent != null) {
                if (lastEvent.eventType == CallEventType.Dialing) {
                    if (Build.MODEL.equalsIgnoreCase("Nexus 4")) {
                        reportEvent(new CallEvent(lastEventTime, CallEventType.UnknownEventD));
                    } else {
                        reportEvent(new CallEvent(lastEventTime, CallEventType.FailedCall));
                    }
                } else if (lastEvent.eventType == CallEventType.Alerting) {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.NoAnswer));
                } else if (lastEvent.eventType == CallEventType.Incoming) {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.FailedCall));
                } else {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectDrop));
                }
            } else {
                reportEvent(new CallEvent(lastEventTime, CallEventType.UnknownEvent));
            }
        }

        /**
         * Works like handleErrorUnspecified, but attaches the cause code to every event it
         * reports, including the device-model case.
         */
        public final void handleFailedCall(int causeCode) {

            if (lastEvent != null) {
                if (lastEvent.eventType == CallEventType.Dialing) {
                    CallEvent event;
                    if (Build.MODEL.equalsIgnoreCase("Nexus 4")) {
                        event = new CallEvent(lastEventTime, CallEventType.UnknownEventD);
                    } else {
                        event = new CallEvent(lastEventTime, CallEventType.FailedCall);
                    }
                    event.addExtra("CODE", causeCode);
                    reportEvent(event);
                } else if (lastEvent.eventType == CallEventType.Alerting) {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.NoAnswer);
                    event.addExtra("CODE", causeCode);
                    reportEvent(event);
                } else if (lastEvent.eventType == CallEventType.Incoming) {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.FailedCall);
                    event.addExtra("CODE", causeCode);
                    reportEvent(event);
                } else {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.DisconnectDrop);
                    event.addExtra("CODE", causeCode);
                    reportEvent(event);
                }
            } else {
                CallEvent event = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
                event.addExtra("CODE", causeCode);
                reportEvent(event);
            }
        }

        /**
         * causeCode is null when the cause arrived as a name, and then no CODE extra is added. The
         * Alerting branch reports without CODE even when a number was given. reportEvent later
         * adds the CAUSE extra for both congestion types.
         */
        public final void handleCongestion(Integer causeCode) {
            if (lastEvent != null) {
                if (lastEvent.eventType == CallEventType.Dialing) {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.FailedCallCongestion);
                    if (causeCode != null) {
                        event.addExtra("CODE", causeCode);
                    }
                    reportEvent(event);
                } else if (lastEvent.eventType == CallEventType.Alerting) {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectCongestion));
                } else if (lastEvent.eventType == CallEventType.Incoming) {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.FailedCallCongestion);
                    if (causeCode != null) {
                        event.addExtra("CODE", causeCode);
                    }
                    reportEvent(event);
                } else {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.DisconnectDrop);
                    if (causeCode != null) {
                        event.addExtra("CODE", causeCode);
                    }
                    reportEvent(event);
                }
            } else {
                CallEvent event = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
                if (causeCode != null) {
                    event.addExtra("CODE", causeCode);
                }
                reportEvent(event);
            }
        }

        /**
         * Follows the same pattern as handleCongestion with the out-of-service types; reportEvent
         * adds CAUSE to FailedCallOutOfService and DisconnectOutOfService.
         */
        public final void handleOutOfService(Integer causeCode) {
            if (lastEvent != null) {
                if (lastEvent.eventType == CallEventType.Dialing) {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.FailedCallOutOfService);
                    if (causeCode != null) {
                        event.addExtra("CODE", causeCode);
                    }
                    reportEvent(event);
                } else if (lastEvent.eventType == CallEventType.Alerting) {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectOutOfService));
                } else if (lastEvent.eventType == CallEventType.Incoming) {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.FailedCallOutOfService);
                    if (causeCode != null) {
                        event.addExtra("CODE", causeCode);
                    }
                    reportEvent(event);
                } else {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.DisconnectOutOfService);
                    if (causeCode != null) {
                        event.addExtra("CODE", causeCode);
                    }
                    reportEvent(event);
                }
            } else {
                CallEvent event = new CallEvent(lastEventTime , CallEventType.UnknownEvent);
                if (causeCode != null) {
                    event.addExtra("CODE", causeCode);
                }
                reportEvent(event);
            }
        }

        /**
         * Follows the same pattern with the destination-out-of-order types, whose CAUSE extra
         * reportEvent adds.
         */
        public final void handleDestOutOfOrder(Integer causeCode) {
            if (lastEvent != null) {
                if (lastEvent.eventType == CallEventType.Dialing) {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.FailedCallDestOutOfOrder);
                    if (causeCode != null) {
                        event.addExtra("CODE", causeCode);
                    }
                    reportEvent(event);
                } else if (lastEvent.eventType == CallEventType.Alerting) {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectDestOutOfOrder));
                } else if (lastEvent.eventType == CallEventType.Incoming) {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.FailedCallDestOutOfOrder);
                    if (causeCode != null) {
                        event.addExtra("CODE", causeCode);
                    }
                    reportEvent(event);
                } else {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.DisconnectDestOutOfOrder);
                    if (causeCode != null) {
                        event.addExtra("CODE", causeCode);
                    }
                    reportEvent(event);
                }
            } else {
                CallEvent event = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
                if (causeCode != null) {
                    event.addExtra("CODE", causeCode);
                }
                reportEvent(event);
            }
        }


        /**
         * Causes outside every known group get a stage-specific unknown type, and the raw code is
         * kept in CODE.
         */
        public final void handleUnknownCause(int causeCode) {
            if (lastEvent != null) {
                if (lastEvent.eventType == CallEventType.Dialing) {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.UnknownEventD);
                    event.addExtra("CODE", causeCode);
                    reportEvent(event);
                } else if (lastEvent.eventType == CallEventType.Alerting) {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.UnknownEventA);
                    event.addExtra("CODE", causeCode);
                    reportEvent(event);
                } else if (lastEvent.eventType == CallEventType.Incoming) {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.UnknownEventI);
                    event.addExtra("CODE", causeCode);
                    reportEvent(event);
                } else {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.DisconnectDrop);
                    event.addExtra("CODE", causeCode);
                    reportEvent(event);
                }
            } else {
                CallEvent event = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
                event.addExtra("CODE", causeCode);
                reportEvent(event);
            }
        }

        /**
         * Missed-call causes: after Incoming the event is IncomingMissed, and after Active or any
         * other stage it is DisconnectNormal. The Alerting branch leaves out the code.
         */
        public final void handleMissedCall(int causeCode) {
            if (lastEvent != null) {
                if (lastEvent.eventType == CallEventType.Dialing) {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.FailedCall);
                    event.addExtra("CODE", causeCode);
                    reportEvent(event);
                } else if (lastEvent.eventType == CallEventType.Alerting) {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.NoAnswer));
                } else if (lastEvent.eventType == CallEventType.Incoming) {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.IncomingMissed);
                    event.addExtra("CODE", causeCode);
                    reportEvent(event);
                } else {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.DisconnectNormal);
                    event.addExtra("CODE", causeCode);
                    reportEvent(event);
                }
            } else {
                CallEvent event = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
                event.addExtra("CODE", causeCode);
                reportEvent(event);
            }
        }

        /**
         * Cause 17 by stage: B_Busy after Dialing, B_Reject after Alerting, and otherwise an
         * unknown or drop event that carries the code.
         */
        public final void handleEventCode(int causeCode) {
            if (lastEvent != null) {
                if (lastEvent.eventType == CallEventType.Dialing) {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.B_Busy));
                } else if (lastEvent.eventType == CallEventType.Alerting) {
                    reportEvent(new CallEvent(lastEventTime, CallEventType.B_Reject));
                } else if (lastEvent.eventType == CallEventType.Incoming) {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.UnknownEventI);
                    event.addExtra("CODE", causeCode);
                    reportEvent(event);
                } else {
                    CallEvent event = new CallEvent(lastEventTime, CallEventType.DisconnectDrop);
                    event.addExtra("CODE", causeCode);
                    reportEvent(event);
                }
            } else {
                CallEvent event = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
                event.addExtra("CODE", causeCode);
                reportEvent(event);
            }
        }
    }

    /**
     * Single entry point for events; the listener callers already hold the tracker lock. An event
     * is queued when there is no last event, when the last one is flagged unexpected, or when its
     * type differs from the last one and it is either a stage type or DisconnectIdle, or a call is
     * still in progress. A repeated type is therefore dropped unless the last event is unexpected.
     * An end event also goes unreported once the state is Idle.
     */
    public final synchronized void reportEvent(CallEvent event) {
        boolean report = false;
        if (lastEvent == null || lastEvent.unexpected || (lastEvent.eventType != event.eventType && (event.eventType == CallEventType.Dialing || event.eventType == CallEventType.Alerting || event.eventType == CallEventType.Active || event.eventType == CallEventType.Incoming || event.eventType == CallEventType.DisconnectIdle || state != CallState.Idle))) {
            report = true;
        }

        if (report) {
            app.logManager.defaultTarget.log(CommonUtils.formatUs("%s: %s", DateFormats.formatMillis(event.getTimestampMillis()), event.toString()));

            // Cause labels are attached only to events that pass the filter, before queuing, so
            // the queued event carries them.
            if (event.eventType == CallEventType.DisconnectOutOfService || event.eventType == CallEventType.FailedCallOutOfService) {
                event.addExtra("CAUSE", "A Out of service");
                app.logManager.defaultTarget.log("Drop Cause: Node A out of service");
            } else if (event.eventType == CallEventType.DisconnectCongestion || event.eventType == CallEventType.FailedCallCongestion) {
                event.addExtra("CAUSE", "Congestion");
                app.logManager.defaultTarget.log("Drop cause: Congestion");
            } else if (event.eventType == CallEventType.DisconnectDestOutOfOrder || event.eventType == CallEventType.FailedCallDestOutOfOrder) {
                event.addExtra("CAUSE", "Destination Out of Order");
                app.logManager.defaultTarget.log("Drop cause: Destination Out of Order");
            }
            pendingEvents.add(event);
            // Becomes the reference for later duplicate checks and for the stage decisions in the
            // end handlers.
            lastEvent = event;

        } else {
            // lastEvent is non-null here, because a null lastEvent makes report true.
            app.logManager.defaultTarget.log(CommonUtils.formatUs("Discarted duplicated state: %s with %s", event.toString(), lastEvent.toString()));
        }
    }

    /**
     * Returns the queued events in the order reported, followed by the idle disconnect if it is
     * released on this call, or null when there is nothing to return. The queue list itself is
     * handed over and replaced, so the caller owns it.
     */
    @Override
    public synchronized List<CallEvent> getCalls() {
        LinkedList<CallEvent> retval = null;
        if (pendingEvents.size() > 0) {
            retval = pendingEvents;
            pendingEvents = new LinkedList<CallEvent>();
        }
        // The idle disconnect is released here rather than through reportEvent, so it skips the
        // duplicate filter and lands after the queued events.
        if (pendingEvent != null) {
            // If log lines already ended the call, no more waiting is needed: the countdown
            // becomes 0, and the decrement below takes it to -1, which releases the event at once.
            if (state == CallState.Idle) {
                idleCountdown = 0;
            }
            idleCountdown--;
            if (idleCountdown <= 0) {
                // If no end cause arrived, the idle event becomes lastEvent. Otherwise it is
                // flagged unexpected, and lastEvent keeps the end event already reported.
                if (state != CallState.Idle) {
                    lastEvent = pendingEvent;
                } else {
                    pendingEvent.unexpected = true;
                }
                app.logManager.defaultTarget.log(CommonUtils.formatUs("%s: %s", DateFormats.formatMillis(pendingEvent.getTimestampMillis()), pendingEvent.toString()));
                if (retval == null) {
                    retval = new LinkedList<CallEvent>();
                }
                retval.add(pendingEvent);
                // Releasing the idle event closes the call: Idle state, a cleared multicall flag
                // and no pending event let the next call start fresh, including after Unknown.
                state = CallState.Idle;
                multicallDetected = false;
                pendingEvent = null;
            }
        }
        return retval;
    }

    /**
     * Unregisters the log listener when the sink and its source exist, and stops phone callbacks
     * by passing LISTEN_NONE for the same listener instance.
     */
    @Override
    public void refresh() {
        // release the logcat listener
        LogController logController = app.defaultService.analyticsSink;
        if (logController != null && logController.source != null) {
            logController.source.removeListener(logListener);
        }

        // release the phone listener
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Reports MulticallDetected once per call. The flag blocks further reports and makes onLogLine
     * ignore lines until getCalls clears it. The callers in this file already hold the tracker
     * lock, and Java monitors are reentrant, so the synchronized reportEvent call does not block.
     */
    public static void reportMulticall(RilCallTracker tracker) {
        if (!tracker.multicallDetected) {
            tracker.multicallDetected = true;
            tracker.reportEvent(new CallEvent(SystemClock.elapsedRealtime(), CallEventType.MulticallDetected));
        }
    }
}
