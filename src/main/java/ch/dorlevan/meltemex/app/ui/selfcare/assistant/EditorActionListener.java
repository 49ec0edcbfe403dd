/*
 * Editor-action listener that runs DataUsageAssistantActivity.refreshDataPlan for its activity on
 * every editor action, whatever the action id or key event.
 */
package ch.dorlevan.meltemex.app.ui.selfcare.assistant;

import android.view.KeyEvent;
import android.widget.TextView;

import ch.dorlevan.meltemex.app.ui.selfcare.datausage.assistant.DataUsageAssistantActivity;

public class EditorActionListener implements TextView.OnEditorActionListener {
    public final DataUsageAssistantActivity activity;

    public EditorActionListener(DataUsageAssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        DataUsageAssistantActivity.refreshDataPlan(activity);
        // Returning true marks the action as consumed, so the editor's default handling for it,
        // such as moving focus or closing the keyboard, does not run.
        return true;
    }
}
