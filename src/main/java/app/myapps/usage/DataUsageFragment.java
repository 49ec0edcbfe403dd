/*
 * Shows per-app network traffic for one day, week or month at a time, filtered to Wi-Fi, cellular
 * or both. The fragment keeps three periods (previous, current, next). A UsageLoadTask fills in
 * whichever of these are missing, using computeBoundary, findPeriod and buildPeriod. Its
 * onPostExecute then copies the result into the fragment, sets the date strip labels, filters and
 * sorts the current period's apps and refreshes UsageAdapter. Resuming, changing granularity and
 * paging forward or back each start a new load task. Changing the technology only re-filters data
 * that is already loaded. UsageAdapter draws up to 25 rows, each with a segmented bar scaled
 * against the first app in the sorted list.
 */
package app.myapps.usage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import app.analytics.CommonUtils;
import app.datepicker.PagerStripFragment;
import app.loader.LoadingFragment;

import app.meltemex.util.NxUtils;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.ProcessInfo;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.views.SegmentedBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pe.com.claro.qoe.selfcare.R;

/**
 * Implements PagerListener so that onForward and onBack from the date strip move the window of
 * periods; onCreateView registers the fragment as a listener.
 */
public class DataUsageFragment extends ListFragment implements PagerStripFragment.PagerListener {
    public LayoutInflater inflater;
    public DisplayMetrics metrics;
    public PagerStripFragment datePicker;

    /**
     * Taken from the checked date radio button in onCreateView and on every change; each new load
     * task gets this value.
     */
    public Granularity granularity = null;

    public Context context;

    /**
     * Slot 0 is the previous period, slot 1 the current period whose apps are listed, and slot 2
     * the next period. Only onPostExecute writes here, and it leaves a neighbour slot null when
     * that period had no traffic.
     */
    public UsagePeriod[] periods = new UsagePeriod[3];
    public TechnologyFilter technology;

    /**
     * Reference date for a load that has no current period. onPostExecute sets it to the shown
     * period's end, and doInBackground pulls it back to now if it lies in the future.
     */
    public Date lastDate = new Date();

    /**
     * When false, buildPeriod skips every traffic entry whose uid equals ownUid.
     */
    public boolean showMelteMexTraffic;

    /**
     * Holds -1 until onCreateView reads this application's uid.
     */
    public int ownUid = -1;

    /**
     * Selects the direction buildPeriod asks ProcessInfo for: NetDirection.Unknown when true,
     * NetDirection.Download when false.
     */
    public boolean countUploadInDataPlan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.apps_data_usage_fragment, container, false);

        this.inflater = inflater;
        // The application context is used later by the load task's getMessage and by the adapter
        // for resources and colors.
        context = getActivity().getApplicationContext();

        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ownUid = getActivity().getApplicationContext().getApplicationInfo().uid;

        countUploadInDataPlan = Settings.getCountUploadInDataPlan();

        showMelteMexTraffic = MelteMex.sharedInstance().isShowMelteMexTraffic();

        // The adapter must exist before either radio listener below can call notifyDataSetChanged
        // on it.
        adapter = new UsageAdapter();
        UsageAdapter usageAdapter = adapter;
        setListAdapter(usageAdapter);

        RadioGroup dateFilter = view.findViewById(R.id.DateFilter);
        // Content descriptions are assigned only when getDiagnosticLogs() returns 0.
        if (MelteMex.sharedInstance().getDiagnosticLogs() == 0) {
            dateFilter.setContentDescription("DateFilter");
            View child = dateFilter.findViewById(R.id.Day);
            child.setContentDescription("DateFilterDay");
            child = dateFilter.findViewById(R.id.Week);
            child.setContentDescription("DateFilterWeek");
            child = dateFilter.findViewById(R.id.Month);
            child.setContentDescription("DateFilterMonth");
        }
        dateFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup radioGroup, final int i) {
                // Locks on the fragment, the same monitor the technology listener uses, so the two
                // handlers never interleave their field updates.
                synchronized (DataUsageFragment.this) {
                    switch (i) {
                        case R.id.Day:
                            granularity = Granularity.DAY;
                            break;

                        case R.id.Week:
                            granularity = Granularity.WEEK;
                            break;

                        case R.id.Month:
                            granularity = Granularity.MONTH;
                            break;
                    }

                    CommonUtils.trackEventWithLabel("MyApps>DataUsage", "Time filter", granularity.toString());

                    // A granularity change throws away all three periods. The fresh empty array
                    // makes doInBackground rebuild them around lastDate.
                    LoadingFragment.newInstance(getChildFragmentManager(),
                            (ViewGroup) view.findViewById(R.id.MainContainer),
                            new UsageLoadTask(granularity, new UsagePeriod[3])).startTask();
                }
            }
        });

        // Sets the starting granularity from the button the layout has checked, so onResume's
        // first load has a value.
        switch (dateFilter.getCheckedRadioButtonId()) {
            case R.id.Day:
                granularity = Granularity.DAY;
                break;

            case R.id.Week:
                granularity = Granularity.WEEK;
                break;

            case R.id.Month:
                granularity = Granularity.MONTH;
                break;
        }

        RadioGroup technologyFilter = view.findViewById(R.id.TechnologyFilter);
        if (MelteMex.sharedInstance().getDiagnosticLogs() == 0) {
            technologyFilter.setContentDescription("TechnologyFilter");
            View child = technologyFilter.findViewById(R.id.JustWifi);
            child.setContentDescription("TechnologyFilterWifi");
            child = technologyFilter.findViewById(R.id.JustCell);
            child.setContentDescription("TechnologyFilterCell");
            child = technologyFilter.findViewById(R.id.CellAndWifi);
            child.setContentDescription("TechnologyFilterCellAndWifi");
        }
        technologyFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                synchronized (DataUsageFragment.this) {
                    switch (checkedId) {
                        case R.id.JustWifi:
                            technology = TechnologyFilter.WIFI_ONLY;
                            break;

                        case R.id.JustCell:
                            technology = TechnologyFilter.CELLULAR_ONLY;
                            break;

                        case R.id.CellAndWifi:
                            technology = TechnologyFilter.WIFI_CELLULAR;
                            break;
                    }

                    CommonUtils.trackEventWithLabel("MyApps>DataUsage", "Technology filter", technology.toString());

                    // Re-filters only the current period that is already loaded, with no new load.
                    // Before the first load completes periods[1] is null, so only the adapter is
                    // refreshed.
                    if (null != periods[1])
                        filterAndSortApps(periods[1].apps);

                    adapter.notifyDataSetChanged();
                }
            }
        });

        switch (technologyFilter.getCheckedRadioButtonId()) {
            case R.id.JustWifi:
                technology = TechnologyFilter.WIFI_ONLY;
                break;

            case R.id.JustCell:
                technology = TechnologyFilter.CELLULAR_ONLY;
                break;

            case R.id.CellAndWifi:
                technology = TechnologyFilter.WIFI_CELLULAR;
                break;
        }

        // The date strip is a child fragment. This fragment is added to its listeners before the
        // commit, so forward and back events reach it.
        FragmentManager fm = getChildFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        datePicker = new PagerStripFragment();

        datePicker.listeners.add(this);
        ft.replace(R.id.DatePicker, datePicker, null);
        ft.commit();

        return view;
    }

    public UsageAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts a full reload with an empty array, centred on lastDate.
        LoadingFragment.newInstance(
                getChildFragmentManager(),
                (ViewGroup) getView().findViewById(R.id.MainContainer),
                new UsageLoadTask(
                        granularity,
                        new UsagePeriod[3]))
                .startTask();
    }

    public List<AppUsage> apps;

    /**
     * Keeps an app when any of its counters for the selected technology, roaming or not, is
     * positive. For WIFI_CELLULAR any of all eight counters counts. If no app passes, this.apps
     * keeps its previous list.
     */
    public void filterAndSortApps(List<AppUsage> apps) {
        List<AppUsage> filteredList = new ArrayList<>();

        for (AppUsage app : apps) {
            if (technology == TechnologyFilter.WIFI_ONLY) {
                if (app.wifiBackground > 0 || app.wifiForeground > 0 ||
                        app.roamingWifiBackground > 0 || app.roamingWifiForeground > 0)
                    filteredList.add(app);
            } else if (technology == TechnologyFilter.CELLULAR_ONLY) {
                if (app.mobileBackground > 0 || app.mobileForeground > 0 ||
                        app.roamingMobileBackground > 0 || app.roamingMobileForeground > 0)
                    filteredList.add(app);
            } else {
                if (app.wifiBackground > 0 || app.wifiForeground > 0 ||
                        app.roamingWifiBackground > 0 || app.roamingWifiForeground > 0 ||
                        app.mobileBackground > 0 || app.mobileForeground > 0 ||
                        app.roamingMobileBackground > 0 || app.roamingMobileForeground > 0)
                    filteredList.add(app);
            }
        }

        if (filteredList.size() > 0) {
            this.apps = filteredList;

            // The sort order comes from DataUsageComparator, which is given this fragment.
            Collections.sort(this.apps, new DataUsageComparator(this));
        }
    }

    @Override
    public void onForward() {
        // Shifts the window one step later: [A, B, C] becomes [B, C, null], and the load task then
        // computes a new next period. Cloning leaves the fragment's array untouched until
        // onPostExecute. If C was null, slot 1 becomes null and the current period is rebuilt from
        // lastDate.
        UsagePeriod[] newPeriods = periods.clone();
        newPeriods[0] = newPeriods[1];
        newPeriods[1] = newPeriods[2];
        newPeriods[2] = null;

        LoadingFragment.newInstance(
                getChildFragmentManager(),
                (ViewGroup) getView().findViewById(R.id.MainContainer),
                new UsageLoadTask(
                        granularity,
                        newPeriods))
                .startTask();

        CommonUtils.trackEventWithLabel("MyApps>DataUsage", "onNextPageSelected", granularity.toString());
    }

    @Override
    public void onBack() {
        // Mirror of onForward: [A, B, C] becomes [null, A, B], so only a new previous period has
        // to be found.
        UsagePeriod[] newPeriods = periods.clone();
        newPeriods[2] = newPeriods[1];
        newPeriods[1] = newPeriods[0];
        newPeriods[0] = null;

        LoadingFragment.newInstance(
                getChildFragmentManager(),
                (ViewGroup) getView().findViewById(R.id.MainContainer),
                new UsageLoadTask(
                        granularity,
                        newPeriods))
                .startTask();

        CommonUtils.trackEventWithLabel("MyApps>DataUsage", "onPreviousPageSelected", granularity.toString());
    }

    public enum TechnologyFilter {
        WIFI_ONLY,
        CELLULAR_ONLY,
        WIFI_CELLULAR
    }

    /**
     * Per-app byte counters split three ways: cellular or Wi-Fi, foreground or background, roaming
     * or not. buildPeriod fills them from the two ProcessInfo lists.
     */
    public class AppUsage {
        public String name = "";
        public long mobileForeground = 0,
                mobileBackground = 0,
                roamingMobileForeground = 0,
                roamingMobileBackground = 0,
                wifiForeground = 0,
                wifiBackground = 0,
                roamingWifiForeground = 0,
                roamingWifiBackground = 0;
        public Drawable icon;
    }

    public enum Granularity {
        DAY,
        WEEK,
        MONTH
    }

    /**
     * One time window with its apps and byte totals. buildPeriod sets complete to true only when
     * at least one app has a positive counter.
     */
    public class UsagePeriod {
        public final Date startDate,
                endDate;
        public Granularity granularity;
        public List<AppUsage> apps;
        public final long cellularBytes, wifiBytes;
        public boolean complete;

        public UsagePeriod(Date startDate, Date endDate, Granularity granularity, List<AppUsage> apps, long cellularBytes, long wifiBytes, boolean complete) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.granularity = granularity;
            this.apps = apps;
            this.complete = complete;
            this.cellularBytes = cellularBytes;
            this.wifiBytes = wifiBytes;
        }

        /**
         * DAY uses the pattern "d MMM" and MONTH uses "MMM yyyy". WEEK gives the start day, then
         * the start month only if it differs from the end month, then " - ", the end day and the
         * end month. Month names follow the default locale.
         */
        public String label() {
            String result = null;

            if (granularity == Granularity.DAY) {
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM", Locale.getDefault());

                result = sdf.format(startDate);
            } else if (granularity == Granularity.WEEK) {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());

                Calendar c = Calendar.getInstance();
                c.setTime(startDate);

                int startDayOfMonth = c.get(Calendar.DAY_OF_MONTH),
                        endDayOfMonth;
                String startMonth = sdf.format(startDate),
                        endMonth;
                c.setTime(endDate);
                endDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
                endMonth = sdf.format(endDate);

                return startDayOfMonth + (startMonth.equals(endMonth) ? "" : (" " + startMonth)) + " - " + endDayOfMonth + " " + endMonth;
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", Locale.getDefault());

                result = sdf.format(startDate);
            }

            return result;
        }
    }

    /**
     * Works on its own periods array and granularity, so later changes to the fragment's fields do
     * not alter a load in progress. The array is filled in place.
     */
    public class UsageLoadTask implements LoadingFragment.LoadingCallback {
        public UsagePeriod[] periods;

        public Granularity granularity;

        public UsageLoadTask(Granularity granularity, UsagePeriod[] periods) {
            this.periods = periods;
            this.granularity = granularity;
        }

        @Override
        public String getMessage() {
            return context.getString(R.string.loading);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            Date now = new Date();

            // A lastDate in the future is clamped, so the fallback window never starts after
            // today.
            if (lastDate.after(now))
                lastDate = now;

            Date refDate;

            // A known current period anchors the neighbours at its start; otherwise lastDate is
            // used.
            if (null != periods[1])
                refDate = periods[1].startDate;
            else
                refDate = lastDate;

            Date start, end;

            // The current period is rebuilt when it is missing or still running, meaning its end
            // is after now. findPeriod may step back to an earlier window that has traffic.
            // refDate then becomes that window's end, so the neighbours are placed around the
            // period actually found.
            if (null == periods[1] || periods[1].endDate.after(now)) {
                start = computeBoundary(refDate, granularity, 0, false);
                end = computeBoundary(refDate, granularity, 0, true);

                periods[1] = findPeriod(start, end, granularity, false);
                refDate = periods[1].endDate;
            }

            // Previous and next are one granularity step before and after refDate. Example, WEEK:
            // if the current week is found, slot 0 is the week before it and slot 2 the week
            // after.
            if (null == periods[0]) {
                start = computeBoundary(refDate, granularity, -1, false);
                end = computeBoundary(refDate, granularity, -1, true);

                periods[0] = findPeriod(start, end, granularity, false);
            }

            if (null == periods[2]) {
                start = computeBoundary(refDate, granularity, 1, false);
                end = computeBoundary(refDate, granularity, 1, true);

                // The forward search stops at now, so for the running period's successor it
                // returns null.
                periods[2] = findPeriod(start, end, granularity, true);
            }

            return Boolean.TRUE;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (result) {
                UsagePeriod[] current = DataUsageFragment.this.periods;

                // Neighbours are published only when complete; a null slot makes the date strip
                // get a null label for that side.
                current[0] = null != periods[0] && periods[0].complete ? periods[0] : null;
                current[1] = periods[1];
                current[2] = null != periods[2] && periods[2].complete ? periods[2] : null;

                datePicker.setBackText(null != current[0] ? current[0].label() : null);
                // Slot 1 is never null here, because findPeriod's backward search always builds at
                // least the requested window.
                datePicker.setCurrentText(current[1].label());
                datePicker.setForwardText(null != current[2] ? current[2].label() : null);

                filterAndSortApps(current[1].apps);

                // Storing the shown period's end means a later resume or granularity change
                // reloads around the same period.
                lastDate = current[1].endDate;

                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Forward: builds consecutive windows from start while start is before now, stopping at
         * the first complete one. It returns the last window built, which may be incomplete, or
         * null if start is not before now. Backward: steps to earlier windows while their start is
         * after a point three months ago, stopping at the first complete one. If none is found it
         * builds the requested window again, so the result is never null. Example: DAY with no
         * traffic today but some yesterday returns yesterday.
         */
        public final UsagePeriod findPeriod(Date start, Date end, Granularity granularity, boolean forward) {
            UsagePeriod result = null;

            Calendar c = Calendar.getInstance();

            if (forward) {
                Date now = new Date();

                while (now.after(start) && (null == result || !result.complete)) {
                    result = buildPeriod(start, end);

                    // start and end are shifted separately. end uses end=true, so it stays on the
                    // last second of the new window.
                    start = computeBoundary(start, granularity, 1, false);
                    end = computeBoundary(end, granularity, 1, true);
                }
            } else {
                Date threeMonthsAgo = new Date();

                c.setTime(threeMonthsAgo);
                c.add(Calendar.MONTH, -3);

                threeMonthsAgo = c.getTime();

                Date periodStart = start,
                        periodEnd = end;

                while (threeMonthsAgo.before(periodStart) && (null == result || !result.complete)) {
                    result = buildPeriod(periodStart, periodEnd);

                    periodStart = computeBoundary(periodStart, granularity, -1, false);
                    periodEnd = computeBoundary(periodEnd, granularity, -1, true);
                }
                if (null == result || !result.complete)
                    result = buildPeriod(start, end);
            }

            return result;
        }

        /**
         * Moves date to the start of its day, week or month, shifts it by timeOffset units, and
         * with end=true returns the last second of that unit. Example: MONTH, offset -1, end=true
         * on any day of a month gives 23:59:59 on the last day of the month before. clear() drops
         * the time of day so boundaries begin at midnight.
         */
        public final Date computeBoundary(Date date, Granularity granularity, int timeOffset, boolean end) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);

            int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
            int monthOfYear = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);

            c.clear();
            c.set(Calendar.YEAR, year);

            if (granularity == Granularity.DAY) {
                c.set(Calendar.DAY_OF_YEAR, dayOfYear);
                // add() rolls across year ends: offset -1 on the year's first day gives the last
                // day of the previous year.
                c.add(Calendar.DAY_OF_YEAR, timeOffset);

                if (end) {
                    c.add(Calendar.DAY_OF_YEAR, 1);
                    c.add(Calendar.SECOND, -1);
                }
            } else if (granularity == Granularity.WEEK) {
                c.set(Calendar.DAY_OF_YEAR, dayOfYear);
                c.add(Calendar.DAY_OF_YEAR, timeOffset * 7);

                // Reading these fields makes the calendar recompute before the day of week is set.
                c.get(Calendar.WEEK_OF_YEAR);
                c.get(Calendar.MONTH);

                // Moves to the locale's first day of the same week, so the start of a week can
                // fall in the previous month.
                c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());

                if (end) {
                    // Start of the following week minus one second gives the last second of this
                    // week.
                    c.add(Calendar.DAY_OF_WEEK, 7);
                    c.add(Calendar.SECOND, -1);
                }
            } else {
                // The day is set to the first of the month before the month is set, so setting the
                // month cannot spill into the next month from a late day.
                c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
                c.set(Calendar.MONTH, monthOfYear);
                c.add(Calendar.MONTH, timeOffset);

                if (end) {
                    c.add(Calendar.MONTH, 1);
                    c.add(Calendar.SECOND, -1);
                }
            }

            return c.getTime();
        }

        @SuppressLint("UseSparseArrays")
        public final UsagePeriod buildPeriod(Date start, Date end) {
            UsagePeriod result;

            Types.NetDirection netDirection;

            if (countUploadInDataPlan)
                netDirection = Types.NetDirection.Unknown;
            else
                netDirection = Types.NetDirection.Download;

            List<AppUsage> apps = new ArrayList<>();

            Map<Integer, AppUsage> appMap = new HashMap<>();

            LinkedList<ProcessInfo> processTraffic = ProcessInfo.getProcessInfo(Types.RoamingStatus.Disabled, start, end);
            LinkedList<ProcessInfo> processRoamingTraffic = ProcessInfo.getProcessInfo(Types.RoamingStatus.Enabled, start, end);

            long cellularBytes = 0, wifiBytes = 0;

            for (ProcessInfo info : processTraffic) {
                // This app's own traffic is excluded from both the app list and the totals unless
                // showMelteMexTraffic is set.
                if (info.getUid() == ownUid &&
                        !showMelteMexTraffic)
                    continue;

                AppUsage currentApp = appMap.get(info.getUid());

                if (null == currentApp) {
                    currentApp = new AppUsage();

                    // Name and icon come from the first entry seen for a uid. The icon is
                    // requested at the screen's density.
                    currentApp.icon = info.getProcessIcon(metrics.densityDpi);

                    currentApp.name = info.getName();
                }

                long newCellularForegroundBytes = info.getForegroundMobileTraffic(netDirection);
                long newCellularBackgroundBytes = info.getBackgroundMobileTraffic(netDirection);

                currentApp.mobileForeground += newCellularForegroundBytes;
                currentApp.mobileBackground += newCellularBackgroundBytes;

                long newWifiForegroundBytes = info.getForegroundWiFiTraffic(netDirection);
                long newWifiBackgroundBytes = info.getBackgroundWiFiTraffic(netDirection);

                currentApp.wifiForeground += newWifiForegroundBytes;
                currentApp.wifiBackground += newWifiBackgroundBytes;

                wifiBytes += newWifiForegroundBytes + newWifiBackgroundBytes;

                // Storing after adding up registers a newly created entry. For an entry already in
                // the map it is a repeat put of the same object.
                appMap.put(info.getUid(), currentApp);

                cellularBytes += newCellularForegroundBytes + newCellularBackgroundBytes;
            }

            for (ProcessInfo info : processRoamingTraffic) {
                if (info.getUid() == ownUid &&
                        !showMelteMexTraffic)
                    continue;

                AppUsage currentApp = appMap.get(info.getUid());

                if (null == currentApp) {
                    currentApp = new AppUsage();

                    currentApp.icon = info.getProcessIcon(metrics.densityDpi);

                    currentApp.name = info.getName();
                }

                long newCellularForegroundBytes = info.getForegroundMobileTraffic(netDirection);
                long newCellularBackgroundBytes = info.getBackgroundMobileTraffic(netDirection);

                // Roaming traffic goes into separate roaming counters but into the same
                // cellularBytes and wifiBytes totals as non-roaming traffic.
                currentApp.roamingMobileForeground += newCellularForegroundBytes;
                currentApp.roamingMobileBackground += newCellularBackgroundBytes;

                long newWifiForegroundBytes = info.getForegroundWiFiTraffic(netDirection);
                long newWifiBackgroundBytes = info.getBackgroundWiFiTraffic(netDirection);

                currentApp.roamingWifiForeground += newWifiForegroundBytes;
                currentApp.roamingWifiBackground += newWifiBackgroundBytes;

                wifiBytes += newWifiForegroundBytes + newWifiBackgroundBytes;

                appMap.put(info.getUid(), currentApp);

                cellularBytes += newCellularForegroundBytes + newCellularBackgroundBytes;
            }

            // Only apps with a positive counter are kept, so both the list and the complete flag
            // ignore all-zero entries.
            for (AppUsage app : appMap.values())
                if (app.mobileBackground > 0 || app.mobileForeground > 0 ||
                        app.roamingMobileForeground > 0 || app.roamingMobileBackground > 0 ||
                        app.wifiForeground > 0 || app.wifiBackground > 0 ||
                        app.roamingWifiForeground > 0 || app.roamingWifiBackground > 0)
                    apps.add(app);

            result = new UsagePeriod(start, end, granularity, apps, cellularBytes, wifiBytes, apps.size() > 0);

            return result;
        }
    }

    public class UsageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int result = 0;

            // The count is zero until a current period and an app list exist, and also when the
            // selected technology's total for the current period is zero or less. Otherwise it is
            // capped at 25 rows; for example, 40 apps show 25 rows.
            if (null != periods[1] && null != apps) {
                if (technology == TechnologyFilter.WIFI_ONLY) {
                    if (periods[1].wifiBytes <= 0)
                        return result;
                } else if (technology == TechnologyFilter.CELLULAR_ONLY) {
                    if (periods[1].cellularBytes <= 0)
                        return result;
                } else {
                    if (periods[1].wifiBytes + periods[1].cellularBytes <= 0)
                        return result;
                }

                result = Math.min(25, apps.size());
            }

            return result;
        }

        @Override
        public Object getItem(int position) {
            // Items are identified only by position; getView reads the app from the fragment's
            // apps list directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;

            UsageRowHolder holder;

            // Recycled rows reuse the child views cached in the tag instead of finding them again.
            if (null == convertView) {
                result = inflater.inflate(R.layout.apps_usage_row, null);

                holder = new UsageRowHolder();

                holder.usageBar = result.findViewById(R.id.SegmentedBar);
                holder.processIcon = result.findViewById(R.id.ProcessIcon);
                holder.appName = result.findViewById(R.id.ProcessName);
                holder.usageDetail = result.findViewById(R.id.UsageDetail);

                result.setTag(holder);
            } else {
                result = convertView;

                holder = (UsageRowHolder) result.getTag();
            }

            AppUsage app = apps.get(position);

            // A reused row still carries its old segments, so the bar is cleared before new ones
            // are added.
            holder.usageBar.clear();

            if (null != app) {
                // Cellular and WiFi traffic are summed into the same foreground/background/roaming counters.
                long currentForegroundBytes = 0,
                        currentBackgroundBytes = 0,
                        currentRoamingForegroundBytes = 0,
                        currentRoamingBackgroundBytes = 0;
                long currentBytes = 0,
                        totalBytes = 0;

                // WIFI_CELLULAR enters both blocks below, so the app's bytes and the period total
                // each include cellular and Wi-Fi.
                if (technology == TechnologyFilter.CELLULAR_ONLY || technology == TechnologyFilter.WIFI_CELLULAR) {
                    currentForegroundBytes += app.mobileForeground;
                    currentBackgroundBytes += app.mobileBackground;

                    currentRoamingForegroundBytes += app.roamingMobileForeground;
                    currentRoamingBackgroundBytes += app.roamingMobileBackground;

                    totalBytes += periods[1].cellularBytes;
                }

                if (technology == TechnologyFilter.WIFI_ONLY || technology == TechnologyFilter.WIFI_CELLULAR) {
                    currentForegroundBytes += app.wifiForeground;
                    currentBackgroundBytes += app.wifiBackground;

                    currentRoamingForegroundBytes += app.roamingWifiForeground;
                    currentRoamingBackgroundBytes += app.roamingWifiBackground;

                    totalBytes += periods[1].wifiBytes;
                }

                currentBytes = currentForegroundBytes +
                        currentBackgroundBytes +
                        currentRoamingForegroundBytes +
                        currentRoamingBackgroundBytes;

                holder.appName.setText(app.name);
                holder.processIcon.setImageDrawable(app.icon);
                // Shows the app's share of the period total for the selected technology. Example:
                // 30 MB of 120 MB shows "25.0%". String.format uses the default locale, so the
                // decimal separator may be a comma.
                holder.usageDetail.setText(
                        NxUtils.formatDataSize(currentBytes, DataUsageFragment.this.context.getResources()) +
                                " - " +
                                String.format("%.1f", (float) currentBytes / totalBytes * 100f) + "%");

                if (currentBytes > 0) {
                    float currentForegroundRelativeBytes = 0f,
                            currentBackgroundRelativeBytes = 0f,
                            currentRoamingForegroundRelativeBytes = 0f,
                            currentRoamingBackgroundRelativeBytes = 0f,
                            remainingBytes = 0f;

                    // The first row splits its full width between its own four counters, so its
                    // segments add up to 100. Each later row is first scaled by its bytes divided
                    // by the first app's bytes for the selected technology.
                    if (position == 0) {
                        currentForegroundRelativeBytes = (float) currentForegroundBytes / currentBytes * 100f;
                        currentBackgroundRelativeBytes = (float) currentBackgroundBytes / currentBytes * 100f;

                        currentRoamingForegroundRelativeBytes = (float) currentRoamingForegroundBytes / currentBytes * 100f;
                        currentRoamingBackgroundRelativeBytes = (float) currentRoamingBackgroundBytes / currentBytes * 100f;

                        remainingBytes = 0f;
                    } else {
                        AppUsage topApp = apps.get(0);

                        // Example: the first app has 200 MB and this app 50 MB, so scaleFactor is
                        // 0.25. The four segments then add up to 25, and the remaining 75 is drawn
                        // in the background color.
                        float scaleFactor = currentBytes;

                        if (technology == TechnologyFilter.CELLULAR_ONLY)
                            scaleFactor /= (float) (topApp.mobileBackground + topApp.mobileForeground +
                                    topApp.roamingMobileBackground + topApp.roamingMobileForeground);
                        else if (technology == TechnologyFilter.WIFI_ONLY)
                            scaleFactor /= (float) (topApp.wifiBackground + topApp.wifiForeground +
                                    topApp.roamingWifiBackground + topApp.roamingWifiForeground);
                        else
                            scaleFactor /= (float) (topApp.mobileBackground + topApp.mobileForeground +
                                    topApp.roamingMobileBackground + topApp.roamingMobileForeground +
                                    topApp.wifiBackground + topApp.wifiForeground +
                                    topApp.roamingWifiBackground + topApp.roamingWifiForeground);

                        currentForegroundRelativeBytes = (float) currentForegroundBytes / currentBytes * scaleFactor * 100f;
                        currentBackgroundRelativeBytes = (float) currentBackgroundBytes / currentBytes * scaleFactor * 100f;

                        currentRoamingForegroundRelativeBytes = (float) currentRoamingForegroundBytes / currentBytes * scaleFactor * 100f;
                        currentRoamingBackgroundRelativeBytes = (float) currentRoamingBackgroundBytes / currentBytes * scaleFactor * 100f;

                        remainingBytes = 100f -
                                currentForegroundRelativeBytes -
                                currentBackgroundRelativeBytes -
                                currentRoamingForegroundRelativeBytes -
                                currentRoamingBackgroundRelativeBytes;
                    }

                    holder.usageBar.addSegment(currentForegroundRelativeBytes, ContextCompat.getColor(context, R.color.color_foreground));
                    holder.usageBar.addSegment(currentBackgroundRelativeBytes, ContextCompat.getColor(context, R.color.color_background));
                    holder.usageBar.addSegment(currentRoamingForegroundRelativeBytes, ContextCompat.getColor(context, R.color.color_foreground_roaming));
                    holder.usageBar.addSegment(currentRoamingBackgroundRelativeBytes, ContextCompat.getColor(context, R.color.color_background_roaming));

                    // The filler is added only when positive. If this app's bytes exceed the first
                    // app's, the segments add up to more than 100 and no filler is drawn.
                    if (remainingBytes > 0)
                        holder.usageBar.addSegment(remainingBytes, ContextCompat.getColor(context, R.color.background));
                } else
                    holder.usageBar.addSegment(100, ContextCompat.getColor(context, R.color.background));
            }

            return result;
        }

        /**
         * Caches a row's child views; it is stored as the row's tag so getView can reuse them.
         */
        public final class UsageRowHolder {
            public SegmentedBarView usageBar;
            public ImageView processIcon;
            public TextView appName;
            public TextView usageDetail;
        }
    }

}
