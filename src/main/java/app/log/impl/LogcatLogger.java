/*
 * Writes messages and throwable stack traces to logcat at debug level, under a tag fixed at
 * construction.
 */
package app.log.impl;

import android.util.Log;

import app.analytics.CommonUtils;
import app.log.Logger;

public class LogcatLogger implements Logger {

    public final String tag;

    public LogcatLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void logError(Throwable t) {
        // The throwable is first turned into one text string by CommonUtils and then logged as a
        // single debug entry.
        Log.d(tag, CommonUtils.stackTraceToString(t));
    }

    @Override
    public void log(String string) {
        Log.d(tag, string);
    }
}
