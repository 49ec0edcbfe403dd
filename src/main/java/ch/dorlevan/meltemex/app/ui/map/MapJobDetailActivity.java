/*
 * Shows one test cycle report in full. It takes the CycleReport from the "test_detail" extra that
 * MapDetailActivity puts in, and hands it to a JobDetailFragment placed in the map_view layout's
 * main container.
 */
package ch.dorlevan.meltemex.app.ui.map;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callresults.detail.JobDetailFragment;

import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.lib.reports.CycleReport;

import pe.com.claro.qoe.selfcare.R;

public class MapJobDetailActivity extends SectionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_view);

        // TitleBar
        setupToolbar(R.string.map_job_detail_title, false);

        // Get job report from extra
        CycleReport report = getIntent().getExtras().getParcelable("test_detail");

        // Show job report detail
        JobDetailFragment df = new JobDetailFragment();
        // The report has to be set before commit, since the fragment reads it from this field.
        df.report = report;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ta = fm.beginTransaction();
        ta.replace(R.id.MainContainer, df, null);
        ta.commit();
    }

}
