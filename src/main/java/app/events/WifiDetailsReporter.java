/*
 * Report writer for network events. Wi-Fi connect events get live Wi-Fi link values, and roaming
 * events get network identity values from the bucket. A Wi-Fi disconnect adds nothing.
 */
package app.events;

import android.net.wifi.WifiInfo;
import app.core.SdkCore;
import app.traffic.stats.TrafficTracker.Bucket;

public class WifiDetailsReporter extends EventReport {

	public WifiDetailsReporter(NetworkEvent event, long startTime, boolean useEventTimestamp) {
		super(event, startTime, useEventTimestamp);
	}

	@Override
	public void appendDetails(Bucket bucket, boolean showDetails) {
		switch (((NetworkEvent) event).type) {
		case WifiConnectivityOn:
			// These values are read from WifiManager when the report is built, not when the event
			// occurred, and this branch ignores showDetails and hasDetails.
			final WifiInfo wifiInfo = SdkCore.instance.environment.connectivityMonitor.wifiManager.getConnectionInfo();
			final int rssi = wifiInfo.getRssi();
			final int linkSpeed = wifiInfo.getLinkSpeed();
			final String bssid = wifiInfo.getBSSID();
			// An RSSI at or below -200 is reported as null, while -65, for example, is kept. A
			// negative link speed, which Android uses for unknown, is also reported as null.
			appendKeyValue("RSSI", rssi > -200 ? rssi : null);
			appendKeyValue("MAC", wifiInfo.getMacAddress());
			appendKeyValue("LINK_SPEED", linkSpeed >= 0 ? linkSpeed : null);
			appendKeyValue("IP", SdkCore.instance.environment.connectivityMonitor.getWifiIpAddress());
			// an all-zero BSSID means no access point is known
			appendKeyValue("BSSID", "00:00:00:00:00:00".equals(bssid) ? null : bssid);
			break;
		case WifiConnectivityOff:
			break;
		case RoamingAttached:
		case RoamingDetached:
			// Roaming values are added only when both showDetails and hasDetails hold, and
			// come from the bucket's stable snapshot.
			if (showDetails) {
				final Integer mcc = bucket.stable.signalLevel;
				if (hasDetails) {
					appendKeyValue("MCC", mcc);
				}
				final Integer mnc = bucket.stable.signalStrength;
				if (hasDetails) {
					appendKeyValue("MNC", mnc);
				}
				final String operatorName = bucket.stable.networkName;
				if (hasDetails) {
					appendKeyValue("OPERATOR_NAME", operatorName);
				}
				final String simOperator = bucket.stable.deviceId;
				if (hasDetails) {
					appendKeyValue("SIM_OPERATOR", simOperator);
				}
			}
			break;
		default:
			break;
		}

	}

}
