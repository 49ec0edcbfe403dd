/*
 * Shows a tabbed screen with a CoverageFragment page and an AlbeVioFragment page, or only the
 * first page when Settings.getHideTechnologyTabOnMyNetwork() is true. onCreate gives a ViewPager
 * the inner NetworkPagerAdapter, then binds a SlidingTabLayout to that pager, so the number of
 * tabs and their titles come from the adapter. The three public fields are filled only when the
 * app reports itself initialized; otherwise the activity sets no content.
 */
package ch.dorlevan.meltemex.app.ui.network;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.coverage.ui.CoverageFragment;
import app.albevio.ui.AlbeVioFragment;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.views.tabs.SlidingTabLayout;

import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class NetworkActivity extends SectionActivity {

    public SlidingTabLayout mTabs;
    public ViewPager mPager;
    public NetworkPagerAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MelteMexApp app = (MelteMexApp) getApplication();
        // Until the app is initialized, this clears fm.getFragments() and returns before setContentView, so
        // mPager, mTabs and mAdapter stay null.
        if (!app.initialized.get()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null && fm.getFragments() != null)
                fm.getFragments().clear();
            return;
        }

        setContentView(R.layout.network_view);

        setupToolbar(R.string.my_network, true);

        mPager = (ViewPager) findViewById(R.id.viewpager);
        mAdapter = new NetworkPagerAdapter(getSupportFragmentManager());

        mPager.setAdapter(mAdapter);
        // A limit of 2 keeps the fragments of both pages alive while the user switches tabs, so
        // neither page is torn down and rebuilt.
        mPager.setOffscreenPageLimit(2);

        mTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mTabs.setDistributeEvenly(true);
        mTabs.tabViewLayoutId = R.layout.tab_view;
        mTabs.tabViewTextViewId = R.id.TabTitle;
        // A divider color of 0 is a fully transparent ARGB value, so between tabs only the
        // indicator under the selected tab shows, drawn in text_inverse.
        mTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getDividerColor(int i) {
                return 0;
            }

            @Override
            public int getIndicatorColor(int i) {
                return ContextCompat.getColor(getApplicationContext(), R.color.text_inverse);
            }

        });
        // This call comes last, after the pager has its adapter and the tab layout ids and
        // colorizer are in place.
        mTabs.setViewPager(mPager);
    }


    public class NetworkPagerAdapter extends FragmentPagerAdapter {

        @Override
        public int getCount() {
            // The pager reads the count from Settings each time it asks, so while the flag is set
            // it never requests position 1 and only the coverage tab appears.
            if (Settings.getHideTechnologyTabOnMyNetwork()) return 1;
            else return 2;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            if (pos == 0) {
                return getString(R.string.coverage).toUpperCase(Locale.getDefault());
            } else if (pos == 1) {
                return getString(R.string.albevio).toUpperCase(Locale.getDefault());
            } else {
                return null;
            }
        }

        @Override
        public Fragment getItem(int pos) {
            // Any position other than 0 gets an AlbeVioFragment; FragmentPagerAdapter calls this
            // only when the manager holds no fragment for that position yet.
            if (pos == 0) {
                return new CoverageFragment();
            } else {
                return new AlbeVioFragment();
            }
        }

        public NetworkPagerAdapter(FragmentManager fm) {
            super(fm);
        }

    }
}
