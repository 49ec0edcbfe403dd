/*
 * Network connectivity event that holds one NetworkEventType and renders it as an upper-case label
 * in toString.
 */
package app.events;

import app.util.StringBuilders;

public class NetworkEvent extends EventInfo {
	public final NetworkEventType type;
	
	public NetworkEvent(long timestamp, NetworkEventType type) {
		super(timestamp);
		this.type = type;
	}

    public String toString() {
        // Each of the four declared types has a label, so the default throws only for a type added
        // without a case. A null type throws a NullPointerException at the switch.
        switch(this.type) {
            case WifiConnectivityOff:
                return "WIFI CONNECTIVITY OFF";
            case WifiConnectivityOn:
                return "WIFI CONNECTIVITY ON";
            case RoamingAttached:
                return "ROAMING ATTACHED";
            case RoamingDetached:
                return "ROAMING DETACHED";
            default:
                throw new RuntimeException(StringBuilders.newBuilder("Unknown network event:").append(this.type.name()).toString());
        }
    }

}
