package app.call.model;

/**
 * Location sources that were enabled when a fix was taken.
 */
public enum LocationFixMeta {
	none,
	gps,
	network,
	network_gps
}
