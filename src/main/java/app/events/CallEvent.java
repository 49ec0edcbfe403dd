package app.events;

/**
 * A call state change. toString maps each event type to a fixed label.
 */
public class CallEvent extends EventInfo {

    public boolean unexpected = false;

    // Unique identifier for the call.
    public int callId = -1;

    // The type of the call event.
    public CallEventType eventType;

    public CallEvent(long timestamp, CallEventType eventType) {
        // A callId of -1 marks an event without a call id, and CallEventReport omits CALL_ID for
        // it.
        this(-1, timestamp, eventType);
    }

    public CallEvent(int callId, long timestamp, CallEventType type) {
        this(callId, timestamp, null, type);
    }

    public CallEvent(int callId, long timestamp, Long reportedTimestamp, CallEventType type) {
        // Call events carry no location, are marked outdoor, and are sendable.
        super(timestamp, reportedTimestamp, null, false, true);

        this.unexpected = false;

        this.callId = callId;
        eventType = type;
    }

    @Override
    public String toString() {
        String m = "";
        if ( unexpected ) {
            m = "Unexpected ";
        }

        // Dialing, Incoming, the unknown types and MulticallDetected never get the "Unexpected "
        // prefix. A null eventType throws NullPointerException at the switch.
        switch ( eventType ) {
            case Dialing:
                return "DIALING";

            case Alerting:
                return m + "ALERTING";

            case Incoming:
                return "INCOMING";

            case Active:
                return m + "ACTIVE";

            case DisconnectNormal:
                return m + "DISCONNECT: Normal";

            case DisconnectLocal:
                return m + "DISCONNECT: Local";

            case DisconnectIdle:
                return m + "DISCONNECT: IDLE";

            case UserAborted:
                return m + "DISCONNECT: User aborted";

            case CancelledUser:
                return m + "DISCONNECT: Cancelled by user";

            case CancelAfterNoAlerting:
                return m + "DISCONNECT: Cancelled by user after no alerting";

            case B_Busy:
                return m + "B BUSY";

            case NoAnswer:
                return m + "DISCONNECT: No answer/Out of order";

            case DisconnectDrop:
            case DisconnectOutOfService:
            case DisconnectCongestion:
            case DisconnectDestOutOfOrder:
                return m + "DISCONNECT: DROP";

            case FailedCall:
            case FailedCallOutOfService:
            case FailedCallCongestion:
            case FailedCallDestOutOfOrder:
                return m + "FAILED CALL";

            case IncomingRejected:
                return m + "INCOMING REJECTED";

            case IncomingMissed:
                return m + "INCOMING MISSED";

            case B_Reject:
                return m + "B REJECT";

            case UnknownEventD:
                return "UNKNOWN CALL EVENT D";

            case UnknownEventA:
                return "UNKNOWN CALL EVENT A";

            case UnknownEventI:
                return "UNKNOWN CALL EVENT I";

            case UnknownEvent:
                return "UNKNOWN CALL EVENT";

            case MulticallDetected:
                return "MULTICALL detected";
        }

        // Reached only for a type with no case above, so every new CallEventType needs a case
        // here.
        throw new RuntimeException("Unknown call event:" + eventType.name());
    }

}
