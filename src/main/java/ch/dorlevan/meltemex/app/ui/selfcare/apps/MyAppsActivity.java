/*
 * Builds a tabbed screen whose pages are chosen at run time: an optional resources page, then a
 * data usage page and a tech usage page. onCreate fills two parallel lists, one of tab titles and
 * one of no-argument fragment constructors, and hands both to AppsPagerAdapter. The adapter sizes
 * the pager by the constructor list and creates each fragment by reflection. The resources page
 * appears only when the /proc check passes, which moves the other pages along by one, and the
 * launching intent picks the first page shown.
 */
package ch.dorlevan.meltemex.app.ui.selfcare.apps;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.myapps.filter.NumericFileFilter;
import app.myapps.usage.DataUsageFragment;
import app.device.resources.AppsResourcesFragment;
import app.usage.ui.AlbeVioFragment;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.views.tabs.SlidingTabLayout;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class MyAppsActivity extends SectionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MelteMexApp app = (MelteMexApp) getApplication();
        // While the app is not initialized, the fragments held by the manager are dropped and
        // onCreate returns without setting a layout.
        if (!app.initialized.get()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null && fm.getFragments() != null)
                fm.getFragments().clear();
            return;
        }

        setContentView(R.layout.my_apps_view);

        setupToolbar(R.string.my_device_and_apps, true);

        List<CharSequence> tabTitles = new ArrayList<CharSequence>();
        List<Constructor<?>> fragmentConstructors = new ArrayList<Constructor<?>>();

            boolean showResourcesView = false;

            try {
                // Counts the /proc entries that NumericFileFilter accepts; more than 10 turns the
                // resources tab on, while a null listing or any exception leaves it off.
                File[] pidFiles = (new File("/proc")).listFiles(new NumericFileFilter(this));
                showResourcesView = (pidFiles != null && pidFiles.length > 10);
            } catch (Exception e) {
                //Ignore
            }

            if (showResourcesView) {
                try {
                    // Added first, so it becomes position 0. Titles and constructors must stay in
                    // the same order, because the adapter pairs position i of one list with
                    // position i of the other.
                    fragmentConstructors.add(AppsResourcesFragment.class.getConstructor());
                    tabTitles.add(getString(R.string.resources).toUpperCase(Locale.getDefault()));
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }

        tabTitles.add(getString(R.string.data_usage).toUpperCase(Locale.getDefault()));
        tabTitles.add(getString(R.string.tech_usage).toUpperCase(Locale.getDefault()));
        try {
            fragmentConstructors.add(DataUsageFragment.class.getConstructor());
            fragmentConstructors.add(AlbeVioFragment.class.getConstructor());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        ViewPager mPager = (ViewPager) findViewById(R.id.viewpager);
        mPager.setAdapter(new AppsPagerAdapter(getSupportFragmentManager(), tabTitles, fragmentConstructors));
        mPager.setOffscreenPageLimit(2);

        SlidingTabLayout mTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mTabs.setDistributeEvenly(true);
        mTabs.tabViewLayoutId = R.layout.tab_view;
        mTabs.tabViewTextViewId = R.id.TabTitle;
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
        mTabs.setViewPager(mPager);

        // The PageViewPosition extra is an index into the list built above, so what it opens
        // depends on the resources tab: with that tab, 1 is data usage; without it, 1 is tech
        // usage. A missing extra opens page 0.
        mPager.setCurrentItem(getIntent().getIntExtra("PageViewPosition", 0));
    }

    public class AppsPagerAdapter extends FragmentPagerAdapter {

        public List<CharSequence> titles;
        public List<Constructor<?>> fragmentConstructors;

        public AppsPagerAdapter(FragmentManager fm, List<CharSequence> tabTitles, List<Constructor<?>> fragmentConstructors2) {
            super(fm);
            titles = tabTitles;
            fragmentConstructors = fragmentConstructors2;
        }

        @Override
        public int getCount() {
            return fragmentConstructors.size();
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return titles.get(pos);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment fr = null;
            try {
                // Each call builds a new instance from the stored constructor. If reflection
                // throws, the error is printed and a DataUsageFragment is returned instead, so the
                // pager never receives null.
                fr = (Fragment) fragmentConstructors.get(pos).newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return fr != null ? fr : new DataUsageFragment();
        }

    }
}
