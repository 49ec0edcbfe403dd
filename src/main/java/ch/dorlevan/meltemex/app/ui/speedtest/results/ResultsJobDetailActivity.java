/*
 * Shows one cycle report in a detail fragment and lets the user open it on a map. The report
 * arrives nested: the "cycle_report" extra is a bundle whose own "cycle_report" entry holds the
 * parcelable, as SpeedTestActivity.onJobReport writes it. showReportOnMap ignores null reports and
 * passes the rest as a flat parcelable extra, the form ResultsJobMapActivity reads.
 */
package ch.dorlevan.meltemex.app.ui.speedtest.results;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callresults.detail.JobDetailFragment;

import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.lib.reports.CycleReport;

import pe.com.claro.qoe.selfcare.R;

public class ResultsJobDetailActivity extends SectionActivity implements JobDetailFragment.ResultJobDetailListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.speedtest_job_detail);

        setupToolbar(R.string.results, false);

        // Requires the nested bundle; without the "cycle_report" bundle extra, getBundleExtra
        // returns null and the chained call throws a NullPointerException.
        CycleReport report = this.getIntent().getBundleExtra("cycle_report").getParcelable("cycle_report");

        // Create new fragment and transaction
        JobDetailFragment fragment = new JobDetailFragment();
        // The report is set as a field before the commit instead of as fragment arguments.
        fragment.report = report;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // No back-stack entry is added, so back leaves the activity.
        ft.replace(R.id.MainContainer, fragment, null);
        ft.commit();
    }

    @Override
    public void showReportOnMap(CycleReport cycleReport) {

        if (cycleReport != null) {

            Intent intent = new Intent(this, ResultsJobMapActivity.class);
            // The report goes in directly, not wrapped in a bundle, unlike the extra this activity
            // reads.
            intent.putExtra("cycle_report", cycleReport);
            this.startActivity(intent);
        }
    }
}
