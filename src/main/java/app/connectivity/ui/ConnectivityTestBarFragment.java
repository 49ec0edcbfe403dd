/*
 * Shows a summary bar for a connectivity test run: a coloured message area with a title and
 * subtitle, and an execute area that gets the owner's click listener. The owner sets title,
 * message and clickListener before the view is created. onCreateView inflates and wires the views,
 * then resets the bar to Undefined and hides it. After that, updateState maps a TestStatus to
 * texts and a background colour, and setVisible shows the bar. The public methods check their
 * views for null, so calling them before onCreateView changes nothing.
 */
package app.connectivity.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ch.dorlevan.meltemex.lib.MelteMex;

import app.connectivity.ui.ConnectivityTestFragment.TestStatus;

import pe.com.claro.qoe.selfcare.R;

public class ConnectivityTestBarFragment extends Fragment {

    public Context context;

    public String title;
    public String message;

    /**
     * Read once in onCreateView and attached to the execute area; assigning it later does not
     * reach the view.
     */
    public View.OnClickListener clickListener;

    // resolve locally
    public Resources resources;

    // views
    public ViewGroup messageArea;
    public TextView titleView;
    public TextView messageView;
    public ViewGroup executeArea;

    public View rootView;

    public void setMessage(String message){

        if (messageView != null)
            messageView.setText(message);

    }

    /**
     * Uses INVISIBLE rather than GONE, so a hidden bar still takes its space in the layout.
     */
    public void setVisible(boolean visible){

        if (rootView != null){

            if (visible)
                rootView.setVisibility(View.VISIBLE);
            else
                rootView.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * Until onCreateView has resolved resources and context, every status falls back to empty
     * texts and colour 0, which is fully transparent. Warning uses the same title as Ok but leaves
     * the message empty.
     */
    public void updateState( TestStatus status ){

        String message = "";
        String title = "";
        int color = 0;

        switch(status){

            case Undefined:

                message = "";
                title = "";
                color = 0;
                break;

            case Warning:

                if (resources != null && context != null) {
                    title = resources.getString(R.string.connectivity_test_ok);
                    color = ContextCompat.getColor(context, R.color.test_warning);
                }
                break;

            case Error:

                if (resources != null && context != null) {
                    title = resources.getString(R.string.connectivity_test_failed);
                    message = resources.getString(R.string.please_try_to_fix);
                    color = ContextCompat.getColor(context, R.color.test_error);
                }
                break;

            case Ok:

                if (resources != null && context != null) {
                    title = resources.getString(R.string.connectivity_test_ok);
                    message = resources.getString(R.string.nothing_to_fix);
                    color = ContextCompat.getColor(context, R.color.test_ok);
                }
                break;

        } // switch

        if (messageArea != null)
            messageArea.setBackgroundColor(color);

        if (titleView != null)
            titleView.setText(title);

        setMessage(message);

    } // updateState()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.connectivity_test_bar_fragment, container, false);

        // resolve resources
        resources = getResources();
        // Keeps the application context rather than the activity for colour lookups.
        context = getActivity().getApplicationContext();

        messageArea = (ViewGroup)(rootView.findViewById(R.id.MessageArea));
        titleView = (TextView)(rootView.findViewById(R.id.Title));
        messageView = (TextView)(rootView.findViewById(R.id.Subtitle));
        executeArea = (ViewGroup)(rootView.findViewById(R.id.Execute));

        // The content description "Execute" is set only when the library's getDiagnosticLogs()
        // returns 0.
        if (MelteMex.sharedInstance().getDiagnosticLogs() == 0)
        {
            executeArea.setContentDescription("Execute");
        }

        executeArea.setOnClickListener(clickListener);

        if (titleView != null)
            titleView.setText(title);
        setMessage(message);

        // Runs after title and message were applied, so the Undefined state overwrites them with
        // empty text and a transparent background before the bar is hidden.
        updateState(TestStatus.Undefined);
        setVisible(false);

        return rootView;
    }

}
