/*
 * Lets the user pick a day of the month between 1 and 28 with add and subtract buttons.
 * onCreateView shows the day stored in Settings. Each button parses the displayed text and passes
 * it to adjustDay, which moves it by one within the bounds, updates the text and notifies every
 * registered DayChangeListener. The TextView holds the only copy of the current value, and this
 * fragment does not write it back to Settings.
 */
package ch.dorlevan.meltemex.app.ui.selfcare.assistant.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Settings;

import java.util.List;

import pe.com.claro.qoe.selfcare.R;

public class CalendarFragment extends Fragment {

    /**
     * Called with the new day after the text has been updated.
     */
    public interface DayChangeListener {
        void onDayChanged(int newDay);
    }

    /**
     * May be null, in which case adjustDay only updates the text.
     */
    public List<DayChangeListener> dayChangeListeners;
    public TextView dayView;

    /**
     * Examples: 5 with positive true becomes 6, and listeners receive 6. 28 with positive true
     * stays 28, and 1 with positive false stays 1; in both cases no listener is called.
     */
    public static void adjustDay(CalendarFragment cf, boolean positive, int value) {
        int newValue = value;
        // bounds 1-28
        if ((value > 1) && !positive) {
            newValue = value - 1;
            cf.dayView.setText(Integer.toString(newValue));
        } else if ((value < 28) && positive) {
            newValue = value + 1;
            cf.dayView.setText(Integer.toString(newValue));
        }
        // update listeners, if any
        if ((cf.dayChangeListeners != null) && (newValue != value)) {
            for (DayChangeListener listeners : cf.dayChangeListeners) {
                listeners.onDayChanged(newValue);
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        View rootView = inflater.inflate(
                R.layout.my_usage_settings_calendar_fragment,
                container,
                false);
        // day field
        this.dayView = (TextView) rootView.findViewById(R.id.CalendarDay);

        // restore the value
        int day = Settings.getMobileDataPlanStartDay(getActivity());
        // A stored day outside 1 to 28 is shown unchanged. For example, 30 can then only be
        // lowered, to 29, and 0 can only be raised, to 1.
        this.dayView.setText(Integer.toString(day));

        // the add button
        ImageView addDayButton = (ImageView) rootView.findViewById(
                R.id.AddDayButton);
        addDayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Integer.parseInt throws NumberFormatException if the text is not a plain
                // integer, so this view must only ever hold digits.
                int value = Integer.parseInt(
                        CalendarFragment.this.dayView.getText().toString());
                adjustDay(CalendarFragment.this, true, value);


            }
        });

        // The fixed content descriptions are set only when getDiagnosticLogs returns 0; otherwise
        // the buttons keep whatever the layout gives them.
        if(MelteMex.sharedInstance().getDiagnosticLogs() == 0){
            addDayButton.setContentDescription("AddDay");
        }

        // the subtract button
        ImageView subtractDayButton = (ImageView) rootView.findViewById(
                R.id.SubstractDayButton);
        subtractDayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int value = Integer.parseInt(
                        CalendarFragment.this.dayView.getText().toString());
                adjustDay(CalendarFragment.this, false, value);

            }
        });

        if(MelteMex.sharedInstance().getDiagnosticLogs() == 0){
            subtractDayButton.setContentDescription("SubDay");
        }

        return rootView;
    }

}
