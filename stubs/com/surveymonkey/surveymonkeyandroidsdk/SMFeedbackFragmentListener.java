/* Stands in for the SurveyMonkey Android SDK (com.surveymonkey.surveymonkeyandroidsdk), which no registry serves: the feedback fragment shows the survey page in a WebView. */
package com.surveymonkey.surveymonkeyandroidsdk;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONObject;

/** Implemented by the activity that holds an {@link SMFeedbackFragment}. */
public interface SMFeedbackFragmentListener {

    void onFetchRespondentSuccess(JSONObject data);

    void onFetchRespondentFailure(SMError error);
}
