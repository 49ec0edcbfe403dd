/*
 * Stores one user feedback report as a row identified jointly by install id, session id and a
 * String timestamp, together with location, free text and two coded categories. Plain fields go
 * straight through the inherited get and set. The two category fields are translated on the way in
 * and out. The call type maps to and from the integers 1, 2 and 99, and the feedback event is
 * written through FeedbackType.toCode and read back by an explicit switch over codes 10 to 18.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import app.events.FeedbackType;
import app.events.UserFeedbackEvent;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class FeedbackReport extends Entity {
	/**
	 * Three columns carry id = true, so a row is identified by the triple of install id, session
	 * id and timestamp; changing any one of them changes the row's identity.
	 */
	@Column(name = "install_id", type = Column.Type.String, id = true)
	public static final Object INSTALL_ID = new Object();
	@Column(name = "session_id", type = Column.Type.Integer, id = true)
	public static final Object SESSION_ID = new Object();
	/**
	 * The timestamp here is a String column, not a Long as in DeviceStats and HourlyDeviceStats.
	 */
	@Column(name = "timestamp", type = Column.Type.String, id = true)
	public static final Object TIMESTAMP = new Object();
	
	@Column(name = "feedback_type", type = Column.Type.Integer)
	public static final Object FEEDBACK_TYPE = new Object();
	@Column(name = "feedback_event", type = Column.Type.Integer)
	public static final Object FEEDBACK_EVENT = new Object();
	
	@Column(name = "latitude", type = Column.Type.Double)
	public static final Object LATITUDE = new Object();
	@Column(name = "longitude", type = Column.Type.Double)
	public static final Object LONGITUDE = new Object();
	@Column(name = "horizontalAccuracy", type = Column.Type.Double)
	public static final Object HORIZONTAL_ACCURACY = new Object();
	
	@Column(name = "description", type = Column.Type.String)
	public static final Object DESCRIPTION = new Object();
	
	
	public String getInstallId() {
		return (String) get(INSTALL_ID);
	}

	public void setInstallId(String installId) {
		set(INSTALL_ID, installId);
	}
	
	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public void setSessionId(Integer sessionId) {
		set(SESSION_ID, sessionId);
	}
	
	public String getTimestamp() {
		return (String) get(TIMESTAMP);
	}

	public void setTimestamp(String timestamp) {
		set(TIMESTAMP, timestamp);
	}
	
	public Double getLatitude() {
		return (Double) get(LATITUDE);
	}

	public void setLatitude(Double latitude) {
		set(LATITUDE, latitude);
	}
	
	public Double getLongitude() {
		return (Double) get(LONGITUDE);
	}

	public void setLongitude(Double longitude) {
		set(LONGITUDE, longitude);
	}
	
	public Double getHorizontalAccuracy() {
		return (Double) get(HORIZONTAL_ACCURACY);
	}

	public void setHorizontalAccuracy(Double horizontalAccuracy) {
		set(HORIZONTAL_ACCURACY, horizontalAccuracy);
	}
	
	public String getDescription() {
		return (String) get(DESCRIPTION);
	}

	public void setDescription(String description) {
		set(DESCRIPTION, description);
	}
	
	/**
	 * Voice becomes 1, Data becomes 2, and every other call type becomes 99; a null argument
	 * throws NullPointerException at the switch, since switching on an enum dereferences it.
	 */
	public void setFeedbackType(UserFeedbackEvent.CallType feedbackType){
		int eventType = 99;
		switch(feedbackType){
		case Voice:
			eventType = 1;
			break;
		case Data:
			eventType = 2;
			break;
		default:
			eventType = 99;
		}
		set(FEEDBACK_TYPE, eventType);
	}

	public UserFeedbackEvent.CallType getFeedbackType(){
		
		// Unboxing the stored Integer into an int means an unset or null value throws
		// NullPointerException before the switch is reached.
		int eventCategoryCode = (Integer) get(FEEDBACK_TYPE);
		switch (eventCategoryCode) {

		case 1:
			return UserFeedbackEvent.CallType.Voice;
		case 2:
			return UserFeedbackEvent.CallType.Data;
		// Any code other than 1 or 2, including the 99 that setFeedbackType writes for other call
		// types, ends in IllegalStateException.
		default:
			throw new IllegalStateException("Unknown EventCategory parcel value " +eventCategoryCode);
		}
		
	}
	
	
	/**
	 * The stored integer comes from FeedbackType.toCode, and getFeedbackEvent accepts only 10 to
	 * 18, so the two must stay in step.
	 */
	public void setFeedbackEvent(FeedbackType feedbackEvent){
		set(FEEDBACK_EVENT, FeedbackType.toCode(feedbackEvent));
	}
	
	public FeedbackType getFeedbackEvent(){
		// The same unboxing applies as in getFeedbackType: no stored value means
		// NullPointerException.
		int value = (Integer) get(FEEDBACK_EVENT);
		
		switch (value) {
		case 10:
			return FeedbackType.DropCall;
		case 11:
			return FeedbackType.EchoInCall;
		case 12:
			return FeedbackType.ImpossibleToHear;
		case 13:
			return FeedbackType.ImpossibleToCall;
		case 14:
			return FeedbackType.SlowConnection;
		case 15:
			return FeedbackType.ImpossibleToConnect;
		case 16:
			return FeedbackType.DataConnectionDropped;
		case 17:
			return FeedbackType.BadVideoQuality;
		case 18:
			return FeedbackType.OtherEvent;
		// Codes outside 10 to 18, such as 0 or 19, throw instead of returning a default.
		default:
			throw new IllegalStateException("Unknown Status parcel value " +value);
		}
		
	}
	
}
