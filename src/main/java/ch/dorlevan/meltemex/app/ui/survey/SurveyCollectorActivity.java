package ch.dorlevan.meltemex.app.ui.survey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragment;
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragmentListener;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONObject;

import pe.com.claro.qoe.selfcare.R;

/**
 * Collects the survey information from the user and sends a broadcast for the
 * result.
 */
public class SurveyCollectorActivity extends AppCompatActivity
        implements SMFeedbackFragmentListener {

    private SMFeedbackFragment surveyFragment;
    private ConnectivityMonitor connectivityMonitor;

    /**
     * Loads the survey when connectivity returns after the screen opened offline, and hides the
     * no-network text.
     */
    public class ConnectivityMonitor extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The null check keeps later connectivity broadcasts from loading the survey a second
            // time in this instance.
            if (surveyFragment == null && isNetworkConnected()) {
                loadSurveyFragment();
                setNoNetworkVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_activity);

        Intent intent = getIntent();
        // -1 when the extra is absent. The value is echoed back in both result broadcasts so the
        // receiver can match the card.
        cardId = intent.getIntExtra("cardId", -1);
        surveyHash = intent.getStringExtra("surveyHash");

        if (isNetworkConnected()) {
            // The load is skipped when the activity is recreated from saved state.
            if (savedInstanceState == null) {
                loadSurveyFragment();
            }
        } else {
            setNoNetworkVisibility(View.VISIBLE);
        }

        connectivityMonitor = new ConnectivityMonitor();
        // Registered here and unregistered in onDestroy, so the two calls must stay paired across
        // these callbacks.
        registerReceiver(connectivityMonitor, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityMonitor);
    }

    private void setNoNetworkVisibility(int visibility) {
        TextView title = (TextView) findViewById(R.id.no_network_title);
        TextView desc = (TextView) findViewById(R.id.no_network_description);
        title.setVisibility(visibility);
        desc.setVisibility(visibility);
    }

    private void loadSurveyFragment() {
        surveyFragment = SMFeedbackFragment.newInstance("https://www.surveymonkey.com/r/"
                + surveyHash, null, false);
        getSupportFragmentManager().beginTransaction().replace(R.id.survey_container, surveyFragment,
                SMFeedbackFragment.TAG).commit();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network.
        if (network != null && network.isConnected())
            return true;
        return false;
    }

    private int cardId;
    private String surveyHash;

    @Override
    public final void onFetchRespondentSuccess(final JSONObject result) {
            Intent intent = new Intent(
                    "ch.dorlevan.meltemex.app.SURVEY_SUCCESS");
            // The broadcast is limited to this app's own package.
            intent.setPackage(getPackageName());
            intent.putExtra("cardId", cardId);
            sendBroadcast(intent);
            finish();
    }

    @Override
    public final void onFetchRespondentFailure(final SMError error) {
            Intent intent = new Intent(
                    "ch.dorlevan.meltemex.app.SURVEY_FAILED");
            intent.setPackage(getPackageName());
            intent.putExtra("cardId", cardId);
            // Unlike the success broadcast, a failure also carries the survey hash and the error
            // when one is given.
            intent.putExtra("surveyHash", surveyHash);
            if (error != null) {
                intent.putExtra("surveyError", error);
            }
            sendBroadcast(intent);
            finish();
    }

}
