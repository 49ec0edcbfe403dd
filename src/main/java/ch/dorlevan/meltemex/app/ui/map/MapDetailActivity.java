/*
 * Shows up to three tabs (user feedback, test results and calls) for the report lists that come
 * from the launching intent or from saved state. The pager adapter reads the activity's three list
 * fields. It makes one tab per non-empty list, always ordered feedback, tests, calls, so a list's
 * tab position depends on which of the earlier lists are empty. Tapping a test opens
 * MapJobDetailActivity, and tapping a call lays a CallDetailFragment over the whole content.
 */
package ch.dorlevan.meltemex.app.ui.map;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import app.feedback.summary.FeedbackListFragment;
import app.results.ResultsFragment.ResultsListener;
import app.results.jobs.ResultsFragment;
import app.results.calls.CallListFragment;
import app.callresults.detail.CallDetailFragment;

import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.lib.reports.CallReport;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.reports.UserFeedbackReport;
import ch.dorlevan.meltemex.views.tabs.CustomViewPager;
import ch.dorlevan.meltemex.views.tabs.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class MapDetailActivity extends SectionActivity implements ResultsListener {

    /**
     * Any of the three lists may be null or empty; either way it gets no tab.
     */
    public ArrayList<UserFeedbackReport> feedbackList;
    public ArrayList<CallReport> callList;
    public ArrayList<CycleReport> testList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the lists come back under the same keys onSaveInstanceState wrote, so
        // the intent's extras are needed only on a fresh start.
        if (savedInstanceState != null) {
            feedbackList = savedInstanceState.getParcelableArrayList("feedback_list");
            callList = savedInstanceState.getParcelableArrayList("call_list");
            testList = savedInstanceState.getParcelableArrayList("test_list");
        } else {
            // A fresh start needs an extras bundle; a missing key leaves that list null, and the
            // list then gets no tab.
            feedbackList = getIntent().getExtras().getParcelableArrayList("feedback_list");
            callList = getIntent().getExtras().getParcelableArrayList("call_list");
            testList = getIntent().getExtras().getParcelableArrayList("test_list");
        }

        setContentView(R.layout.map_detail);

        // TitleBar
        setupToolbar(R.string.map_multiple_detail_title, false);

        // Tabs
        CustomViewPager vp = (CustomViewPager) findViewById(R.id.viewpager);
        // Passing this activity as listener routes test taps in ResultsFragment to onJobReport.
        DetailPagerAdapter pa = new DetailPagerAdapter(getSupportFragmentManager(), this);
        vp.setAdapter(pa);
        // With at most three tabs, a limit of 2 keeps every page alive whichever tab is current.
        vp.setOffscreenPageLimit(2);
        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabs.setDistributeEvenly(true);
        tabs.tabViewLayoutId = R.layout.tab_view;
        tabs.tabViewTextViewId = R.id.TabTitle;
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getDividerColor(int position) {
                // A divider color of 0 is fully transparent in ARGB, so no dividers are visible;
                // the indicator is always green.
                return 0;
            }

            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(getApplicationContext(), R.color.green_a);
            }
        });
        tabs.setViewPager(vp);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("feedback_list", feedbackList);
        outState.putParcelableArrayList("call_list", callList);
        outState.putParcelableArrayList("test_list", testList);
    }

    @Override
    public void onCallReport(CallReport callReport) {
        CallDetailFragment fragment = new CallDetailFragment();
        fragment.callReport = callReport;
        // No host is set, so the detail fragment gets no host to call back.
        fragment.host = null;

        // Show the fragment over the activity content
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ta = fm.beginTransaction();
        // Added over android.R.id.content with no back stack entry, so it covers the pager and
        // tabs rather than replacing a container.
        ta.add(android.R.id.content, fragment);
        ta.commit();
    }

    @Override
    public void onJobReport(CycleReport cycleReport) {
        Intent i = new Intent(this, MapJobDetailActivity.class);
        // The extra key must match the one MapJobDetailActivity reads.
        i.putExtra("test_detail", cycleReport);
        startActivity(i);
    }

    public class DetailPagerAdapter extends FragmentPagerAdapter {
        /**
         * Handed to ResultsFragment; call lists get a null listener.
         */
        public ResultsListener listener;

        public DetailPagerAdapter(FragmentManager fm, ResultsListener listener) {
            super(fm);
            this.listener = listener;
        }

        // Fragment shown in the tab at the given position
        @Override
        public Fragment getItem(int i) {
            // Position 0 is the first non-empty list in the order feedback, tests, calls.
            // getPageTitle repeats this branch structure, so the two must change together.
            if (i == 0) {
                if (feedbackList != null && feedbackList.size() > 0)
                    return FeedbackListFragment.newInstance(feedbackList);
                else if (testList != null && testList.size() > 0)
                    return ResultsFragment.newInstance(false, testList, listener);
                else if (callList != null && callList.size() > 0)
                    return CallListFragment.newInstance(false, callList, null);
            } else if (i == 1) {
                // Position 1 is tests only when feedback also has a tab; otherwise tests, if
                // present, already sit at 0, so it is calls. Example: feedback empty, tests and
                // calls present gives tests at 0 and calls at 1.
                if (feedbackList != null && feedbackList.size() > 0 && testList != null && testList.size() > 0)
                    return ResultsFragment.newInstance(false, testList, listener);
                else if (callList != null && callList.size() > 0)
                    return CallListFragment.newInstance(false, callList, null);
            } else {
                // Position 2 exists only when all three lists are non-empty, and it is then calls.
                if (callList != null && callList.size() > 0)
                    return CallListFragment.newInstance(false, callList, null);
            }

            // Reached only for a position that has no list behind it.
            return null;
        }

        // Number of tabs, one for each non-empty report list
        @Override
        public int getCount() {
            // Gives 0 to 3 tabs. For example, feedback with 2 items, calls null and tests with 1
            // item gives 2 tabs, titled feedback and tests.
            int count = 0;

            if (feedbackList != null && feedbackList.size() > 0)
                count++;

            if (callList != null && callList.size() > 0)
                count++;

            if (testList != null && testList.size() > 0)
                count++;

            return count;
        }

        // Title of the tab at the given position
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased in the device's default locale.
            if (position == 0) {
                if (feedbackList != null && feedbackList.size() > 0)
                    return getString(R.string.feedback).toUpperCase(Locale.getDefault());
                else if (testList != null && testList.size() > 0)
                    return getString(R.string.tests).toUpperCase(Locale.getDefault());
                else if (callList != null && callList.size() > 0)
                    return getString(R.string.calls).toUpperCase(Locale.getDefault());
            } else if (position == 1) {
                if (feedbackList != null && feedbackList.size() > 0 && testList != null && testList.size() > 0)
                    return getString(R.string.tests).toUpperCase(Locale.getDefault());
                else if (callList != null && callList.size() > 0)
                    return getString(R.string.calls).toUpperCase(Locale.getDefault());
            } else {
                if (callList != null && callList.size() > 0)
                    return getString(R.string.calls).toUpperCase(Locale.getDefault());
            }

            return null;
        }
    }

}
