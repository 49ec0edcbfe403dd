package app.events;

import app.call.model.DataTechnology;
import app.analytics.CommonUtils;
import app.core.SdkCore;
import app.traffic.stats.TrafficTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GeneralEventReport extends EventReport {

    public GeneralEventReport(UserFeedbackEvent event) {
        // userPresent comes from the current monitor flag. A flag that changed since the event was
        // created can trigger the one-time presence correction.
        super(event, 0, SdkCore.monitorActive);
    }

    @Override
    public void appendDetails(TrafficTracker.Bucket pp, boolean hasDetails) {
        if ( hasDetails ) {
            // Network technology used for downlink and uplink transfers.
            DataTechnology accessClass = pp.stable.accuracyClass;
            String downlinkDataTech = null;
            if ( accessClass != null ) {
                downlinkDataTech = accessClass.toString();
            }

            appendKeyValue("DOWNLINK_DATA_TECH", downlinkDataTech);
            accessClass = pp.stable.trafficClass;
            String uplinkDataTech = null;
            if ( accessClass != null ) {
                uplinkDataTech = accessClass.toString();
            }
            appendKeyValue("UPLINK_DATA_TECH", uplinkDataTech);
        }

        // Times are formatted in GMT. The explicit reported time is preferred over the one derived
        // from the event timestamp.
        SimpleDateFormat sdf = CommonUtils.createGmtDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String time;
        if ( event.reportedTimestamp != null ) {
            time = sdf.format( new Date( event.reportedTimestamp ) );
            appendKeyValue("REPORTED_TIMESTAMP", time + " (GMT)");
        } else {
            time = sdf.format( new Date( event.getTimestampMillis() ) );
            appendKeyValue("REPORTED_TIMESTAMP", time + " (GMT)");
        }

        // The event's own location wins. The bucket fix is used only when details are allowed, and
        // it may still write empty values.
        if ( event.latitude != null && event.longitude != null ) {
            appendKeyValue("REPORTED_LATITUDE", event.latitude);
            appendKeyValue("REPORTED_LONGITUDE", event.longitude);
        } else {
            if ( hasDetails ) {
                appendKeyValue("REPORTED_LATITUDE", latitude);
            }
            if ( hasDetails ) {
                appendKeyValue("REPORTED_LONGITUDE", longitude);
            }
        }

        // indoor is set from a primitive in the EventInfo constructor, so it is non-null unless
        // reassigned.
        if ( event.indoor ) {
            appendKeyValue("ENVIRONMENT", "indoor");
        } else {
            appendKeyValue("ENVIRONMENT", "outdoor");
        }
    }

    public void setDescription(String description) {
        if ( description != null && description.length() > 0 ) {
            // Spaces become underscores here, and appendRaw later replaces any semicolons with
            // spaces.
            description = description.replaceAll(" ", "_");

            // The cast holds because the only constructor takes a UserFeedbackEvent.
            UserFeedbackEvent ue = (UserFeedbackEvent ) event;
            // OtherEvent feedback is written under EVENT, and all other types under DESCRIPTION.
            if ( ue.feedbackType == FeedbackType.OtherEvent ) {
                appendKeyValue("EVENT", description);
            } else {
                appendKeyValue("DESCRIPTION", description);
            }
        }
    }

}
