/*
 * Click listener that forwards a tap on its view to the data usage assistant activity's
 * onBackPressed, so the button acts like the back key.
 */
package ch.dorlevan.meltemex.app.ui.selfcare.assistant;

import android.view.View;

import ch.dorlevan.meltemex.app.ui.selfcare.datausage.assistant.DataUsageAssistantActivity;

public class BackButtonListener implements View.OnClickListener {
    public final DataUsageAssistantActivity activity;

    public BackButtonListener(DataUsageAssistantActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
