/*
 * Shows a map for one cycle report. It reads the report as a flat parcelable extra under
 * "cycle_report", wraps it in a one-element list because the map fragment takes a list, and places
 * that fragment in the main container.
 */
package ch.dorlevan.meltemex.app.ui.speedtest.results;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callresults.detail.NetMapFragment;

import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.lib.reports.CycleReport;

import java.util.ArrayList;

import pe.com.claro.qoe.selfcare.R;

public class ResultsJobMapActivity extends SectionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.speedtest_job_detail);

        setupToolbar(R.string.map_job_list_title, false);

        // Requires intent extras; getExtras returns null without them, and the chained call then
        // throws.
        CycleReport cycleReport = this.getIntent().getExtras().getParcelable("cycle_report");

        ArrayList<CycleReport> cycleReports = new ArrayList<>();
        // The report is added even if it is null, so the list always has exactly one element.
        cycleReports.add(cycleReport);

        // Create new fragment and transaction
        NetMapFragment fragment = new NetMapFragment();
        fragment.cycleReports = cycleReports;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.MainContainer, fragment, null);
        // The transaction is not added to the back stack, so back leaves the activity.
        ft.commit();
    }
}
