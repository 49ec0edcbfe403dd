package app.device;

/**
 * Type of the hub's identity component; it declares no members.
 */
public interface Marker {
}
