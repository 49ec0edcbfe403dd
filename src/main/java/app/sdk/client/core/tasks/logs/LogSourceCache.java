package app.sdk.client.core.tasks.logs;

/**
 * Marks that a passive service's modules have their log sources set up; it holds no state yet.
 */
public class LogSourceCache {
}
