package ch.dorlevan.meltemex.lib;

import android.os.SystemClock;

import app.core.SdkCore;
import app.events.GeneralEventReport;
import app.events.UserFeedbackEvent;
import app.events.UserFeedbackEvent.CallType;

import ch.dorlevan.meltemex.lib.util.TypesHelper;

import com.google.android.gms.maps.model.LatLng;

/**
 * Representation of user feedback
 * 
 */

public class UserFeedback
{
	public String description;
	public GeneralEventReport feedbackBuilder;
	public UserFeedbackEvent coreFeedback;

    /**
     * Creates a UserFeedback object
     * @param feedbackType user feedback type
     */
    public UserFeedback(Types.UserFeedbackType feedbackType) {
        // With a null description, the builder's description is never set.
        this(feedbackType, null);
    }

	/**
	 * Add custom parameter
	 * 
	 * @param name name of the parameter
	 * @param value value of the parameter
	 */
	public void addParam(String name, String value) {
		feedbackBuilder.appendKeyValue(name, value);
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns location for this UserFeedback
	 */
	public Location getLocation() {
		// The feedback's own coordinates win only when both latitude and longitude are set.
		// Otherwise the builder's location is returned.
		if ((coreFeedback.latitude != null) && (coreFeedback.longitude != null)) { 
			return new Location(coreFeedback.latitude, coreFeedback.longitude, coreFeedback.accuracy);
		} else {
			return new Location(feedbackBuilder.latitude, feedbackBuilder.longitude, feedbackBuilder.accuracy);			
		}
	}

    /**
     * Returns timestamp for this UserFeedback
     */
    public long getTimestamp() {
        // A timestamp given through setTimestamp overrides the event's own timestamp.
        if (coreFeedback.reportedTimestamp != null) {
            return coreFeedback.reportedTimestamp;
        } else {
            return coreFeedback.getTimestampMillis();
        }
    }

    /**
     * @return the user feedback category
     */
    public Types.UserFeedbackCategory getUserFeedbackCategory() {
        return TypesHelper.getUserFeedbackCategoryFromCore(coreFeedback.callType);
    }

    /**
     * @return the user feedback type
     */
    public Types.UserFeedbackType getUserFeedbackType() {
        return TypesHelper.getUserFeedbackTypeFromCore(coreFeedback.feedbackType);
    }

	/**
	 * location must be non-null. Latitude, longitude and accuracy are copied as given, including
	 * nulls.
	 */
	public void setLocation(Location location) {
		coreFeedback.latitude = location.getLatitude();
		coreFeedback.longitude = location.getLongitude();
		coreFeedback.accuracy = location.getAccuracy();
	}

    /**
     * Sets the timestamp for this UserFeedback
     * @param timestamp Real-time report timestamp in milliseconds
     */
    public void setTimestamp(long timestamp)  {
        // Without an SdkCore instance, the timestamp is silently ignored.
        SdkCore core = SdkCore.instance;
        if (core != null) {
            coreFeedback.reportedTimestamp = timestamp;
        }
    }

    /**
     * Creates a UserFeedback object
     *
     * @param feedbackType user feedback type
     * @param feedbackDescription user feedback description
     */
    public UserFeedback(Types.UserFeedbackType feedbackType, String feedbackDescription) {
        this.description = feedbackDescription;

        // set call type based on feedback type
        CallType callType = CallType.Voice;

        // Only these four feedback types are reported as Data. Every other type stays Voice.
        if (feedbackType == Types.UserFeedbackType.BadVideoQuality || feedbackType == Types.UserFeedbackType.ImpossibleToConnect ||
        feedbackType == Types.UserFeedbackType.SlowConnection || feedbackType == Types.UserFeedbackType.DataConnectionDropped) {
            callType = CallType.Data;
        }

        // The event's creation time is the time since boot, from elapsedRealtime.
        this.coreFeedback = new UserFeedbackEvent(SystemClock.elapsedRealtime(), TypesHelper.getUserFeedbackTypeFromSdk(feedbackType), callType);
        feedbackBuilder = new GeneralEventReport(coreFeedback);
        if (feedbackDescription != null) {
            // set description if set
            feedbackBuilder.setDescription(feedbackDescription);
        }
    }

    /**
     * Creates a UserFeedback object
     *
     * @param feedbackType user feedback type
     * @param feedbackDescription user feedback description
     * @param feedbackTimestamp user feedback creation timestamp
     * @param feedbackLocation user feedback location
     * @param useLastKnownLocation flag specifying if feedbackLocation should be used or the lastest location reported by the device
     */
    public UserFeedback(Types.UserFeedbackType feedbackType, String feedbackDescription, Long feedbackTimestamp, Location feedbackLocation, boolean useLastKnownLocation) {
        this.description = feedbackDescription;

        // default to Voice
        CallType callType = CallType.Voice;

        if (feedbackType == Types.UserFeedbackType.BadVideoQuality || feedbackType == Types.UserFeedbackType.ImpossibleToConnect ||
         feedbackType == Types.UserFeedbackType.SlowConnection || feedbackType == Types.UserFeedbackType.DataConnectionDropped) {
            // allow data-only related feedback
            callType = CallType.Data;
        }

        LatLng coreLocation = null;
        // if a current location is set, use it
        if ((feedbackLocation != null) && (feedbackLocation.getLatitude() != null) && (feedbackLocation.getLongitude() != null)) {
            coreLocation = new LatLng(feedbackLocation.getLatitude(), feedbackLocation.getLongitude());
        }

        this.coreFeedback = new UserFeedbackEvent(
                SystemClock.elapsedRealtime(),
                TypesHelper.getUserFeedbackTypeFromSdk(feedbackType),
                callType,
                feedbackTimestamp, // pass the timestamp set by the caller
                coreLocation,
                useLastKnownLocation,
                feedbackDescription);

        feedbackBuilder = new GeneralEventReport(coreFeedback);

        // set provided description on the event
        feedbackBuilder.setDescription(feedbackDescription);

        // also store the description as an extra
        coreFeedback.addExtra("DESCRIPTION", feedbackDescription);
    }
}
