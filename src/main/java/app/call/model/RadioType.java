/*
 * Sorts an Android telephony network type into a radio family, GSM or CDMA, with separate None and
 * Unknown values, and gives each an upper-case label.
 */
package app.call.model;

import android.telephony.TelephonyManager;

import app.core.SdkCore;

public enum RadioType {
    GSM,
    CDMA,
    None,
    Unknown;

    public static RadioType fromAndroidNetworkType(int networkType) {
        switch (networkType) {
            // For 0 the result depends on global SdkCore state read at call time: None only when
            // SdkCore.enabled is true and aDeviceIsBusy is false, otherwise Unknown.
            case 0:
                return (SdkCore.enabled && !SdkCore.aDeviceIsBusy)
                        ? RadioType.None
                        : RadioType.Unknown;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            // LTE and the literal 30 are grouped with the GSM family, and TD-SCDMA goes with CDMA.
            // iDEN and any unlisted type give Unknown.
            case TelephonyManager.NETWORK_TYPE_LTE:
            case 30:
                return GSM;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return CDMA;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return Unknown;
            default: {
                return Unknown;
            }
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case CDMA:
                return "CDMA";
            case GSM:
                return "GSM";
            case None:
                return "None";
            case Unknown:
                return "Unknown";
            default:
                return "";

        }
    }
}
