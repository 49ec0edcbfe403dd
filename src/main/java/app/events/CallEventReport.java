package app.events;

import app.call.model.DataTechnology;
import app.traffic.stats.TrafficTracker;

public class CallEventReport extends EventReport {

    public CallEventReport(CallEvent event, boolean userPresent) {
        // Reports with simTimestamp 0 and the given userPresent.
        super(event, 0, userPresent);
    }

    public CallEventReport(CallEvent event, long simTimestamp) {
        super(event, simTimestamp, true);
    }

    @Override
    public void appendDetails(TrafficTracker.Bucket pp, boolean hasDetails) {
        // The cast holds because both constructors take a CallEvent. This runs from the base
        // constructor.
        CallEvent ce = (CallEvent ) event;

        // -1 is the default for events without a call id, so CALL_ID is left out.
        if ( ce.callId != -1 ) {
            appendKeyValue("CALL_ID", ce.callId);
        }

        if (hasDetails) {
            // Network technology used for downlink and uplink transfers.
            DataTechnology accessClass = pp.stable.accuracyClass;
            String downlinkDataTech = (accessClass != null ? accessClass.toString() : null);
            appendKeyValue("DOWNLINK_DATA_TECH", downlinkDataTech);
            accessClass = pp.stable.trafficClass;
            String uplinkDataTech = (accessClass != null ? accessClass.toString() : null);
            appendKeyValue("UPLINK_DATA_TECH", uplinkDataTech);
        }
    }

}
