/*
 * Hosts a three-page swipeable section: a test page, a history page and a trends page, built by
 * the inner pager adapter and labelled by a sliding tab strip. When the application's initialized
 * flag is false, onCreate clears the fragment list and returns before any layout exists; otherwise
 * it builds the pager and asks for fine location. A granted request is passed to MelteMex only if
 * the app is initialized at that point. Page callbacks open detail screens: jobs and cycle reports
 * start separate activities, and a call report replaces the main container on the back stack.
 */
package ch.dorlevan.meltemex.app.ui.speedtest;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import app.meltemex.util.NxUtils;

import app.notification.NotificationHelper;
import app.dialog.ButtonDialogFragment;
import app.jobs.info.JobListFragment;
import app.jobs.info.JobTestFragment;
import app.results.ResultsFragment;
import app.callresults.detail.CallDetailFragment;
import app.trends.TrendsFragment;
import app.analytics.CommonUtils;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.app.ui.speedtest.results.ResultsJobDetailActivity;
import ch.dorlevan.meltemex.app.ui.speedtest.test.JobDetailActivity;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.reports.CallReport;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.test.Job;
import ch.dorlevan.meltemex.views.tabs.CustomViewPager;
import ch.dorlevan.meltemex.views.tabs.SlidingTabLayout;

import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class SpeedTestActivity extends SectionActivity implements JobListFragment.JobActionListener, ResultsFragment.ResultsListener, CallDetailFragment.CallDetailHost {

    public static final int DEFAULT_TAB_INDEX = 0;

    /**
     * These three fields are assigned only on onCreate's initialized path, so they stay null when
     * onCreate returns early.
     */
    public SlidingTabLayout tabLayout;
    public SectionPagerAdapter pagerAdapter;
    public CustomViewPager viewPager;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The application flag is read through get(); nothing below the early return runs until it
        // is true.
        boolean initialized = ((MelteMexApp) getApplication()).initialized.get();

        if (!initialized) {

            FragmentManager fm = getSupportFragmentManager();
            if (fm != null &&
                    fm.getFragments() != null) {

                // Clearing the manager's fragment list here keeps restored page fragments from
                // being used before the app is initialized.
                fm.getFragments().clear();
            }

            // Returning here skips setContentView, so the activity shows no layout and the pager
            // fields remain null.
            return;
        }

        setContentView(R.layout.speedtest_view);

        setupToolbar(R.string.speed_test, false);

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new SectionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(2);

        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        tabLayout.setDistributeEvenly(true);
        // The tab strip inflates each tab from this layout and writes the page title into the
        // TextView with this id.
        tabLayout.tabViewLayoutId = R.layout.tab_view;
        tabLayout.tabViewTextViewId = R.id.TabTitle;

        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getDividerColor(int position) {
                // Zero is the fully transparent color int, so the same value is returned for every
                // position.
                return 0;
            }

            @Override
            public int getIndicatorColor(int position) {
                // Every tab uses the same indicator color, so the position argument is not read.
                return ContextCompat.getColor(getApplicationContext(), R.color.text_inverse);
            }
        });

        tabLayout.setViewPager(viewPager);

        viewPager.setPagingEnabled(true);

        // Request code 1 is the one onRequestPermissionsResult checks before passing the grant on
        // to MelteMex.
        if (!CommonUtils.hasFineLocationPermission(getApplicationContext())) {

            ActivityCompat.requestPermissions(this,

                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request code 9000 is handled: with fine location now held the provider notification
        // is cancelled, and without it the activity finishes.
        if (requestCode == 9000) {

            if (CommonUtils.hasFineLocationPermission(getApplicationContext())) {

                NotificationHelper.getInstance(this).cancelProviderNotification();

            } else {

                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Minus one is PERMISSION_DENIED, so a null or empty result array counts as a refusal.
        int grantResult = -1;

        if (grantResults != null && grantResults.length > 0) {
            // Only the first result is read, which matches the single permission requested in
            // onCreate.
            grantResult = grantResults[0];
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("Permission denied");

        if (requestCode == 1 && grantResult == PackageManager.PERMISSION_GRANTED) {

            boolean initialized = ((MelteMexApp)getApplication()).initialized.get();

            // A grant that arrives while the app is not initialized is not forwarded to MelteMex,
            // and the notification stays.
            if (initialized) {
                // The whole requested-permissions array is passed, not just the first entry.
                MelteMex.sharedInstance().setGrantedPermissions(permissions);
                NotificationHelper.getInstance(this).cancelProviderNotification();
            }
        }
    }

    @Override
    public void onCallReport(final CallReport callReport) {

        // Create new fragment and transaction
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Replace whatever is in the MainContainer view with this fragment,
        // and add the transaction to the back stack
        CallDetailFragment fragment = new CallDetailFragment();
        // The report and host are set as plain fields, not as fragment arguments, before the
        // transaction commits.
        fragment.callReport = callReport;
        // Setting the host lets the detail fragment call back into this activity through
        // CallDetailHost.
        fragment.host = this;

        // The null tag means the fragment can only be found by its container id.
        transaction.replace(R.id.MainContainer, fragment, null);
        transaction.addToBackStack(null);

        transaction.commit();
    }

    /**
     * Maps positions 0, 1 and 2 to the test, history and trends pages, with upper-cased titles in
     * the device's default locale.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            if (position == 0)
                return getString(R.string.speed_test).toUpperCase(Locale.getDefault());

            if (position == 1)
                return getString(R.string.speed_test_history).toUpperCase(Locale.getDefault());

            if (position == 2)
                return getString(R.string.trends).toUpperCase(Locale.getDefault());

            // A position outside 0 to 2 gets no title.
            return null;
        }

        @Override
        public Fragment getItem(int position) {

            // The adapter requests a page here only when none exists yet, so each fragment is
            // built once and then kept by the fragment manager.
            if (position == 0) {

                JobTestFragment jobsFragment = new JobTestFragment();

                // Hand the launching intent's extras to the fragment when they carry the bundle extras key
                Bundle extras = getIntent().getExtras();

                // The whole extras bundle becomes the fragment's arguments, not only the value
                // under the key, and extras without that key are ignored.
                if (extras != null && extras.containsKey("ch.dorlevan.meltemex.app.bundle_extras")) {

                    jobsFragment.setArguments(extras);
                }

                return jobsFragment;

            } else if (position == 1) {

                ResultsFragment resultsFragment = new ResultsFragment();
                // The results page reports through this callback, which reaches this activity's
                // ResultsListener methods.
                resultsFragment.callback = SpeedTestActivity.this;
                return resultsFragment;

            } else {

                // Any position other than 0 or 1 yields the trends page; getCount limits real
                // positions to 2.
                return new TrendsFragment();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    @Override
    public void openJobDetail(Job job) {

        Intent intent = new Intent(this, JobDetailActivity.class);
        // JobDetailActivity reads this id back with getInt under the same "job_id" key.
        intent.putExtra("job_id", job.getJobId());
        this.startActivity(intent);
    }

    @Override
    public void onJobReport(CycleReport cycleReport) {

        Bundle bundle = new Bundle();
        // The report is nested: a bundle holding it under "cycle_report" is itself put under
        // "cycle_report"; ResultsJobDetailActivity unwraps both levels, so the two keys must
        // match.
        bundle.putParcelable("cycle_report", cycleReport);

        Intent intent = new Intent(this, ResultsJobDetailActivity.class);
        intent.putExtra("cycle_report", bundle);
        this.startActivity(intent);
    }

    /**
     * Shows a dialog when no connectivity is known.
     *
     * @return true when the device is considered offline
     */
    public static boolean showOfflineDialogIfNeeded(final AppCompatActivity parentActivity) {

        // Connectivity comes from the latest cached state, so it reflects the last cache update
        // and not a fresh check.
        Types.ConnectivityType connectivityType = MelteMex.sharedInstance().getLatestCache().getConnectivityType();

        // Only a null or Unknown type counts as offline; any known type returns false without
        // showing a dialog.
        boolean offline = connectivityType == null || connectivityType == Types.ConnectivityType.Unknown;

        if (offline) {

            Integer positiveText = null;
            Integer negativeText = null;

            final FragmentManager fm = parentActivity.getSupportFragmentManager();

            // A null intent means no settings screen can be opened, which selects the
            // single-button form below.
            final Intent dataRoamingIntent = NxUtils.getDataRoamingSettingsIntent(parentActivity);

            if (dataRoamingIntent != null) {

                // The settings screen can be opened, so ask whether to do it.
                positiveText = R.string.yes;
                negativeText = R.string.no;

            } else {

                // If it's not possible to start an activity from settings, simply dismiss.
                positiveText = R.string.continue_;
            }

            // In the single-button case negativeText is still null and is passed as such.
            ButtonDialogFragment dialog = ButtonDialogFragment.createWithButtons(R.string.no_internet_access_available_with_question,

                    positiveText,
                    negativeText);

            if (dataRoamingIntent != null) {

                // Only the yes button gets a listener, and only when a settings intent exists; the
                // continue button has none set here.
                dialog.positiveListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            parentActivity.startActivity(dataRoamingIntent);
                        } catch (Exception e) {
                        }
                    }
                };
            }

            // The dialog is shown without waiting for a choice, so the return value does not
            // depend on which button is pressed.
            dialog.show(fm, null);
        }

        return offline;
    }
}
