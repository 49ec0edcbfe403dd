/*
 * Alert kinds: none, or data-plan usage.
 */
package app.call.model;

public enum AlertType {
    None,
    DataPlanUsage;
}
