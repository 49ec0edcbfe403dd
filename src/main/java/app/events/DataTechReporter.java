/*
 * Report writer for PDP events: when details are shown, it adds downlink and uplink
 * data-technology keys from the bucket's stable snapshot, null-safe, and then appends the event's
 * own detail list.
 */
package app.events;

import app.traffic.stats.TrafficTracker.Bucket;

public class DataTechReporter extends EventReport {

	public DataTechReporter(PdpEvent event, long startTime, boolean useEventTimestamp) {
		super(event, startTime, useEventTimestamp);
	}

	@Override
	public void appendDetails(Bucket bucket, boolean showDetails) {
		if (showDetails) {
			String downlink = bucket.stable != null && bucket.stable.accuracyClass != null
					? bucket.stable.accuracyClass.toString()
					: null;
			if (hasDetails) {
				appendKeyValue("DOWNLINK_DATA_TECH", downlink);
			}
			String uplink = bucket.stable != null && bucket.stable.trafficClass != null
					? bucket.stable.trafficClass.toString()
					: null;
			if (hasDetails) {
				appendKeyValue("UPLINK_DATA_TECH", uplink);
			}
		}
		// This runs even when showDetails is false, and the cast holds because the constructor
		// accepts only a PdpEvent.
		appendList(((PdpEvent) event).getDetailList());
	}

}
