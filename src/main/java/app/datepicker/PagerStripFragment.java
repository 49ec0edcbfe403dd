package app.datepicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.dorlevan.meltemex.lib.MelteMex;

import java.util.ArrayList;
import java.util.List;

import pe.com.claro.qoe.selfcare.R;

/**
 * Strip of the date picker.
 *
 * The strip has three components: the current view, and back
 * and forward buttons to go one step back and forward.
 * Registered {@link PagerListener}s are notified when a button is clicked.
 */
public class PagerStripFragment extends Fragment {

    /**
     * These views are null until onCreateView runs. The setters touch them only once they are
     * cached.
     */
    public TextView backLabel;
    public TextView forwardLabel;
    public TextView currentLabel;
    public List<PagerListener> listeners = new ArrayList<PagerListener>();

    public ViewGroup forwardButton, backButton;

    public String backText, forwardText, currentText;

    public PagerStripFragment() {
    }

    /**
     * This text appears inside the current view.
     */
    public void setCurrentText(String currentText) {
        this.currentText = currentText;

        // Before the views are cached, only the field is stored and the label is left
        // unchanged.
        if(currentLabel == null)
            return;

        currentLabel.setText(currentText);
    }

    /**
     * This text appears inside the forward navigation button.
     *
     * If the text is null or of length zero, then we shall hide the forward button
     * pager component. That also means that this screen cannot move forward.
     */
    public void setForwardText(String forwardText) {
        this.forwardText = forwardText;

        if(forwardButton == null || forwardLabel == null)
            return;

        // Null and empty text both mean there is no forward step. INVISIBLE, unlike GONE, keeps
        // the button's space, so the strip layout does not shift.
        if(forwardText != null && forwardText.length() > 0) {
            // enable forward button
            forwardButton.setVisibility(View.VISIBLE);
            forwardLabel.setText(forwardText);

        } else {
            // disable forward button
            forwardButton.setVisibility(View.INVISIBLE);

        }


    }

    /**
     * This text appears inside the backward navigation button.
     * It's the same behaviour as {@link #setForwardText(String)}.
     */
    public void setBackText(String backText) {
        this.backText = backText;

        if(backButton == null || backLabel == null)
            return;

        // Same rule as the forward button: null or empty hides it but keeps its space.
        if(backText != null && backText.length() > 0) {
            // enable backward button
            backButton.setVisibility(View.VISIBLE);
            backLabel.setText(backText);
        } else {
            // disable backward button
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onSavedInstanceState) {
        super.onCreateView(inflater, container, onSavedInstanceState);

        View v = inflater.inflate(R.layout.pager_strip_fragment, container, false);

        // cache value of views
        forwardButton = (ViewGroup) v.findViewById(R.id.Forward);
        backButton = (ViewGroup) v.findViewById(R.id.Back);
        forwardLabel = (TextView) v.findViewById(R.id.ForwardText);
        backLabel = (TextView) v.findViewById(R.id.BackText);
        currentLabel = (TextView) v.findViewById(R.id.CurrentText);

        // update
        setBackText(backText);
        setCurrentText(currentText);
        setForwardText(forwardText);

        // listen to user clicking on the backward/forward buttons
        forwardButton.setOnClickListener(new View.OnClickListener() {
            // Click handlers run on the main thread. Listeners are called in the order they were
            // added. Adding or removing one from inside a callback makes the ArrayList iterator
            // throw ConcurrentModificationException.
            @Override
            public void onClick(View v) {
                // call all listeners on forward
                for(PagerListener listener : listeners) {
                    listener.onForward();

                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                for(PagerListener listener : listeners)
                    listener.onBack();
            }
        });

        // Add content descriptions for the navigation buttons
        if (MelteMex.sharedInstance().getDiagnosticLogs() == 0) {
            // These fixed descriptions are set only when getDiagnosticLogs() returns 0. Otherwise
            // the buttons keep whatever the layout gives them.
            forwardButton.setContentDescription("DatePickerForward");
            backButton.setContentDescription("DatePickerBackward");
        }

        return v;
    }

    /**
     * Listener for clicks on the forward and back buttons.
     */
    public interface PagerListener {

        /**
         * Both callbacks come from the button click handlers on the main thread.
         */
        void onForward();
        void onBack();
    }


}
