/*
 * Dialog button handler that cancels the dialog and then finishes the activity it was built with.
 */
package app.monitor;

import android.content.DialogInterface;

import ch.dorlevan.meltemex.app.MainActivity;

public class CancelExitClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public CancelExitClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
        activity.finish();
    }
}
