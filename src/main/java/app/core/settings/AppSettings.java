package app.core.settings;

/**
 * Run-time settings held by the connectivity monitor.
 */
public class AppSettings {
}
