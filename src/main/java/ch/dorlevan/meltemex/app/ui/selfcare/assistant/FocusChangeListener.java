/*
 * Focus listener that calls DataUsageAssistantActivity.refreshDataPlan for its activity when its
 * view loses focus.
 */
package ch.dorlevan.meltemex.app.ui.selfcare.assistant;

import android.view.View;

import ch.dorlevan.meltemex.app.ui.selfcare.datausage.assistant.DataUsageAssistantActivity;

public class FocusChangeListener implements View.OnFocusChangeListener {
    public final DataUsageAssistantActivity activity;

    public FocusChangeListener(DataUsageAssistantActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus does nothing; only leaving the field triggers a refresh.
        if(!hasFocus) {
            DataUsageAssistantActivity.refreshDataPlan(activity);
        }
    }
}
