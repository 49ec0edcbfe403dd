/*
 * Maps integer SIM state codes from the Android TelephonyManager constants to an enum, and prints
 * each value back as the matching constant's name.
 */
package app.call.model;

import android.telephony.TelephonyManager;

public enum SimState {
    Absent,
    NetworkLocked,
    PinRequired,
    PukRequired,
    Ready,
    Unknown;

    /**
     * A null input returns null, not Unknown. Any code not listed below, such as
     * SIM_STATE_NOT_READY, falls through to Unknown.
     */
    public static SimState fromValue(Integer valueInt) {
        if (valueInt == null) {
            return null;
        }
        int value = valueInt;
        switch (value) {
            case TelephonyManager.SIM_STATE_ABSENT: return Absent;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED: return NetworkLocked;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED: return PinRequired;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED: return PukRequired;
            case TelephonyManager.SIM_STATE_READY: return Ready;
            default: return Unknown;
        }
    }

    /**
     * This text differs from name(), so valueOf(toString()) throws IllegalArgumentException. For
     * example, Ready prints as SIM_STATE_READY but only "Ready" parses back.
     */
    @Override
    public String toString() {
        switch (this) {
            case Absent: return "SIM_STATE_ABSENT";
            case NetworkLocked: return "SIM_STATE_NETWORK_LOCKED";
            case PinRequired: return "SIM_STATE_PIN_REQUIRED";
            case PukRequired: return "SIM_STATE_PUK_REQUIRED";
            case Ready: return "SIM_STATE_READY";
            default: return "SIM_STATE_UNKNOWN";
        }
    }
}
