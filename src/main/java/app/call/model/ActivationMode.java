/*
 * Three activation states: on, off, or all.
 */
package app.call.model;

public enum ActivationMode {
    ON,
    OFF,
    ALL

}
