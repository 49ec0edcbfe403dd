/*
 * Names the kind of test sent with each task start and task end message.
 */
package app.connectivity;

public enum TestKind {
	NetworkAvailability,
	MobileSettings,
	SignalLevel,
	DataTransfer;
}
