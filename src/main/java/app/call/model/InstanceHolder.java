/*
 * Holds one static InstanceHolder reference, null until something assigns it.
 */
package app.call.model;

public class InstanceHolder {
    public static InstanceHolder Instance;
}
