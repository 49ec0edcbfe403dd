/*
 * Five PDP event kinds, which PdpEvent switches on for details and labels.
 */
package app.events;

public enum PdpEventType {
	Connecting, WaitingStatus, Connected, Drop, Fail

}
