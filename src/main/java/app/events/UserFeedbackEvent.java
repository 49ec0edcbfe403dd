/*
 * User-reported call or data problem, carrying a feedback type, a call type and an optional
 * free-text comment. toString maps the feedback type to a USER FEEDBACK label.
 */
package app.events;

import com.google.android.gms.maps.model.LatLng;
import app.util.StringBuilders;

public class UserFeedbackEvent extends EventInfo {

    public final FeedbackType feedbackType;

    public enum CallType {
        Voice,
        Data;

        private CallType() {
        }
    }

    public final UserFeedbackEvent.CallType callType;
    public final String comment;

    /**
     * Short form: passes only the timestamp to EventInfo and leaves comment null.
     */
    public UserFeedbackEvent(long timestamp, FeedbackType feedbackType, UserFeedbackEvent.CallType callType) {
        super(timestamp);
        this.feedbackType = feedbackType;
        this.callType = callType;
        this.comment = null;
    }

    /**
     * Full form: forwards duration, location and detectSpeed to EventInfo, and passes true in the
     * slot that ServiceEvent fills from updateMobileLocation.
     */
    public UserFeedbackEvent(long timestamp, FeedbackType feedbackType, UserFeedbackEvent.CallType callType, Long duration, LatLng location, boolean detectSpeed, String comment) {
        super(timestamp, duration, location, detectSpeed, true);
        this.feedbackType = feedbackType;
        this.callType = callType;
        this.comment = comment;
    }

    public String toString() {
        switch(this.feedbackType) {
            case DropCall:
                return "USER FEEDBACK: Drop call";
            case EchoInCall:
                return "USER FEEDBACK: Echo in call";
            case ImpossibleToHear:
                return "USER FEEDBACK: Impossible to hear";
            case ImpossibleToCall:
                return "USER FEEDBACK: Impossible to call";
            case SlowConnection:
                return "USER FEEDBACK: Slow connection";
            case ImpossibleToConnect:
                return "USER FEEDBACK: Impossible to connect";
            case DataConnectionDropped:
                return "USER FEEDBACK: Data connection dropped";
            case BadVideoQuality:
                return "USER FEEDBACK: Bad video quality";
            // OtherEvent gets the bare prefix with no description.
            case OtherEvent:
                return "USER FEEDBACK";
            // Any FeedbackType without a case here throws, and a null feedbackType fails at the
            // switch.
            default:
                throw new RuntimeException(StringBuilders.newBuilder("Unknown feedback event:").append(this.feedbackType.name()).toString());
        }
    }
}
