package app.events;

import app.call.model.LocationFixMeta;
import app.call.model.LocationProvider;
import app.call.model.RadioTech;
import app.core.AppFlavor;
import app.core.SdkCore;
import app.traffic.stats.TrafficTracker;

import ch.dorlevan.meltemex.core.persistence.entities.Client;

import java.util.List;

/**
 * Provides a report format, which processes bucket details and builds up the string values.
 */
public class EventReport {

    /**
     * Holds semicolon-separated fields, and appendRaw keeps semicolons out of values.
     */
    public StringBuilder buffer;

    public EventInfo event;

    // Values correspond directly to the traffic cache.
    public Integer signalStrengthA;
    public Integer signalStrengthB;
    public Integer signalStrengthC;
    public Integer signalStrengthD;

    public Double latitude;
    public Double longitude;
    public Double accuracy;
    public LocationProvider provider;
    public LocationFixMeta locationType;

    public Integer dataStatus;
    public Integer voiceStatus;

    public Integer signal2g;
    public Integer signal3g;
    public Integer signal4g;

    public Long simTimestamp;
    public String userId;
    public String operatorName;
    public Integer simSlot;

    public RadioTech radioType;
    public Boolean roaming;

    public Integer mcc;
    public Integer mnc;
    public Double altitudeMeters;

    public Integer batteryLevel;
    public Integer cpu;
    public String usedAppName;

    public boolean hasDetails;

    public EventReport(EventInfo event, long simTimestamp, boolean userPresent) {
        buffer = new StringBuilder();
        this.event = event;

        SdkCore config = SdkCore.instance;
        // All details come from the single current bucket at construction time.
        TrafficTracker.Bucket pp = config.ticker.current;

        // Presence is corrected at most once per event, and only when simTimestamp is 0 or 1.
        if ( userPresent != this.event.userPresent && !this.event.activityCorrected ) {
            // Here, we double-check, in case the user presence changed.
            if ( simTimestamp <= 1 ) {
                try {
                    this.event.userPresent = userPresent;
                    this.event.activityCorrected = true;
                    config.logManager.defaultTarget.log("Correct user_activity parameter. User present: " +
                            this.event.userPresent + ". Event: " + this.event.toString());
                } catch (Exception e) {
                    ;
                }
            }
        }

        // Details need both a sendable event and a present user, checked after the correction
        // above.
        hasDetails = this.event.sendable && this.event.userPresent;

        if ( hasDetails ) {
            TrafficTracker.LocationFix fix = pp.locationFix;
            if ( fix != null ) {
                latitude  = fix.latitude;
                longitude = fix.longitude;
                accuracy  = fix.accuracy;
                provider  = fix.provider;
                locationType  = fix.fixMeta;
            } else {
                // Without a fix, the location fields are cleared to null.
                latitude  = longitude = accuracy = null;
                provider = null;
                locationType = null;
            }

            signalStrengthA = pp.stable.signalLevel;
            signalStrengthB = pp.stable.signalStrength;
            signalStrengthC = pp.stable.technologyId;
            signalStrengthD = pp.stable.signalQuality;
        }

        Client cr = config.repositories.clientService.getCurrentClient();
        if ( cr != null ) {
            userId = cr.getUserId();
        } else {
            userId = null;
        }

        batteryLevel = config.environment.batteryMonitor.getBatteryLevel();
        cpu = pp.sessionCount;
        usedAppName = pp.foregroundProcess;

        if ( hasDetails ) {

            RadioTech rat = pp.stable.radioType;

            if ( rat != null ) {
                radioType = rat;
            }

            dataStatus = pp.stable.signalQuality;
            voiceStatus = pp.stable.technologyId;

            if ( hasDetails ) {
                // Each per-technology field is set only when the current radio type matches, so at
                // most one of the three is non-null.
                signal2g = null;
                Integer v = pp.signalStrength;
                if ( v != null && rat == RadioTech._2g ) {
                    signal2g = v;
                }

                signal3g = null;
                v = pp.band;
                if ( v != null && rat == RadioTech._3g ) {
                    signal3g = v;
                }

                signal4g = null;
                v = pp.accuracyClass;
                if ( v != null && rat == RadioTech._4g ) {
                    signal4g = v;
                }
            }

            final AppFlavor flavor = SdkCore.appFlavor;
            {
                simTimestamp = pp.uploadBytes;
                simSlot = config.environment.connectivityMonitor.getSimSlot();
                roaming = config.environment.connectivityMonitor.isRoaming();
                mnc = pp.stable.signalStrength;
                mcc = pp.stable.signalLevel;
                operatorName = pp.stable.networkName;

                TrafficTracker.LocationFix fix = pp.locationFix;
                if ( fix != null ) {
                    altitudeMeters = fix.speed;
                }
            }

        }

        // Runs inside the constructor, so subclass overrides execute before the subclass's own
        // field initializers. Details come before the event extras in the buffer.
        appendDetails(pp, hasDetails);
        appendList( event.extras );
    }

    public final void appendRaw(String value) {
        if ( value == null || value.length() == 0 ) {
            return;
        }

        // The first value has no leading separator. Semicolons inside values become spaces, so
        // "a;b" is stored as "a b".
        if ( buffer.length() == 0 ) {
            buffer.append(value.replace(";", " "));
        } else {
            buffer.append(";").append(value.replace(";", " "));
        }
    }

    public final void appendKeyValue(String key, Object value) {
        if ( key == null || key.length() == 0 ) {
            return;
        }

        // A null value yields "key=" with an empty value, while an empty or null key writes
        // nothing.
        StringBuilder builder = new StringBuilder();
        builder.append(key);
        builder.append("=");
        builder.append((value == null) ? "" : String.valueOf(value));
        appendRaw(builder.toString());
    }

    /**
     * Hook for subclasses; the base report adds nothing.
     */
    public void appendDetails(TrafficTracker.Bucket pp, boolean hasDetails) {

    }

    public void appendList(List<String> list) {
        if ( list == null ) {
            return;
        }

        for ( String k : list ) {
            appendRaw(k);
        }
    }

    /**
     * Same as appendKeyValue.
     */
    public void addField(String key, Object value) {
        appendKeyValue(key, value);
    }

    public Boolean getUserPresent() {
        return event.userPresent;
    }

}
