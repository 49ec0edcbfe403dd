package app.events;

/**
 * The problem a user reports. Stored as codes 10 to 18 in declaration order.
 */
public enum FeedbackType {
    DropCall,
    EchoInCall,
    ImpossibleToHear,
    ImpossibleToCall,
    SlowConnection,
    ImpossibleToConnect,
    DataConnectionDropped,
    BadVideoQuality,
    OtherEvent;

    public static int toCode(FeedbackType type) {
        return 10 + type.ordinal();
    }
}
