/*
 * Radio and service-state event that holds one SystemEventType and renders it as an upper-case
 * label in toString.
 */
package app.events;

import app.util.StringBuilders;

public class SystemEvent extends EventInfo {
	
	public final SystemEventType type;
	
	public SystemEvent(long timestamp, SystemEventType type, String cause) {
		super(timestamp);
		this.type = type;
	}

    public String toString() {
        // All five declared types have a label, so the default throws only for a type added
        // without a case.
        switch(this.type) {
            case RetrievedService:
                return "RETRIEVED SERVICE";
            case NoService:
                return "NO SERVICE";
            case EmergencyOnly:
                return "EMERGENCY ONLY";
            case RadioPowerOff:
                return "RADIO POWER OFF";
            case RadioPowerOn:
                return "RADIO POWER ON";
            default:
                throw new RuntimeException(StringBuilders.newBuilder("Unknown system event:").append(this.type.name()).toString());
        }
    }
}
