package app.events;

import android.os.SystemClock;

import app.core.SdkCore;
import app.device.agent.PassiveSessionManager;
import app.service.ServiceLogic;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds information about the event to be tracked, in order to assist in listeners and timestamp correction.
 */
public class EventInfo {

    /**
     * Expected in SystemClock.elapsedRealtime milliseconds, not in wall-clock time.
     */
    public final long timestamp;
    public final long referenceTime;
    public final long referenceOffset;

    /**
     * Contains the UTC timestamp, when the event was reported.
     * It might differ from the actual event timestamp.
     */
    public Long reportedTimestamp;

    // Geo location of the event and its accuracy.
    public Double latitude;
    public Double longitude;
    public Double accuracy;

    public Boolean indoor;

    // True if the event may be reported with details.
    public boolean sendable;

    // If the UI was present at the time the event was created.
    public boolean userPresent;
    // Set once userPresent has been corrected after the event was created.
    public boolean activityCorrected;

    public boolean dirty;

    // Which clock keys the event in the session log: elapsed session time or the time it was received.
    public boolean usesElapsedTime;
    public boolean usesReceivedTime;

    public List<String> extras;

    public long offsetMillis;

    public EventInfo(long timestamp) {
        this(timestamp, null, null, false, true);
    }

    public EventInfo(long timestamp, Long reportedEventStamp, LatLng location, boolean indoor, boolean sendable) {


        // Sanity check.
        long tmpTime = timestamp + 1000 * 60 * 60 * 24 * 7; // Test with 7 days in the past.
        // A value within seven days of the current wall-clock time, or later, is taken to be
        // wall-clock time and logged as an error, but the event is still built. Seven days is
        // 604,800,000 ms, which fits in an int.
        if ( tmpTime > System.currentTimeMillis() ) {
            SdkCore.instance.logManager.defaultTarget.log("  ******* ERROR ******* [EventInfo] currentTimeMillis is not allowed. If you are using " +
                    "System.currentTimeMillis(), you should be using SystemClock.elapsedRealtime()");
            SdkCore.instance.logManager.defaultTarget.log("                        Source event from: " +
                    getClass().getSimpleName() + " (provided: " + timestamp +
                    ", elapsedReal: " + SystemClock.elapsedRealtime() + ", currentMillis: " + System.currentTimeMillis() + ")");
        }

        ServiceLogic service = SdkCore.instance.defaultService.gpsSink;
        // Reference values are taken when the event is created and kept for getTimestampMillis.
        referenceTime = service.zeroTimestamp;
        referenceOffset = service.startElapsed;
        this.timestamp = timestamp;

        extras = new ArrayList<>();
        this.sendable = sendable;
        // userPresent starts from the monitor flag, and EventReport may correct it once.
        userPresent = SdkCore.monitorActive;
        if ( reportedEventStamp != null ) {
            reportedTimestamp = reportedEventStamp;
        }

        if ( location != null ) {
            latitude = location.latitude;
            longitude = location.longitude;
            // A given location always gets a fixed accuracy of 20.0.
            accuracy = 20.0;
        }

        this.indoor = indoor;

        getTimestampMillis();

        // Stays 0 when no passive session manager exists.
        this.offsetMillis = 0;
        PassiveSessionManager sm = SdkCore.instance.defaultService.flushTarget;
        if ( sm != null ) {
            this.offsetMillis = sm.convertElapsed( timestamp );
        }
    }

    public long getTimestampMillis() {
        // referenceTime cancels out, leaving userTime minus referenceOffset in seconds. For
        // example, timestamp 125,400 with referenceOffset 100 gives startMillis + 25,000 + 400.
        long userTime = (timestamp / 1000);
        long timestampAdjusted = (referenceTime - referenceOffset) + (userTime - referenceTime);
        return ( (SdkCore.instance.defaultService.gpsSink.startMillis) + (timestampAdjusted) * 1000 + (timestamp % 1000) );
    }

    public void addExtra(String entry, Object value) {
        // An empty key is dropped, and a null value is stored as "key=".
        if ( entry.length() == 0 ) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(entry);
        builder.append("=");
        builder.append((value == null) ? "" : String.valueOf(value));
        extras.add(builder.toString());
    }

}
