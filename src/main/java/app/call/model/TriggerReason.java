/*
 * Reasons that can trigger an action, each with a numeric code. getCode and fromCode convert
 * between the two so that every constant comes back unchanged.
 */
package app.call.model;

public enum TriggerReason {
    OneButton,
    Feedback,
    DroppedCall,
    FailedCall,
    Manual,
    ChangeProfile,
    ChangeLicense,
    ChangeMode,
    BackgroundDisabled,
    ApplicationUpdate,
    ProcessKill,
    SystemShutdownHard,
    SystemShutdown,
    Scheduled,
    Unknown,
    Sms;

    public static TriggerReason fromCode(int code) {
        // Code 15 has no case and falls to the default, which still yields Unknown, the constant
        // getCode maps to 15. Codes 0, negative values and anything above 16 also give Unknown.
        switch (code) {
            case 1:
                return OneButton;
            case 2:
                return Feedback;
            case 3:
                return DroppedCall;
            case 4:
                return FailedCall;
            case 5:
                return Manual;
            case 6:
                return ChangeProfile;
            case 7:
                return ChangeLicense;
            case 8:
                return ChangeMode;
            case 9:
                return BackgroundDisabled;
            case 10:
                return ApplicationUpdate;
            case 11:
                return ProcessKill;
            case 12:
                return SystemShutdownHard;
            case 13:
                return SystemShutdown;
            case 14:
                return Scheduled;
            case 16:
                return Sms;
            default:
                return Unknown;
        }
    }

    /**
     * Codes run from 1 to 16 in declaration order, with Unknown at 15 before Sms at 16, e.g.
     * Scheduled is 14. A null reason throws NullPointerException from the switch.
     */
    public static int getCode(TriggerReason reason) {
        switch (reason) {
            case OneButton:
                return 1;
            case Feedback:
                return 2;
            case DroppedCall:
                return 3;
            case FailedCall:
                return 4;
            case Manual:
                return 5;
            case ChangeProfile:
                return 6;
            case ChangeLicense:
                return 7;
            case ChangeMode:
                return 8;
            case BackgroundDisabled:
                return 9;
            case ApplicationUpdate:
                return 10;
            case ProcessKill:
                return 11;
            case SystemShutdownHard:
                return 12;
            case SystemShutdown:
                return 13;
            case Scheduled:
                return 14;
            case Unknown:
                return 15;
            case Sms:
                return 16;
            default:
                return 15;
        }
    }
}
