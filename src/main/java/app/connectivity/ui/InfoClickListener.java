/*
 * Opens an information dialog whose title is the string resource passed as errorCode, with an OK
 * button, shown through the row fragment's child fragment manager.
 */
package app.connectivity.ui;

import android.view.Gravity;
import android.view.View;

import app.dialog.ButtonDialogFragment;

import pe.com.claro.qoe.selfcare.R;

public class InfoClickListener implements View.OnClickListener {

    public final ConnectivityTestRowFragment fragment;
    public final int errorCode;

    public InfoClickListener(ConnectivityTestRowFragment fragment, int errorCode){
        this.fragment = fragment;
        this.errorCode = errorCode;
    }

    @Override
    public void onClick(View v) {

        ButtonDialogFragment infoDialogFragment = ButtonDialogFragment.createWithTitle(errorCode, R.string.ok);

        // The no-SIM text gets a dialog built by hand instead: left-aligned, without a negative
        // button, and not cancelable.
        if (errorCode == R.string.error_info_no_sim){
            infoDialogFragment = new ButtonDialogFragment();
            infoDialogFragment.title = errorCode;
            infoDialogFragment.positiveText = R.string.ok;
            infoDialogFragment.negativeText = null;
            infoDialogFragment.gravity = Gravity.LEFT;

            infoDialogFragment.setCancelable(false);

        }

        infoDialogFragment.show(fragment.getChildFragmentManager(), null);

    }
}
