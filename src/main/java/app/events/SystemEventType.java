/*
 * Five service-state and radio-power kinds used by SystemEvent.
 */
package app.events;

public enum SystemEventType {
	RetrievedService, NoService, EmergencyOnly, RadioPowerOff, RadioPowerOn
}
