/*
 * Opens the job info fragment for the job id passed under "job_id", as
 * SpeedTestActivity.openJobDetail writes it, and places the fragment in the main container.
 */
package ch.dorlevan.meltemex.app.ui.speedtest.test;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.jobs.info.JobInfoFragment;

import ch.dorlevan.meltemex.app.SectionActivity;

import pe.com.claro.qoe.selfcare.R;

public class JobDetailActivity extends SectionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.job_detail_view);

        setupToolbar(R.string.speed_test, false);

        // Requires extras; getExtras returns null without them, and the next call would then
        // throw.
        Bundle bundle = this.getIntent().getExtras();

        // getInt returns 0 when the key is absent, and that 0 is then boxed and used as the id.
        Integer jobId = bundle.getInt("job_id");

        JobInfoFragment fragment = new JobInfoFragment();
        fragment.jobId = jobId;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.MainContainer, fragment, null);
        ft.commit();
    }
}
