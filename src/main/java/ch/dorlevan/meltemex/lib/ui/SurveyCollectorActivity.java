/*
 * Shows a survey page inside a SurveyMonkey feedback fragment and reports the result as a
 * broadcast limited to this app's package. onCreate reads the card id and survey hash from the
 * launching intent. It then either adds the fragment or, with no network, shows the no-network
 * texts. A ConnectivityMonitor registered in onCreate and unregistered in onDestroy adds the
 * fragment later, once a network appears. The fragment's listener callbacks send a success or
 * failure broadcast carrying the card id and then close the activity.
 */
package ch.dorlevan.meltemex.lib.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragment;
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragmentListener;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONObject;

import pe.com.claro.qoe.selfcare.R;

/**
 * Activity that loads and displays the SurveyMonkey web page of a survey.
 */
public class SurveyCollectorActivity extends AppCompatActivity implements SMFeedbackFragmentListener {
    /**
     * Broadcast actions sent on completion; receivers read EXTRA_CARD_ID to know which card the
     * survey belonged to, and the failure action also carries EXTRA_SURVEY_HASH and, when given,
     * EXTRA_SURVEY_ERROR.
     */
    public static final String ACTION_SURVEY_SUCCESS = "ch.dorlevan.meltemex.app.SURVEY_SUCCESS";
    public static final String ACTION_SURVEY_FAILED = "ch.dorlevan.meltemex.app.SURVEY_FAILED";

    public static final String EXTRA_CARD_ID = "cardId";
    public static final String EXTRA_SURVEY_HASH = "surveyHash";
    public static final String EXTRA_SURVEY_ERROR = "surveyError";

    public ConnectivityMonitor connectivityMonitor;
    /**
     * Null until the fragment is added or recovered by tag; ConnectivityMonitor treats null as not
     * yet shown.
     */
    public SMFeedbackFragment feedbackFragment;
    public String surveyHash;
    /**
     * Holds -1 when the launching intent has no EXTRA_CARD_ID.
     */
    public int cardId;

    /**
     * @return true if the active network is connected, false otherwise.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager connectManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        NetworkInfo info = connectManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sets the visibility of the no network layout elements (title and description).
     */
    public final void setNoNetworkVisibility(int visibility) {
        TextView noNetworkTitle = (TextView) findViewById(R.id.no_network_title);
        TextView noNetworkDescription = (TextView) findViewById(R.id.no_network_description);
        noNetworkTitle.setVisibility(visibility);
        noNetworkDescription.setVisibility(visibility);
    }

    /**
     * Adds the survey (SurveyMonkey web version) fragment.
     */
    public final void showSurveyFragment() {
        String surveyUrl = String.format("https://www.surveymonkey.com/r/%s", surveyHash);
        feedbackFragment = SMFeedbackFragment.newInstance(surveyUrl, null, false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Using the SDK tag lets onCreate find this same fragment by tag after recreation, and
        // replace removes any fragment already in survey_container.
        transaction.replace(R.id.survey_container, feedbackFragment, SMFeedbackFragment.TAG);
        transaction.commit();
    }


    @Override
    public void onFetchRespondentSuccess(JSONObject jsonObject) {
        Intent intent = new Intent(ACTION_SURVEY_SUCCESS);
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CARD_ID, cardId);
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void onFetchRespondentFailure(SMError surveyError) {
        Intent intent = new Intent(ACTION_SURVEY_FAILED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CARD_ID, cardId);
        intent.putExtra(EXTRA_SURVEY_HASH, surveyHash);
        // The error extra is left out on null, so receivers must allow for its absence.
        if (surveyError != null) {
            intent.putExtra(EXTRA_SURVEY_ERROR, surveyError);
        }
        sendBroadcast(intent);
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.survey_activity);

        Intent intent = getIntent();
        cardId = intent.getIntExtra(EXTRA_CARD_ID, -1);
        surveyHash = intent.getStringExtra(EXTRA_SURVEY_HASH);

        // After recreation the fragment manager restores the fragment itself; fetching it by tag
        // sets the field so the monitor does not add a second one.
        if (savedInstanceState != null) {
            feedbackFragment = (SMFeedbackFragment) getSupportFragmentManager().findFragmentByTag(SMFeedbackFragment.TAG);
        }

        if (isNetworkAvailable()) {
            // Adding only on a fresh start avoids stacking a new fragment over the restored one.
            if (savedInstanceState == null) {
                showSurveyFragment();
            }
        } else {
            setNoNetworkVisibility(View.VISIBLE);
        }

        // Registered on each create and unregistered in onDestroy, which keeps the registration
        // paired with this activity instance.
        connectivityMonitor = new ConnectivityMonitor();
        registerReceiver(connectivityMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityMonitor);
    }


    /**
     * Activated when there is a connectivity event (i.e. when the device connects/disconnects).
     * Starts the feedback fragment if needed.
     */
    public class ConnectivityMonitor extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fragment has not been added yet and the network is now available
            if (feedbackFragment == null && isNetworkAvailable()) {
                // Once the fragment is added, feedbackFragment is set, so later connectivity
                // events do nothing, and a disconnect never removes the fragment.
                showSurveyFragment();
                setNoNetworkVisibility(View.GONE);
            }
        }
    }





}
