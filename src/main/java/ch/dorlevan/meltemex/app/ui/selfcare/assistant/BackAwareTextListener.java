/*
 * Holds the DataUsageAssistantActivity that this BackAwareEditText.BackPressedListener is created
 * for, kept in a public final field.
 */
package ch.dorlevan.meltemex.app.ui.selfcare.assistant;

import ch.dorlevan.meltemex.app.ui.selfcare.datausage.assistant.DataUsageAssistantActivity;
import ch.dorlevan.meltemex.app.ui.selfcare.datausage.util.BackAwareEditText;

public class BackAwareTextListener implements BackAwareEditText.BackPressedListener {
    public final DataUsageAssistantActivity activity;

    public BackAwareTextListener(DataUsageAssistantActivity activity) {
        this.activity = activity;
    }
}
