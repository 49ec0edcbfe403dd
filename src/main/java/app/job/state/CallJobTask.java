/*
 * Runs one voice-call test as a job task, either placing a call or waiting to answer one, and
 * reports the outcome as a record sent to the parent. onStart picks OutgoingCallMode or
 * IncomingCallMode from the spec's direction. The mode's constructor posts a runnable to the main
 * looper that creates a PhoneStateMonitor and dispatches a StartEvent. onProgress starts the mode
 * once both connected and started are set. Modem events, phone-state changes, answer results and
 * timer messages then arrive as messages, and the mode turns them into access and retainability
 * values on the shared record. endCall acts only once: it fills in missing timing and status
 * fields, sends a CallIdleEvent and a read-only copy of the record to the parent, then stops the
 * task.
 */
package app.job.state;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import app.call.model.CallDirection;
import app.call.model.CallStatus;
import app.call.model.JobResult;
import app.call.model.RetainabilityStatus;
import app.call.state.ReadOnlyRecord;
import app.call.state.SmsRecord;
import app.events.CallEventType;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.job.dialer.CallController;
import app.jobs.message.DelayedDispatch;
import app.jobs.message.Message;
import app.jobs.task.spec.CallSpec;

import java.util.concurrent.atomic.AtomicReference;

public class CallJobTask extends JobTask {
    /**
     * Created in a field initializer, so it runs after the JobTask constructor has returned and
     * reads context.context from the superclass.
     */
    public CallController dialer = new CallController(context.context);
    public CallSpec request;
    public CallMode mode;
    /**
     * The one result record that both modes and endCall write to. Going by the end-of-test log
     * labels, sentTime is the start in elapsed realtime, partIndex is the access time, state is
     * the access status, errorCode is the retainability status, attemptCount is the duration,
     * networkType is the total call duration and signalStrength is the configured duration.
     */
    public SmsRecord record = new SmsRecord();
    /**
     * Guards endCall, so only the first ending result is reported and every later call is ignored.
     */
    public boolean ended = false;
    /**
     * Set by a CallStateEvent from a child; onProgress needs this and started before it starts the
     * mode.
     */
    public boolean connected = false;
    public boolean started = false;
    /**
     * Set by answerCall; incoming mode ignores some ending modem events until this is true.
     */
    public boolean answered = false;
    /**
     * Set by a NoServiceEvent or copied from CallStateEvent.accepted; a timeout with no access
     * status then ends as NoService instead of AccessTimeout.
     */
    public boolean noService = false;
    /**
     * Elapsed-realtime time of the incoming modem event; when ringing is seen it is used as the
     * answer timestamp in place of the current time.
     */
    public Long incomingTime;

    public CallJobTask(JobExecutorAgent agent) {
        super(agent);
    }

    @Override
    public void onFailed() {
        // Hangs up first, then ends with Timeout. endCall is idempotent, so an ending that comes
        // later is dropped.
        dialer.hangUp();
        endCall(JobResult.Timeout);
    }

    @Override
    public void onStart() {
        // The spec must be a CallSpec, or this cast throws ClassCastException.
        request = (CallSpec) this.spec;
        record.setCoverage(request);
        // Only Moc selects the outgoing mode; every other direction waits for an incoming call.
        if (request.callType == CallDirection.Moc) {
            // Constructing a mode only posts its start runnable, so StartEvent and the phone
            // listener arrive later on the main looper.
            mode = new OutgoingCallMode(this);
        } else {
            mode = new IncomingCallMode(this);
        }
        sendToParent(new EmptyEvent());
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onCancel(boolean cancelByUser) {
        // Hangs up before ending. A cancel by the user maps to CancelledUser, and any other cancel
        // maps to UnknownError.
        dialer.hangUp();
        if (cancelByUser) {
            endCall(JobResult.CancelledUser);
        } else {
            endCall(JobResult.UnknownError);
        }
    }

    @Override
    public void onChildMessage(Message message) {

    }

    @Override
    public void onChildFinished() {
        // Handled the same way as onFailed: hang up and end with Timeout.
        dialer.hangUp();
        endCall(JobResult.Timeout);
    }

    @Override
    public void onMessageFromChild(Message message) {
        if(message instanceof CallStateEvent) {
            connected = true;
            // The event's accepted flag is stored directly into noService.
            noService = ((CallStateEvent) message).accepted;
        } else if(message instanceof ModemEventReceived) {
            // Modem events are passed to the current mode with their own timestamp, so all timing
            // uses event time rather than arrival time.
            mode.onModemEvent(((ModemEventReceived) message).modemEvent,
                    ((ModemEventReceived) message).time);
        }
    }

    @Override
    public void onProgress(int progress) {
        // Each of these checks must pass before starting. start sets running, so later progress
        // calls do not restart the mode.
        if (!connected) return;
        if (!started) return;
        if (mode.isRunning()) return;
        mode.start();
    }

    @Override
    public void onStartMessage() {

    }

    @Override
    public void onChildDone() {

    }

    /**
     * Handles messages the task dispatches to itself; any type not matched below is forwarded to
     * the parent.
     */
    @Override
    public void onSelfMessage(Message message) {
        if (message instanceof StartEvent) {
            started = true;
        } else if (message instanceof NoServiceEvent) {
            noService = true;
        } else if (message instanceof CallStateChangedEvent) {
            int state = ((CallStateChangedEvent) message).state;
            String number = ((CallStateChangedEvent) message).number;
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                log("RINGING, number: " + number);
                // A coarse filter: the number only has to appear somewhere in the list's string
                // form. answerCall then does the per-entry suffix match and hangs up if that
                // fails.
                if (request.names.toString().contains(number)) {
                    record.setText(number);
                    // Uses the modem's incoming time when one was recorded, so access time is
                    // measured from the incoming event rather than from when ringing was noticed.
                    if (incomingTime != null){
                        answerCall(incomingTime, number);
                    } else {
                        answerCall(SystemClock.elapsedRealtime(), number);
                    }
                }
            }
        } else if (message instanceof AnswerResultEvent) {
            boolean success = ((AnswerResultEvent) message).answered;
            long time = ((AnswerResultEvent) message).timestamp;
            // Either result sets the access status at the answer timestamp; setAccessStatus does
            // nothing if a status is already set.
            if (success) {
                mode.setAccessStatus(CallStatus.Ok, time);
            } else {
                mode.setAccessStatus(CallStatus.Fail, time);
            }
        } else if (message instanceof TimeoutEvent) {
            // Timers are cancelled in finish, and this check drops any timeout still delivered
            // after that.
            if (mode.finished) return;
            switch (((TimeoutEvent) message).type) {
                case MTCallDurationEnd:
                case MOCallDurationEnd: {
                    // If the duration ends with no access status yet, the job ends as Timeout, and
                    // endCall then records AccessTimeout or NoService.
                    if (record.state == null) {
                        endCall(JobResult.Timeout);
                    } else {
                        // retryLimit holds the ring-to-answer delay. Without it, retainability is
                        // TaskTimeout; with it, the call counts as Ok retainability at the current
                        // time.
                        if (record.retryLimit == null) {
                            record.setErrorCode(RetainabilityStatus.TaskTimeout);
                            endCall(JobResult.Timeout);
                        } else {
                            mode.setCallEndStatus(RetainabilityStatus.Ok, SystemClock.elapsedRealtime());
                        }
                    }
                    // When hangUp returns false the job ends here with Ok. When it returns true,
                    // nothing here ends the job, so a later modem event or timer must call
                    // endCall.
                    if (!dialer.hangUp()) {
                        endCall(JobResult.Ok);
                    }
                    break;
                }
                // An outgoing access timeout acts only when no access status has been set; it
                // hangs up and ends with Timeout.
                case MOCallAccessTimeout: {
                    if (record.state == null) {
                        dialer.hangUp();
                        endCall(JobResult.Timeout);
                    }
                    break;
                }
                // An incoming access timeout ends with Timeout but does not hang up.
                case MTCallAccessTimeout: {
                    if (record.state == null) {
                        endCall(JobResult.Timeout);
                    }
                    break;
                }
            }
        } else {
            this.sendToParent(message);
        }
    }

    /**
     * The parameter holds the job result despite its name. Example: a Timeout with deliveredTime
     * 1000 and now 31000 gives partIndex 30000 and state AccessTimeout, or NoService if noService
     * is set.
     */
    public final void endCall(JobResult userCancel) {
        if (ended) return;
        // finish runs before the fields below are derived; it cancels the timers and, unless the
        // task was cancelled, sets networkType to the total elapsed time.
        if (mode != null) mode.finish();
        ended = true;
        // Fills in the start times when the mode never started, so the delays below are measured
        // from now and come out near zero.
        if(record.timestamp == null)
            record.setTimestamp(System.currentTimeMillis());
        if(record.sentTime == null)
            record.setSentTime(SystemClock.elapsedRealtime());
        // With no access status, the access time and status are derived from the job result alone.
        if (record.state == null) {
            if(userCancel == JobResult.Timeout) {
                // A timeout is measured from deliveredTime when that event arrived, otherwise from
                // sentTime.
                if(record.deliveredTime != null) {
                    record.setPartIndex((int) (SystemClock.elapsedRealtime() - record.deliveredTime));
                } else {
                    record.setPartIndex((int) (SystemClock.elapsedRealtime() - record.sentTime));
                }
                if(noService){
                    record.setState(CallStatus.NoService);
                } else  {
                    record.setState(CallStatus.AccessTimeout);
                }
            } else {
                // Any non-timeout result measures access from sentTime and maps CancelledUser to
                // UserAbort and anything else to UnknownError.
                record.setPartIndex((int)(SystemClock.elapsedRealtime() - record.sentTime));
                if(userCancel == JobResult.CancelledUser) {
                    record.setState(CallStatus.UserAbort);
                } else {
                    record.setState(CallStatus.UnknownError);
                }
            }
        } else if (record.errorCode == null) {
            if(record.timestamp == null)
                record.setTimestamp(0L);
            if(record.sentTime == null)
                record.setSentTime(0L);
            // The duration below subtracts partIndex, so it defaults to 0 when missing.
            if(record.partIndex == null)
                record.setPartIndex(0);
            // Duration is the time since start minus the access time. Example: sentTime 1000,
            // partIndex 4000 and now 65000 give attemptCount 60000.
            record.setAttemptCount((int)(SystemClock.elapsedRealtime()
                    - record.sentTime - record.partIndex));
            // The retainability status follows the job result: Timeout, CancelledUser, or
            // UnknownError for anything else.
            if (userCancel == JobResult.Timeout) {
                record.setErrorCode(RetainabilityStatus.TaskTimeout);
            } else if (userCancel == JobResult.CancelledUser) {
                record.setErrorCode(RetainabilityStatus.CancelledUser);
            } else {
                record.setErrorCode(RetainabilityStatus.UnknownError);
            }
        }
        // The parent first gets the idle event, then a read-only copy of the finished record, and
        // only then is the task stopped.
        sendToParent(new CallIdleEvent());
        sendToParent(new ReadOnlyRecord(record));
        log("--- CALL TEST END ---");
        log("--- mInitTimestamp:  " + record.sentTime);
        log("--- access_status:  " + record.state);
        log("--- access_time: " + record.partIndex);
        log("--- retainability_status: " + record.errorCode);
        log("--- duration " + record.attemptCount);
        log("--- total_call_duration: " + record.networkType);
        log("--- configured_call_duration: " + record.signalStrength);
        sendStop();
    }

    public final void log(String s) {
        context.logMessage("[#CallJobTask]: " + s);
    }

    /**
     * Waits for a call from one of the configured names, answers it, and measures every time from
     * the sentTime set in start.
     */
    public class IncomingCallMode extends CallMode {
        /**
         * accessTimer fires after maxCount and durationTimer after minCount; both are armed in
         * start.
         */
        public DelayedDispatch accessTimer;
        public DelayedDispatch durationTimer;
        public TelephonyManager telephony;
        public CallJobTask job;

        public IncomingCallMode(CallJobTask job) {
            super();
            this.job = job;
        }

        @Override
        public void finish() {
            // The timers are cancelled on every call, even a repeated one; the steps after the
            // finished check run only once.
            cancelTimer(CallJobTask.this, accessTimer);
            cancelTimer(CallJobTask.this, durationTimer);
            if (finished) return;
            finished = true;
            // Unregisters the phone listener with LISTEN_NONE so no more call-state messages are
            // dispatched.
            if (telephony != null && phoneListener.get() != null)
                telephony.listen(phoneListener.get(), PhoneStateListener.LISTEN_NONE);
            // cancelled belongs to the enclosing task; when it is set, the total duration is left
            // unset.
            if (cancelled) return;
            record.setNetworkType((int) (SystemClock.elapsedRealtime() -
                    (record.sentTime != null ? record.sentTime : 0)));
        }

        @Override
        public void setCallEndStatus(RetainabilityStatus status, long time) {
            // Duration since start minus the ring time gives the talk time. Example: ring at 5000
            // and end at 65000 after start give attemptCount 60000. Unlike the outgoing mode, this
            // overwrites an existing errorCode.
            long duration = time - (record.sentTime != null ? record.sentTime : 0);
            if (record.retryLimit != null) record.setAttemptCount((int) (duration - record.retryLimit));
            record.setErrorCode(status);
        }

        @Override
        public void onModemEvent(CallEventType modemEvent, long time) {
            // Locks the mode while the record is updated and the job may be ended.
            synchronized (this) {
                // cases are CallEventType ordinals
                switch (modemEvent.ordinal()) {
                    // These ordinals end the job with Ok retainability, but only after a
                    // successful answer; before that they are ignored.
                    case 4:
                    case 5: {
                        if (!answered) break;
                        setCallEndStatus(RetainabilityStatus.Ok, time);
                        job.endCall(JobResult.Ok);
                        break;
                    }
                    // Ignored until answered. Records IncomingRejected unless access is already
                    // Ok, then ends the job.
                    case 20: {
                        if (!answered) break;
                        if (record.state != CallStatus.Ok) {
                            setAccessStatus(CallStatus.IncomingRejected, time);
                        }
                        job.endCall(JobResult.Ok);
                        break;
                    }
                    // Unlike the case above, this runs even when the call was not answered; it
                    // records IncomingMissed unless access is already Ok.
                    case 21: {
                        if (record.state != CallStatus.Ok) {
                            setAccessStatus(CallStatus.IncomingMissed, time);
                        }
                        job.endCall(JobResult.Ok);
                        break;
                    }
                    case 2: {
                        log("MTC INCOMING");
                        // Stored so the ringing handler can use it as the answer timestamp.
                        incomingTime = time;
                        break;
                    }
                    case 3: {
                        // Sets access Ok and records the ring time, which later duration values
                        // subtract.
                        setAccessStatus(CallStatus.Ok, time);
                        recordRingTime(time);
                        break;
                    }
                    case 12: {
                        // Records a Drop and ends the job with Ok.
                        setCallEndStatus(RetainabilityStatus.Drop, time);
                        job.endCall(JobResult.Ok);
                        break;
                    }
                    case 26: {
                        setCallEndStatus(RetainabilityStatus.UnknownError, time);
                        job.endCall(JobResult.UnknownError);
                        break;
                    }
                    // Sets access Fail and records the ring time before recording a Drop, so the
                    // duration can still be derived.
                    case 13:
                    case 14: {
                        setAccessStatus(CallStatus.Fail, time);
                        recordRingTime(time);
                        setCallEndStatus(RetainabilityStatus.Drop, time);
                        job.endCall(JobResult.Ok);
                        break;
                    }
                    case 16:
                    case 17:
                    case 18: {
                        setAccessStatus(CallStatus.Fail, time);
                        job.endCall(JobResult.Ok);
                        break;
                    }
                    // Any ordinal not listed sets both statuses to UnknownError and ends the job
                    // with UnknownError.
                    default:
                        setAccessStatus(CallStatus.UnknownError, time);
                        setCallEndStatus(RetainabilityStatus.UnknownError, time);
                        job.endCall(JobResult.UnknownError);
                }
            }
        }

        public final void recordRingTime(long time) {
            // Only the first call sets it: the time from start to the event, later used as the
            // ring-to-answer offset.
            if (record.retryLimit == null) {
                record.setRetryLimit((int) (time - (record.sentTime != null ? record.sentTime : 0)));
            }
        }

        @Override
        public void setAccessStatus(CallStatus status, long time) {
            // The first access status wins. The delay is clamped at 0, so a timestamp before
            // sentTime, such as 800 against 1000, gives 0.
            if (record.state != null) return;
            int delay = (int) (time - (record.sentTime != null ? record.sentTime : 0));
            if (delay <= 0) delay = 0;
            record.setPartIndex(delay);
            record.setState(status);
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void start() {
            // start sets running, so onProgress does not start the mode again.
            finished = false;
            running = true;
            // Stores the configured duration as minCount times 1000.
            record.setSignalStrength(request.minCount * 1000);
            telephony = (TelephonyManager) context.context.getSystemService(Context.TELEPHONY_SERVICE);
            // phoneListener is set just before StartEvent is dispatched, and start only runs after
            // started is set; if the reference is still empty, no call-state or service-state
            // callbacks are registered.
            if (phoneListener.get() != null && telephony != null)
                telephony.listen(phoneListener.get(),
                        PhoneStateListener.LISTEN_CALL_STATE
                                | PhoneStateListener.LISTEN_SERVICE_STATE);
            log("--- MTC START ---");
            // Wall-clock and elapsed start times are taken after the listener is registered; every
            // later delay is measured from sentTime.
            record.setTimestamp(System.currentTimeMillis());
            record.setSentTime(SystemClock.elapsedRealtime());
            // Both timers start together here, unlike the outgoing mode, where the duration timer
            // starts on a later modem event.
            accessTimer = new DelayedDispatch(job, request.maxCount,
                    new TimeoutEvent(TimeoutType.MTCallAccessTimeout));
            durationTimer = new DelayedDispatch(job, request.minCount,
                    new TimeoutEvent(TimeoutType.MTCallDurationEnd));
            log("Awaiting call from " + request.names.toString());
        }
    }

    /**
     * Places a call to the first configured name. Access and duration are measured from
     * deliveredTime once that modem event arrives, and from sentTime before it.
     */
    public class OutgoingCallMode extends CallMode {
        public DelayedDispatch accessTimer;
        public DelayedDispatch durationTimer;
        public CallJobTask job;

        public OutgoingCallMode(CallJobTask job) {
            super();
            this.job = job;
        }

        @Override
        public void finish() {
            // The timers are cancelled on every call; the rest runs only once and is skipped if
            // the task was cancelled.
            cancelTimer(CallJobTask.this, accessTimer);
            cancelTimer(CallJobTask.this, durationTimer);
            if (finished) return;
            finished = true;
            if (cancelled) return;
            // Records NoService as the access status if service was lost before any status was
            // set.
            if (noService && record.state == null) {
                record.setState(CallStatus.NoService);
            }
            record.setNetworkType((int) (SystemClock.elapsedRealtime() -
                    (record.sentTime != null ? record.sentTime : 0)));
        }

        @Override
        public void setCallEndStatus(RetainabilityStatus status, long timestamp) {
            // The first retainability status wins. attemptCount is only set when deliveredTime and
            // retryLimit are both known, as timestamp minus deliveredTime minus retryLimit;
            // example: delivered 2000, retryLimit 3000, end 65000 give 60000.
            if (record.errorCode != null) return;
            if (record.deliveredTime != null) {
                long duration = timestamp - record.deliveredTime;
                if (record.retryLimit != null) {
                    record.setAttemptCount((int) (duration - record.retryLimit));
                }
            }
            record.setErrorCode(status);
        }

        @Override
        public void onModemEvent(CallEventType modemEvent, long time) {
            // cases are CallEventType ordinals
            switch (modemEvent.ordinal()) {
                // Sets this access status and ends the job.
                case 9: {
                    setAccessStatus(CallStatus.CancelAfterNoAlerting, time);
                    job.endCall(JobResult.Ok);
                    break;
                }
                case 1: {
                    // Sets access Ok without ending the job, so a later event or timer must end
                    // it.
                    setAccessStatus(CallStatus.Ok, time);
                    break;
                }
                case 10: {
                    setAccessStatus(CallStatus.BBusy, time);
                    job.endCall(JobResult.Ok);
                    break;
                }
                case 3: {
                    // Besides access Ok, stores the first delay since deliveredTime as retryLimit,
                    // which later duration values subtract.
                    setAccessStatus(CallStatus.Ok, time);
                    if (record.retryLimit == null && record.deliveredTime != null) {
                        record.setRetryLimit((int) (time - record.deliveredTime));
                    }
                    break;
                }
                case 12: {
                    setCallEndStatus(RetainabilityStatus.Drop, time);
                    job.endCall(JobResult.Ok);
                    break;
                }
                case 8: {
                    // This case and the one at 467 both record CancelledUser retainability; this
                    // one reports Ok as the job result, the other CancelledUser.
                    setCallEndStatus(RetainabilityStatus.CancelledUser, time);
                    job.endCall(JobResult.Ok);
                    break;
                }
                case 4: {
                    setCallEndStatus(RetainabilityStatus.Ok, time);
                    job.endCall(JobResult.Ok);
                    break;
                }
                case 5: {
                    setCallEndStatus(RetainabilityStatus.CancelledUser, time);
                    job.endCall(JobResult.CancelledUser);
                    break;
                }
                case 7: {
                    setAccessStatus(CallStatus.UserAbort, time);
                    job.endCall(JobResult.Ok);
                    break;
                }
                case 0: {
                    // Marks the reference point for access and duration, and starts the duration
                    // timer only from here, so the outgoing duration counts from this event rather
                    // than from start.
                    record.setDeliveredTime(time);
                    durationTimer = new DelayedDispatch(job, request.minCount,
                            new TimeoutEvent(TimeoutType.MOCallDurationEnd));
                    break;
                }
                case 11: {
                    setCallEndStatus(RetainabilityStatus.NoAnswer, time);
                    job.endCall(JobResult.Ok);
                    break;
                }
                case 22: {
                    setCallEndStatus(RetainabilityStatus.BReject, time);
                    job.endCall(JobResult.Ok);
                    break;
                }
                case 13:
                case 14: {
                    setAccessStatus(CallStatus.Fail, time);
                    // Sets the ring offset and a Drop only when no retainability status exists
                    // yet, so an earlier outcome is kept.
                    if (record.errorCode == null) {
                        if (record.deliveredTime != null && record.retryLimit == null) {
                            record.setRetryLimit((int) (time - record.deliveredTime));
                        }
                        setCallEndStatus(RetainabilityStatus.Drop, time);
                    }
                    job.endCall(JobResult.Ok);
                    break;
                }
                case 16:
                case 17:
                case 18: {
                    setAccessStatus(CallStatus.Fail, time);
                    job.endCall(JobResult.Ok);
                    break;
                }
                case 24: {
                    // Sets only the access status here, and only the retainability status in the
                    // next case; both end the job with an Ok result.
                    setAccessStatus(CallStatus.UnknownError, time);
                    job.endCall(JobResult.Ok);
                    break;
                }
                case 25: {
                    setCallEndStatus(RetainabilityStatus.UnknownError, time);
                    job.endCall(JobResult.Ok);
                    break;
                }
                // Any ordinal not listed sets both statuses to UnknownError and ends the job with
                // UnknownError.
                default:
                    setAccessStatus(CallStatus.UnknownError, time);
                    setCallEndStatus(RetainabilityStatus.UnknownError, time);
                    job.endCall(JobResult.UnknownError);
                    break;
            }
        }

        @Override
        public void setAccessStatus(CallStatus status, long time) {
            // The first status wins. From deliveredTime the delay is not clamped; from sentTime it
            // is clamped at 0. Example: sentTime 1000 and time 4500 give partIndex 3500.
            if (record.state != null) return;
            int delay;
            if (record.deliveredTime != null) {
                delay = (int) (time - record.deliveredTime);
            } else {
                delay = (int) (time - (record.sentTime != null ? record.sentTime : 0));
                if (delay < 0) delay = 0;
            }
            record.setPartIndex(delay);
            record.setState(status);
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void start() {
            finished = false;
            running = true;
            // With no configured names the mode is marked running but no timer is armed and no
            // call is placed.
            if (request.names.size() == 0) return;
            record.setSignalStrength(request.minCount * 1000);
            record.setText(request.names.get(0));
            log("--- MOC START ---");
            record.setTimestamp(System.currentTimeMillis());
            record.setSentTime(SystemClock.elapsedRealtime());
            // The access timer is armed before dialing, so a dial that fails silently still ends
            // through the timeout.
            accessTimer = new DelayedDispatch(job, request.maxCount,
                    new TimeoutEvent(TimeoutType.MOCallAccessTimeout));
            // When the task is both cancelled and its child finished, it returns with the access
            // timer armed and places no call.
            if (cancelled && childFinished) return;
            String number = request.names.get(0);

            // Valid means non-blank and every character accepted by PhoneNumberUtils.isDialable.
            boolean valid = number != null && number.trim().length() != 0;

            if (valid) {
                int len = number.length();
                for (int i = 0; i < len; i++) {
                    if (!PhoneNumberUtils.isDialable(number.charAt(i))) {
                        valid = false;
                        break;
                    }
                }
            }

            if (valid) {
                log("Calling " + request.names.get(0));
                // Uses the same lock as answerCall, so dialing and answering never overlap.
                synchronized (dialer) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + request.names.get(0)));
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context
                        // that is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dialer.context.startActivity(intent);
                    } catch (Exception e) {
                        // the access timeout will end the job
                    }
                }
            } else {
                log(request.names.get(0) + " is not a valid phone number");
                // For an invalid number both statuses are set up front, so endCall's fill-in
                // branches skip and the result stays UnknownError.
                cancelTimer(CallJobTask.this, accessTimer);
                cancelTimer(CallJobTask.this, durationTimer);
                record.setState(CallStatus.UnknownError);
                record.setErrorCode(RetainabilityStatus.UnknownError);
                endCall(JobResult.UnknownError);
            }
        }
    }

    /**
     * Dispatched by the mode's main-looper runnable; receiving it sets started.
     */
    public static class StartEvent extends Message {}

    /**
     * Carries a TelephonyManager call state and the number reported with it.
     */
    public static class CallStateChangedEvent extends Message {
        public int state;
        public String number;

        public CallStateChangedEvent(int state, String number) {
            this.state = state;
            this.number = number;
        }
    }

    /**
     * A modem event with its elapsed-realtime timestamp; the task forwards it to the current mode.
     */
    public static class ModemEventReceived extends Message {
        public CallEventType modemEvent;
        public long time;

        public ModemEventReceived(CallEventType modemEvent, long time) {
            this.modemEvent = modemEvent;
            this.time = time;
        }
    }

    public static class EmptyEvent extends Message {

    }

    /**
     * Received from a child; it sets connected, and its flag is copied into noService.
     */
    public static class CallStateEvent extends Message {
        public boolean accepted = false;

        public CallStateEvent(boolean accepted) {
            this.accepted = accepted;
        }
    }

    public static class NoServiceEvent extends Message {}

    public static class CallIdleEvent extends Message {}

    /**
     * Accepts null so a mode can cancel a timer it never created, such as the outgoing duration
     * timer.
     */
    public static void cancelTimer(CallJobTask task, DelayedDispatch timer) {
        if(timer == null)
            return;
        timer.cancel();
    }

    /**
     * Dispatched by answerCall with the answer outcome and the timestamp to record as access time.
     */
    public static class AnswerResultEvent extends Message {
        public boolean answered = false;
        public long timestamp;

        public AnswerResultEvent(boolean success, long timestamp) {
            answered = success;
            this.timestamp = timestamp;
        }
    }

    /**
     * The MO types are armed by the outgoing mode and the MT types by the incoming mode;
     * onSelfMessage handles each of them.
     */
    public enum TimeoutType { MOCallAccessTimeout, MOCallDurationEnd, MTCallAccessTimeout, MTCallDurationEnd }

    public static class TimeoutEvent extends Message {
        public TimeoutType type;

        public TimeoutEvent(TimeoutType type) { this.type = type; }
    }

    /**
     * Shared state for both modes. Constructing one posts work to the main looper that creates the
     * phone listener and then dispatches StartEvent, which marks the task as started.
     */
    public abstract class CallMode implements CallModeCallbacks {
        public boolean finished = false, running = false;
        /**
         * Written on the main thread and read by start and finish, hence the atomic reference.
         */
        public AtomicReference<PhoneStateMonitor> phoneListener = new AtomicReference<>();

        public CallMode() {
            // Creating the listener on the main looper means its callbacks are delivered on that
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable startRunnable = new Runnable() {
                @Override
                public void run() {
                    phoneListener.set(new PhoneStateMonitor());
                    dispatch(new StartEvent());
                }
            };
            handler.post(startRunnable);
        }
    }

    /**
     * The operations the task calls on whichever mode is active.
     */
    public interface CallModeCallbacks {
        void finish();
        void setCallEndStatus(RetainabilityStatus status, long timestamp);
        void onModemEvent(CallEventType modemEvent, long time);
        void setAccessStatus(CallStatus status, long timestamp);
        boolean isRunning();
        void start();
    }

    /**
     * Turns telephony callbacks into self-dispatched messages so that they are handled in
     * onSelfMessage.
     */
    public class PhoneStateMonitor extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String number) {
            dispatch(new CallStateChangedEvent(state, number));
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            int state = serviceState.getState();
            // Emergency-only, out-of-service and power-off each count as no service; other states
            // are ignored, so nothing here clears noService.
            if (state == ServiceState.STATE_EMERGENCY_ONLY
                    || state == ServiceState.STATE_OUT_OF_SERVICE
                    || state == ServiceState.STATE_POWER_OFF) {
                dispatch(new NoServiceEvent());
            }
        }
    }

    /**
     * Accepts the caller if any configured entry ends with the caller ID or the caller ID ends
     * with it, so an entry with a country prefix matches a caller ID without one, and the reverse.
     */
    public void answerCall(long time, String callIDFromCaller) {
        boolean accepted = false;
        for (int i = 0, iLen = request.names.size(); i < iLen; i++) {
            if (request.names.get(i).endsWith(callIDFromCaller) || callIDFromCaller.endsWith(request.names.get(i))) {
                accepted = true;
                break;
            }
        }
        if (accepted) {
            record.setText(callIDFromCaller);
            log("Answering call");
            boolean success = false;
            // try each way of answering in turn until one works
            synchronized (dialer) {
                // NoSuchMethodError is caught as well, so the fallback runs when the first answer
                // method is not available at runtime.
                try {
                    dialer.answer();
                    success = true;
                } catch (NoSuchMethodError | Exception e) {
                    try {
                        dialer.answerFallback();
                        success = true;
                    } catch (Exception e2) {
                        try {
                            dialer.answerLastResort();
                            success = true;
                        } catch (Exception e3) {
                            success = false;
                        }
                    }
                }
            }
            // answered is set before dispatching, so incoming-mode events that check it see the
            // outcome even before the AnswerResultEvent is handled.
            answered = success;
            dispatch(new AnswerResultEvent(success, time));
        } else {
            log("Caller ID not present in accepted list for this job, rejecting call");
            // A rejected caller is hung up, but the job goes on waiting for the access timeout or
            // another call.
            dialer.hangUp();
        }
    }

}
