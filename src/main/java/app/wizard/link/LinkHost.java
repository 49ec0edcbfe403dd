/*
 * Marker interface with no methods; LinkSpan casts its host to the Wizard activity.
 */
package app.wizard.link;

public interface LinkHost {
}
