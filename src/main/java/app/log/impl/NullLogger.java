/*
 * Logger whose methods do nothing, so every message and throwable is discarded.
 */
package app.log.impl;

import app.log.Logger;

public class NullLogger implements Logger {
    @Override
    public void logError(Throwable t) {}
    @Override
    public void log(String string) {}
}
