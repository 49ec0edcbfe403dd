/*
 * Shows and stores the data-plan warning threshold as a percentage of the plan size. onCreateView
 * sets up a 0 to 100 seekbar, loads the plan size and threshold from Settings and calls
 * updateDisplay, which every seekbar event also calls. updateDisplay keeps both fields, refreshes
 * the texts and the bar when the view exists, and saves the threshold to Settings whenever an
 * activity is attached.
 */
package ch.dorlevan.meltemex.app.ui.selfcare.assistant.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.meltemex.util.NxUtils;

import ch.dorlevan.meltemex.lib.Settings;

import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class TrafficThresholdFragment extends Fragment {
    /**
     * Plan size in bytes, loaded from Settings; the seekbar callbacks pass it back unchanged.
     */
    public long planBytes;
    /**
     * Percentage of planBytes taken from the bar, which runs from 0 to 100, with 0 raised to 1 by
     * onProgressChanged.
     */
    public long thresholdPercent;
    public View rootView;

    public final void updateDisplay(long planBytes, long threshold) {
        this.thresholdPercent = threshold;
        this.planBytes = planBytes;

        if(rootView != null) {
            TextView thresholdPercentageTextView = (TextView) rootView.findViewById(R.id.ThresholdPercentageTextView);
            TextView dataPlanMinIndicator = (TextView) rootView.findViewById(R.id.DataPlanMinIndicator);
            TextView dataPlanMaxIndicator = (TextView) rootView.findViewById(R.id.DataPlanMaxIndicator);
            TextView thresholdEditText = (TextView) rootView.findViewById(R.id.ThresholdNumericEditText);
            SeekBar thresholdSeekBar = (SeekBar) rootView.findViewById(R.id.DataPlanLimitNotificationThresholdSeekBar);

            final double THRESHOLD_PERCENTAGE = 100.0D;
            final long ONE_HUNDRED = 100L;

            // The byte value is computed in double and then truncated. For example, 50 percent of
            // 2000000000 bytes gives 1000000000.
            long value = (long)(((double) this.thresholdPercent / THRESHOLD_PERCENTAGE) * (double)planBytes);
            thresholdEditText.setText(NxUtils.formatByteSize(value, true));
            // The minimum indicator shows one percent of the plan using integer division; for
            // example, 1050 bytes gives 10.
            dataPlanMinIndicator.setText(String.format(Locale.US, "%s", NxUtils.formatByteSize((this.planBytes / ONE_HUNDRED), true)));
            dataPlanMaxIndicator.setText(String.format(Locale.US,  "%s", NxUtils.formatByteSize(this.planBytes, true)));

            // The doubled percent sign prints a literal percent sign, so 25 becomes "(25 %)".
            thresholdPercentageTextView.setText(String.format(Locale.US,"(%d %%)", this.thresholdPercent));
            // Setting the bar from here can trigger onProgressChanged, which calls updateDisplay
            // again with the bar's current value.
            thresholdSeekBar.setProgress((int) threshold);
        }

        if (getActivity() != null) {
            // The threshold is saved on every update, including each progress step while the user
            // drags.
            Settings.setMobileDataPlanThreshold(this.thresholdPercent, getActivity());
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(
                R.layout.my_usage_settings_traffic_notifications_fragment,
                container,
                false);

        SeekBar thresholdSeekBar = (SeekBar) rootView.findViewById(R.id.DataPlanLimitNotificationThresholdSeekBar);

        // A range of 0 to 100 lets the progress value be used directly as the percentage.
        thresholdSeekBar.setMax(100);
        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves the final position once more when the user lets go.
                updateDisplay(planBytes, seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ; // do nothing
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Enforces a minimum of 1 percent. setProgress(1) fires this callback again, and
                // the update that follows then uses progress 1.
                if(seekBar.getProgress() == 0) {
                    seekBar.setProgress(1);
                }
                updateDisplay(planBytes, seekBar.getProgress());
            }});

        // Both values must be loaded before updateDisplay, which displays them and saves the
        // threshold again; getActivity must not be null at this point.
        this.planBytes = Settings.getMobileDataPlan(getActivity().getApplicationContext());
        this.thresholdPercent = Settings.getMobileDataPlanThreshold(getActivity());

        updateDisplay(planBytes, thresholdPercent);

        return rootView;
    }
}
