package app.events;

/**
 * Defines the types of events that are emitted by the call monitor as a call changes state.
 */
public enum CallEventType {

    /// <summary>
    /// Call tracker detects that a call is dialed. The call request was accepted from the UI.
    /// </summary>
    Dialing,

    /// <summary>
    /// Others are ringing. ALERTING information (OUTGOING).
    /// </summary>
    Alerting,

    /// <summary>
    /// Incoming call arrived!
    /// </summary>
    Incoming,

    /// <summary>
    /// A call has become active.
    /// </summary>
    Active,

    /// <summary>
    /// A normal call-disconnect occurred.
    /// </summary>
    DisconnectNormal,

    /// <summary>
    /// Call released by subscriber.
    /// </summary>
    DisconnectLocal,

    /// <summary>
    /// Call timeout at the B subscriber side.
    /// </summary>
    DisconnectIdle,

    /// <summary>
    /// Call released by local (field) dial-cancel action.
    /// </summary>
    UserAborted,

    /// <summary>
    /// Call cancelled by local (field) dial-cancel action.
    /// </summary>
    CancelledUser,

    /// <summary>
    /// Call cancelled by local(field) dial - cancel action, but A party did not send an ALERTING info before.
    /// </summary>
    CancelAfterNoAlerting,

    /// <summary>
    /// Call released by B party BUSY.
    /// </summary>
    B_Busy,

    /// <summary>
    /// Call released by either network or B party in case of call expired
    /// </summary>
    NoAnswer,

    /// <summary>
    /// Various causes for call drop (disconnect).
    /// </summary>
    DisconnectDrop,
    /**
     * These three share the "DISCONNECT: DROP" label with DisconnectDrop in CallEvent.toString.
     */
    DisconnectOutOfService,
    DisconnectCongestion,
    DisconnectDestOutOfOrder,

    // A call request from the local user was rejected by the network.
    // The user gets a call failure.
    FailedCall,
    /**
     * These are rendered as "FAILED CALL", like FailedCall.
     */
    FailedCallOutOfService,
    FailedCallCongestion,
    FailedCallDestOutOfOrder,

    /**
     * Every constant needs a case in CallEvent.toString, which throws for unlisted types.
     */
    IncomingRejected,
    IncomingMissed,

    B_Reject,

    /// <summary>
    /// Unknown call related event.
    /// </summary>
    UnknownEvent,

    /**
     * Like UnknownEvent, these are labeled without the "Unexpected " prefix.
     */
    UnknownEventD,
    UnknownEventA,
    UnknownEventI,

    /// <summary>
    /// Detected multiple calls.
    /// </summary>
    MulticallDetected
}
