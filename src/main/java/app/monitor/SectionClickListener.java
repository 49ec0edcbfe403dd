/*
 * Click handler that sets the section activity's dialogShowing flag back to false, ignoring any
 * exception the call throws.
 */
package app.monitor;

import android.view.View;

import ch.dorlevan.meltemex.app.SectionActivity;

public class SectionClickListener implements View.OnClickListener {

    public final SectionActivity activity;

    public SectionClickListener(SectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        try {
            activity.dialogShowing.set(false);
        } catch (Exception e) {}
    }
}
