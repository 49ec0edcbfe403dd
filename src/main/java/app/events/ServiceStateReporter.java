/*
 * Report writer for service events. When details are shown, it adds data-technology keys from the
 * bucket's stable snapshot. For operator and roaming events, it also adds network identity values.
 */
package app.events;

import app.core.SdkCore;
import app.traffic.stats.TrafficTracker.Bucket;

public class ServiceStateReporter extends EventReport {

	/**
	 * Uses a startTime of 0 and the global SdkCore.useEventTimestamps setting.
	 */
	public ServiceStateReporter(ServiceEvent event) {
		super(event, 0L, SdkCore.useEventTimestamps);
	}

	public ServiceStateReporter(ServiceEvent event, long startTime, boolean useEventTimestamp) {
		super(event, startTime, useEventTimestamp);
	}

	public ServiceStateReporter(ServiceEvent event, boolean useEventTimestamp) {
		this(event, 0, useEventTimestamp);
	}

	@Override
	public void appendDetails(Bucket bucket, boolean showDetails) {
		if (showDetails) {
			// bucket.stable is dereferenced without a null check, so callers must pass a bucket
			// that has a stable snapshot.
			String downlink = bucket.stable.accuracyClass != null ? bucket.stable.accuracyClass.toString() : null;
			if (hasDetails) {
				appendKeyValue("DOWNLINK_DATA_TECH", downlink);
			}
			String uplink = bucket.stable.trafficClass != null ? bucket.stable.trafficClass.toString() : null;
			if (hasDetails) {
				appendKeyValue("UPLINK_DATA_TECH", uplink);
			}

			// OperatorNotSupported adds MCC and MNC, and the two roaming types also add
			// OPERATOR_NAME and SIM_OPERATOR. Other types add nothing here, and a null type throws
			// at the switch.
			switch (((ServiceEvent) event).type) {
			case OperatorNotSupported:
				if (hasDetails) {
					appendKeyValue("MCC", bucket.stable.signalLevel);
				}
				if (hasDetails) {
					appendKeyValue("MNC", bucket.stable.signalStrength);
				}
				break;
			case RoamingActivated:
			case RoamingDeactivated:
				if (hasDetails) {
					appendKeyValue("MCC", bucket.stable.signalLevel);
				}
				if (hasDetails) {
					appendKeyValue("MNC", bucket.stable.signalStrength);
				}
				if (hasDetails) {
					appendKeyValue("OPERATOR_NAME", bucket.stable.networkName);
				}
				if (hasDetails) {
					appendKeyValue("SIM_OPERATOR", bucket.stable.deviceId);
				}
				break;
			}
		}
	}

}
