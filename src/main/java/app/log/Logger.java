/*
 * Logging contract: plain messages go through log, throwables through logError.
 */
package app.log;

public interface Logger {
    void logError(Throwable t);
    void log(String string);
}
