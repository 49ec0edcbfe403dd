/* Stands in for the SurveyMonkey Android SDK (com.surveymonkey.surveymonkeyandroidsdk), which no registry serves: the feedback fragment shows the survey page in a WebView. */
package com.surveymonkey.surveymonkeyandroidsdk.utils;

import java.io.Serializable;

public class SMError implements Serializable {

    private final int mCode;
    private final String mDescription;

    public SMError(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    public int getErrorCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return mCode + ": " + mDescription;
    }
}
