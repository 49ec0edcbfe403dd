/*
 * Session lifecycle and app on/off events, each with a lowercase underscore label.
 */
package app.call.model;

public enum SessionEvent {
    Connecting,
    Connected,
    Disconnecting,
    Disconnected,
    SessionStart,
    SessionEnd,
    PartStart,
    PartEnd,
    AppOn,
    SystemShutdown,
    AppOff;

    @Override
    public String toString() {
        // Every constant has a case here, so the empty-string default is reached only by a
        // constant added without one. Labels are snake case, e.g. PartStart gives "part_start" and
        // SystemShutdown gives "system_shutdown".
        switch (this) {
            case Connected:
                return "connected";
            case Connecting:
                return "connecting";
            case Disconnected:
                return "disconnected";
            case Disconnecting:
                return "disconnecting";
            case PartStart:
                return "part_start";
            case PartEnd:
                return "part_end";
            case SessionStart:
                return "session_start";
            case SessionEnd:
                return "session_end";
            case AppOn:
                return "app_on";
            case AppOff:
                return "app_off";
            case SystemShutdown:
                return "system_shutdown";
            default:
                return "";

        }
    }
}
