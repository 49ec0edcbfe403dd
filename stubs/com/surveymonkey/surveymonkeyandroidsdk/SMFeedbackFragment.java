/* Stands in for the SurveyMonkey Android SDK (com.surveymonkey.surveymonkeyandroidsdk), which no registry serves: the feedback fragment shows the survey page in a WebView. */
package com.surveymonkey.surveymonkeyandroidsdk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the survey page. When the page leaves the survey's address (the answers were sent) the activity gets
 * onFetchRespondentSuccess with that address; a page that fails to load gives onFetchRespondentFailure.
 */
public class SMFeedbackFragment extends Fragment {

    public static final String TAG = "SMFeedbackFragment";
    private static final String ARG_URL = "url";

    public static SMFeedbackFragment newInstance(String surveyUrl, String unusedHeader, boolean unusedFlag) {
        SMFeedbackFragment f = new SMFeedbackFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, surveyUrl);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String surveyUrl = getArguments().getString(ARG_URL);
        WebView web = new WebView(inflater.getContext());
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            private boolean done;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (done || url == null || url.startsWith(surveyUrl) || !(getActivity() instanceof SMFeedbackFragmentListener)) {
                    return;
                }
                done = true;
                JSONObject data = new JSONObject();
                try {
                    data.put("url", url);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                ((SMFeedbackFragmentListener) getActivity()).onFetchRespondentSuccess(data);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (!done && getActivity() instanceof SMFeedbackFragmentListener) {
                    done = true;
                    // 2: the SDK's ERROR_CODE_BAD_CONNECTION, for any page that the WebView could not load
                    ((SMFeedbackFragmentListener) getActivity()).onFetchRespondentFailure(new SMError(2, description));
                }
            }
        });
        web.loadUrl(surveyUrl);
        return web;
    }
}
