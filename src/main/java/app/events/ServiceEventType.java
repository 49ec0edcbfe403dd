/*
 * Kinds of service and device lifecycle events, each rendered by toString as a fixed upper-case
 * label that ServiceEvent uses. All 35 constants have a case, so the default throws only for a
 * constant added without a label.
 */
package app.events;

import app.util.StringBuilders;

/**
 * Declared without explicit values, so each constant's ordinal follows this declaration order.
 */
public enum ServiceEventType {
    SetPreferredNetworkType,
    SystemShutdown,
    SystemStart,
    BackgroundMonitoringEnabled,
    BackgroundMonitoringDisabled,
    BatteryLow,
    OperatorNotSupported,
    SystemShutdownHard,
    ProcessKilled,
    UpgradeVersion,
    UserProfileChange,
    MemoryLow,
    BatteryDrainage,
    FirmwareChanged,
    OsChanged,
    ApnChanged,
    DataEnabled,
    DataDisabled,
    TetheringEnabled,
    TetheringDisabled,
    RoamingActivated,
    RoamingDeactivated,
    SimStatusChanged,
    ApplicationUpdated,
    ApplicationInstalled,
    VpnActivated,
    VpnDeactivated,
    HighTemperatureStarted,
    HighTemperatureFinished,
    ApplicationUninstalled,
    SessionEnd,
    LowAvailableStorage,
    DataPlanLimitReached,
    DataPlanThresholdReached,
    MemoryLowOut;

    private ServiceEventType() {
    }

    /**
     * The case order differs from the declaration order; only the label given to each constant
     * matters. Most labels are the name split into upper-case words, so BatteryLow gives "BATTERY
     * LOW", but several differ as noted below.
     */
    public String toString() {
        switch(this) {
            case SetPreferredNetworkType:
                return "SET PREFERRED NETWORK TYPE";
            case SystemShutdown:
                return "SYSTEM SHUTDOWN";
            case SystemShutdownHard:
                return "SYSTEM SHUTDOWN HARD";
            case SystemStart:
                return "SYSTEM START";
            case BackgroundMonitoringEnabled:
                return "BACKGROUND MONITORING ENABLED";
            case BackgroundMonitoringDisabled:
                return "BACKGROUND MONITORING DISABLED";
            case BatteryLow:
                return "BATTERY LOW";
            case OperatorNotSupported:
                return "OPERATOR NOT SUPPORTED";
            case ProcessKilled:
                return "PROCESS KILLED";
            // UpgradeVersion uses a label that does not follow its constant name.
            case UpgradeVersion:
                return "MELTEMEX VERSION UPGRADE";
            // MemoryLow and MemoryLowOut pair up as "MEMORY WARNING IN" and "MEMORY WARNING OUT".
            case MemoryLow:
                return "MEMORY WARNING IN";
            case BatteryDrainage:
                return "BATTERY DRAINAGE";
            // FirmwareChanged and OsChanged render with UPDATED rather than CHANGED, and OsChanged
            // spells out OPERATING SYSTEM.
            case FirmwareChanged:
                return "FIRMWARE UPDATED";
            case OsChanged:
                return "OPERATING SYSTEM UPDATED";
            case ApnChanged:
                return "APN CHANGED";
            case DataEnabled:
                return "DATA ENABLED";
            case DataDisabled:
                return "DATA DISABLED";
            case TetheringEnabled:
                return "TETHERING ENABLED";
            case TetheringDisabled:
                return "TETHERING DISABLED";
            case RoamingActivated:
                return "ROAMING ACTIVATED";
            case RoamingDeactivated:
                return "ROAMING DEACTIVATED";
            case SimStatusChanged:
                return "SIM STATUS CHANGED";
            // UserProfileChange renders in the past tense as "USER PROFILE CHANGED".
            case UserProfileChange:
                return "USER PROFILE CHANGED";
            case ApplicationUpdated:
                return "APPLICATION UPDATED";
            case ApplicationInstalled:
                return "APPLICATION INSTALLED";
            case VpnActivated:
                return "VPN ACTIVATED";
            case VpnDeactivated:
                return "VPN DEACTIVATED";
            // Both high-temperature labels insert the word STATE.
            case HighTemperatureStarted:
                return "HIGH TEMPERATURE STATE STARTED";
            case HighTemperatureFinished:
                return "HIGH TEMPERATURE STATE FINISHED";
            case ApplicationUninstalled:
                return "APPLICATION UNINSTALLED";
            // This is the only label joined with an underscore instead of a space.
            case SessionEnd:
                return "SESSION_END";
            case LowAvailableStorage:
                return "LOW AVAILABLE STORAGE";
            // Both data-plan labels drop the word REACHED.
            case DataPlanLimitReached:
                return "DATA PLAN LIMIT";
            case DataPlanThresholdReached:
                return "DATA PLAN THRESHOLD";
            case MemoryLowOut:
                return "MEMORY WARNING OUT";
            default:
                throw new RuntimeException(StringBuilders.newBuilder("Unknown system event:").append(this.name()).toString());
        }
    }
}
