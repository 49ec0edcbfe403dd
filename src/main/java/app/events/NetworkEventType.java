/*
 * Wi-Fi connectivity on/off and roaming attach/detach kinds for NetworkEvent.
 */
package app.events;

public enum NetworkEventType {
	WifiConnectivityOn, WifiConnectivityOff, RoamingAttached, RoamingDetached
}
