/*
 * Dialog button handler that asks the MelteMex instance to request the phone number if needed,
 * passing along a stored activity.
 */
package app.monitor;

import android.content.DialogInterface;

import ch.dorlevan.meltemex.app.MainActivity;
import ch.dorlevan.meltemex.lib.MelteMex;

public class RequestPhoneClickListener implements DialogInterface.OnClickListener {

    public final MelteMex droid;

    public final MainActivity activity;

    public RequestPhoneClickListener(MainActivity activity, MelteMex droid, MainActivity app) {
        this.droid = droid;
        this.activity = app;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The activity passed here is the one the constructor received as its third argument.
        droid.requestPhoneNumberIfNeeded(activity);
    }
}
