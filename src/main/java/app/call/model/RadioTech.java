package app.call.model;

import android.telephony.TelephonyManager;

/**
 * Radio access generation. RadioStateMonitor and PassiveSessionManager branch on the ordinals
 * 0 to 2, so _2g, _3g and _4g must stay first and in this order.
 */
public enum RadioTech {
	_2g,
	_3g,
	_4g,
	None,
	Unknown;

	/**
	 * NETWORK_TYPE_UNKNOWN (0) gives None; types that are not listed give Unknown.
	 */
	public static RadioTech fromAndroidNetworkType(int networkType) {
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return None;
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return _2g;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			case 30: // raw network type value, also treated as 3G
				return _3g;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return _4g;
			default:
				return Unknown;
		}
	}

	/**
	 * A null code stays null; an unknown code gives Unknown.
	 */
	public static RadioTech fromValue(Integer value) {
		if (value == null) return null;
		switch (value) {
			case 2: return _2g;
			case 3: return _3g;
			case 4: return _4g;
			case 0: return None;
		}
		return Unknown;
	}

	public static Integer toValue(RadioTech tech) {
		if (tech == null) return null;
		switch (tech) {
			case _2g: return 2;
			case _3g: return 3;
			case _4g: return 4;
			case None: return 0;
		}
		return 99;
	}

	@Override
	public String toString() {
		switch (this) {
			case _2g: return "2G";
			case _3g: return "3G";
			case _4g: return "4G";
			case None: return "None";
		}
		return "Unknown";
	}
}
