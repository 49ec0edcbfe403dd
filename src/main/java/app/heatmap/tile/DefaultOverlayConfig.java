/*
 * Abstract base that adds nothing; subclasses supply the source and options.
 */
package app.heatmap.tile;

public abstract class DefaultOverlayConfig implements OverlayConfig {
}
