/*
 * A dialog that shows one report's position on an embedded FeedbackMapFragment and closes when its
 * Ok button is pressed. report must be set before onActivityCreated, where it is copied into a new
 * map fragment placed in MapContainer. The map is skipped when Google Play services report
 * themselves invalid or missing, and the container is then left empty.
 */
package feedback.map;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.dorlevan.meltemex.lib.reports.UserFeedbackReport;

import pe.com.claro.qoe.selfcare.R;

public class PositionDialog extends DialogFragment
{


    public FeedbackMapFragment mapFragment;
    public UserFeedbackReport report;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Style 0 keeps the normal dialog style, with a Material light alert theme. It is set
        // before super.onCreateDialog so that the dialog created there uses it.
        setStyle(0, android.R.style.Theme_Material_Light_Dialog_Alert);
        Dialog v = super.onCreateDialog(savedInstanceState);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

        // Any other availability result, including one that asks for an update, still adds the map
        // fragment.
        if(availability.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SERVICE_INVALID && availability.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SERVICE_MISSING)
        {
            mapFragment = new FeedbackMapFragment();
            mapFragment.report = report;

            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // replace rather than add, so a repeated pass through onActivityCreated swaps in a
            // fresh map instead of stacking a second one.
            ft.replace(R.id.MapContainer, mapFragment, null);
            ft.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.feedback_report_position_fragment, container);
        // The dialog exists here because onCreateDialog runs before onCreateView.
        getDialog().setTitle(getString(R.string.position));

        //Set the button click for the dialog
        ViewGroup buttonOk = (ViewGroup) root.findViewById(R.id.Ok);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                PositionDialog.this.dismiss();
            }

        });

        return root;
    }
}
