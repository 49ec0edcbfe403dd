/*
 * Lists the radio service states, from in service to powered off.
 */
package app.call.model;

public enum ServiceStatus {
    InService,
    EmergencyOnly,
    OutOfService,
    PowerOff,
    Unknown;


}
