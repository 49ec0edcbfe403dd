/*
 * Shows each message, or a throwable's stack trace as text, in a toast through the ToastHelper
 * singleton. ToastHelper.appContext must therefore already be set.
 */
package app.log.impl;

import app.analytics.CommonUtils;
import app.log.Logger;
import app.log.ToastHelper;

public class ToastLogger implements Logger {

    @Override
    public void logError(Throwable t) {
        ToastHelper.getInstance().showToast(CommonUtils.stackTraceToString(t));
    }

    @Override
    public void log(String string) {
        ToastHelper.getInstance().showToast(string);
    }

}
