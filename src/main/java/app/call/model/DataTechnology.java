/*
 * Names the data bearer in use and converts it between several forms.
 * fromAndroidNetworkTypeDownlink reads Android TelephonyManager network types. toBitmask writes a
 * single-bit int mask and fromAndroidNetworkType reads it back. TechnologyGeneration gives a
 * coarse generation, and toString gives short lowercase labels. Every constant comes back
 * unchanged after toBitmask followed by fromAndroidNetworkType. The telephony mapping yields only
 * some of the constants.
 */
package app.call.model;

import android.telephony.TelephonyManager;

import app.core.SdkCore;

public enum DataTechnology {

    Gprs,
    Edge,
    UmtsR99,
    Hsdpa,
    Hsupa,
    HspaPlus,
    Wifi,
    HspaDC,
    Lte,
    None,
    Unknown,
    Idle,
    _1xRTT,
    EvDO;

    /**
     * Coarse grouping whose labels read "2G", "3G", "4G" and so on.
     */
    public enum TechnologyGeneration {
        _2g,
        _3g,
        _4g,
        _unknown,
        Wifi,
        None;

        public static TechnologyGeneration fromDataTechnology(DataTechnology dataTechnology) {
            // A null technology counts as None, not as _unknown.
            if (dataTechnology == null) {
                return None;
            }
            switch (dataTechnology) {
                case Gprs:
                case Edge:
                case _1xRTT:
                    return _2g;
                case UmtsR99:
                case Hsdpa:
                case Hsupa:
                case HspaPlus:
                case HspaDC:
                // Idle and EvDO are grouped with 3G here, while _1xRTT counts as 2G.
                case Idle:
                    return _3g;
                case EvDO:
                    return _3g;
                case Lte:
                    return _4g;
                case Unknown:
                    return _unknown;
                case Wifi:
                    return Wifi;
                // Only None reaches this default.
                default:
                    return None;
            }
        }

        @Override
        public String toString() {
            switch (this) {
                case _2g:
                    return "2G";
                case _3g:
                    return "3G";
                case _4g:
                    return "4G";
                case _unknown:
                    return "Unknown";
                case Wifi:
                    return "Wifi";
                case None:
                    return "none";
            }
            // Reachable only if a constant is added without a matching case.
            throw new RuntimeException();
        }
    }

    /**
     * Equal values match, and None and Unknown match each other, so None.isCompatibleWith(Unknown)
     * is true. Any other differing pair, e.g. Lte and Wifi, is false.
     */
    public boolean isCompatibleWith(DataTechnology other) {
        if (this == other) {
            return true;
        } else if ((this == None || this == Unknown) && (other == None || other == Unknown)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each technology gets its own bit, so several can be ORed into one mask and tested. None is 0
     * and adds nothing, and null and Unknown both give bit 24.
     */
    public static int toBitmask(DataTechnology technology) {
        if (technology == null) {
            return 1 << 24;
        }
        switch (technology) {
            case Gprs:
                return 1 << 0;
            case Edge:
                return 1 << 1;
            case UmtsR99:
                return 1 << 2;
            case Hsdpa:
                return 1 << 3;
            case Hsupa:
                return 1 << 4;
            case HspaPlus:
                return 1 << 5;
            case Wifi:
                return 1 << 6;
            case HspaDC:
                return 1 << 7;
            case Lte:
                return 1 << 8;
            case None:
                return 0;
            case Idle:
                return 1 << 9;
            case _1xRTT:
                return 1 << 10;
            case EvDO:
                return 1 << 11;


            default: {
                return 1 << 24;
            }
        }
    }

    /**
     * Decodes a toBitmask value through fromAndroidNetworkType; null gives None, and 256 (1 << 8)
     * gives Lte.
     */
    public static DataTechnology fromNullableAndroidNetworkType(Integer networkType) {
        if (networkType == null) {
            return None;
        }
        return fromAndroidNetworkType(networkType);
    }

    /**
     * HSPA, HSDPA and HSUPA all become Hsdpa, and the CDMA/EVDO/eHRPD family becomes EvDO. The
     * literal 30 becomes HspaPlus. Hsupa, HspaDC, Idle and Wifi are never returned by this method.
     */
    public static DataTechnology fromAndroidNetworkTypeDownlink(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return Unknown;

            case TelephonyManager.NETWORK_TYPE_GPRS:
                return Gprs;

            case TelephonyManager.NETWORK_TYPE_EDGE:
                return Edge;

            case TelephonyManager.NETWORK_TYPE_UMTS:
                return UmtsR99;

            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return Hsdpa;

            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case 30:
                return HspaPlus;

            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return _1xRTT;

            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return EvDO;


            case TelephonyManager.NETWORK_TYPE_LTE:
                return Lte;

            // Unmapped types are logged and returned as None, unlike NETWORK_TYPE_UNKNOWN, which
            // yields Unknown; this path dereferences SdkCore.instance and its log manager.
            default: {
                SdkCore.instance.logManager.defaultTarget.log(String.format("DataTechnology not implemented in DataTechnology.fromAndroidNetworkTypeDownlink mapping: %d", networkType));
                return None;
            }
        }
    }

    // Decodes a value produced by toBitmask
    public static DataTechnology fromAndroidNetworkType(int networkType) {
        switch (networkType) {

            case 0:
                return None;

            case 1 << 0:
                return Gprs;

            case 1 << 1:
                return Edge;

            case 1 << 2: {
                return UmtsR99;
            }

            case 1 << 3:
                return Hsdpa;

            case 1 << 4:
                return Hsupa;

            case 1 << 5:
                return HspaPlus;

            case 1 << 6:
                return Wifi;

            case 1 << 7:
                return HspaDC;

            case 1 << 8:
                return Lte;

            case 1 << 9:
                return Idle;

            case 1 << 10:
                return _1xRTT;

            case 1 << 11:
                return EvDO;

            // Any value other than one known single bit decodes to Unknown, e.g. a combined mask
            // such as 3 or the 1 << 24 that toBitmask gives for null.
            default: {
                return Unknown;
            }
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case _1xRTT:
                return "1xrtt";
            case Edge:
                return "edge";
            case EvDO:
                return "evdo";
            case Gprs:
                return "gprs";
            case Hsdpa:
                return "hsdpa";
            case HspaDC:
                return "hspa+dc";
            case HspaPlus:
                return "hspa+";
            case Hsupa:
                return "hsupa";
            case Idle:
                return "idle";
            case Lte:
                return "lte";
            case UmtsR99:
                return "umts-r99";
            case Wifi:
                return "wifi";
            // None and Unknown both print as an empty string.
            default:
                return "";

        }
    }
}
