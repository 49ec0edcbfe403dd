/*
 * Lists the apps with the most mobile traffic for a day, week or month, keeping a three-slot
 * window of previous, shown and next periods in pages. Changing the radio filter, resuming, or
 * paging with the date picker builds a PeriodLoadTask and runs it through LoadingFragment. In the
 * background, the task fills the missing slots with buildPeriod, which walks period boundaries
 * from shiftBoundary and queries usage with loadProcesses. onPostExecute then copies the result
 * into the fragment's pages, sets the picker labels, and tells UsageAdapter to redraw rows from
 * the middle slot. onCreateView must run before any load, because it sets granularity, inflater,
 * context and datePicker, which the task and adapter use.
 */
package app.usage.ui;

import android.content.Context;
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
import ch.dorlevan.meltemex.lib.Types.NetDirection;
import ch.dorlevan.meltemex.lib.Types.RadioAccessTechnology;
import ch.dorlevan.meltemex.views.SegmentedBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

/**
 * Shows the apps (at most 25) that used the most mobile data during the period selected in the
 * date picker, with their traffic split by radio technology.
 */
public class AlbeVioFragment extends ListFragment implements PagerStripFragment.PagerListener {
    /**
     * Filled in onCreateView from the default display; its densityDpi selects the icon size
     * requested for each row.
     */
    public DisplayMetrics displayMetrics;
    public LayoutInflater inflater;

    /**
     * Picks the direction passed to getMobileTraffic everywhere in this class:
     * NetDirection.Unknown when true, Download otherwise, so totals, sorting and bars always
     * agree.
     */
    public boolean countUploads;
    public PagerStripFragment datePicker;
    /**
     * Stays null until onCreateView reads the checked radio button; onBack, onForward and the
     * filter listener call toString on it, so they need it set.
     */
    public Granularity granularity = null;

    public enum Granularity { DAY, WEEK, MONTH };

    /**
     * Slot 0 is the previous period, 1 the shown one, 2 the next. onPostExecute writes into this
     * same array, and slots 0 and 2 end up null when that neighbour has no data. The adapter reads
     * only slot 1.
     */
    public UsagePeriod[] pages = new UsagePeriod[3];
    /**
     * End date of the last shown period. A load that starts with an empty middle slot builds
     * around it, and doInBackground pulls it back to now if it lies in the future.
     */
    public Date lastUpdate = new Date();
    public UsageAdapter usageAdapter;
    /**
     * This app's uid; loadProcesses leaves its traffic out unless showTraffic is true.
     */
    public int ownUid = -1;
    public boolean showTraffic;
    public Context context;

    /**
     * One date range with its processes, ordered by mobile traffic, the sum of that traffic, and
     * whether any process had traffic.
     */
    public class UsagePeriod {
        public final Date startDate;
        public final Date endDate;
        public Granularity granularity;
        public List<ProcessInfo> processes;
        /**
         * Divisor for each row's share of the period, shown as a percentage in the row text.
         */
        public final long totalTraffic;
        public boolean hasData;

        public UsagePeriod(Date startDate, Date endDate, Granularity granularity,
                List<ProcessInfo> processes, long totalTraffic, boolean hasData) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.granularity = granularity;
            this.processes = processes;
            this.totalTraffic = totalTraffic;
            this.hasData = hasData;
        }

        /**
         * WEEK gives the start day, then the start month only if it differs from the end month,
         * then the end day and end month. DAY formats just the start date, and MONTH, or a null
         * granularity, gives month and year.
         */
        public String label() {
            SimpleDateFormat monthFormat;

            if (granularity == Granularity.DAY) {
                monthFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
                return monthFormat.format(startDate);
            } else if (granularity == Granularity.WEEK) {
                // The one calendar first reads the start date's day of month, then is reset to the
                // end date to read its day.
                Calendar endDateCal = Calendar.getInstance();
                endDateCal.setTime(startDate);
                int startDay = endDateCal.get(Calendar.DAY_OF_MONTH);
                monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
                String startMonth = monthFormat.format(startDate);

                endDateCal.setTime(endDate);

                int endDay = endDateCal.get(Calendar.DAY_OF_MONTH);
                String endMonth = monthFormat.format(endDate);

                return startDay +
                        (startMonth.equals(endMonth)? "":" " + startMonth) +
                        " - " + endDay + " " + endMonth;
            }

            monthFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
            return monthFormat.format(startDate);
        }
    }

    @Override
    public void onBack() {
        // Slides the window back one period: the shown period becomes the next, the previous
        // becomes the shown one, and slot 0 is left null so the task loads the period before it.
        // The clone leaves the displayed array untouched until onPostExecute.
        UsagePeriod[] newPages = pages.clone();
        newPages[2] = newPages[1];
        newPages[1] = newPages[0];
        newPages[0] = null;

        PeriodLoadTask loadActivityTask = new PeriodLoadTask(granularity, newPages);
        LoadingFragment.newInstance(getChildFragmentManager(),
                (ViewGroup) getView().findViewById(R.id.MainContainer),
                loadActivityTask).startTask();

        CommonUtils.trackEventWithLabel("MyApps>AlbeVio", "onPreviousPageSelected", granularity.toString());
    }

    @Override
    public void onForward() {
        // Slides the window forward. Slot 2 is left null and is searched forward from the new
        // shown period. If the new shown period's end lies after now, doInBackground rebuilds it
        // so its traffic is current.
        UsagePeriod[] newPages = pages.clone();
        newPages[0] = newPages[1];
        newPages[1] = newPages[2];
        newPages[2] = null;

        PeriodLoadTask loadActivityTask = new PeriodLoadTask(granularity, newPages);
        LoadingFragment.newInstance(getChildFragmentManager(),
                (ViewGroup) getView().findViewById(R.id.MainContainer),
                loadActivityTask).startTask();

        CommonUtils.trackEventWithLabel("MyApps>AlbeVio", "onNextPageSelected", granularity.toString());
    }

    /**
     * Called when the fragment is first created.
     * Creates the adapter and the UI controls contained in the fragment.
     * @param inflater a LayoutInflater instance.
     * @param container a ViewGroup instance
     * @param savedInstanceState Bundle instance.
     * @return the view for the populated fragment.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: inflater, displayMetrics and the adapter are set before
        // setListAdapter, and granularity, datePicker and context are set before onResume starts
        // the first load.
        View view = inflater.inflate(R.layout.apps_tech_usage_fragment, container, false);

        this.inflater = inflater;
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        ownUid = getActivity().getApplicationContext().getApplicationInfo().uid;
        countUploads = Settings.getCountUploadInDataPlan();
        showTraffic = MelteMex.sharedInstance().isShowMelteMexTraffic();
        usageAdapter = new UsageAdapter();
        setListAdapter(usageAdapter);

        //set content descriptions:
        final RadioGroup dateFilter = view.findViewById(R.id.DateFilter);
        // Content descriptions are set only when getDiagnosticLogs returns 0.
        if (MelteMex.sharedInstance().getDiagnosticLogs() == 0) {
            dateFilter.setContentDescription("DateFilter");
            dateFilter.findViewById(R.id.Day).setContentDescription("DateFilterDay");
            dateFilter.findViewById(R.id.Week).setContentDescription("DateFilterWeek");
            dateFilter.findViewById(R.id.Month).setContentDescription("DateFilterMonth");
        }

        // A new filter value discards all three slots and reloads around lastUpdate. The task
        // copies granularity when it is created, so later changes don't affect a load already
        // running. An id outside the three cases keeps the previous granularity.
        dateFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                synchronized (AlbeVioFragment.this) {
                    switch (checkedId) {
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

                    CommonUtils.trackEventWithLabel("MyApps>AlbeVio", "Time filter", granularity.toString());
                    PeriodLoadTask loadActivityTask = new PeriodLoadTask(granularity, new UsagePeriod[3]);
                    LoadingFragment.newInstance(getChildFragmentManager(),
                            (ViewGroup) view.findViewById(R.id.MainContainer),
                            loadActivityTask).startTask();
                }
            }
        });

        // Set the granularity at the start and create the fragment.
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

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        datePicker = new PagerStripFragment();
        // Registers this fragment so the picker's back and forward callbacks arrive in onBack and
        // onForward.
        datePicker.listeners.add(this);
        transaction.replace(R.id.DatePicker, datePicker, null);
        transaction.commit();

        ownUid = getActivity().getApplicationContext().getApplicationInfo().uid;

        //@todo: if a Context object is what the method requires, why not passing it?
        context = getActivity().getApplicationContext();

        return view;
    }

    /**
     * Reloads the current period.
     */
    @Override
    public void onResume() {
        // Every resume starts from an empty window, so the shown period is rebuilt around
        // lastUpdate: the last period shown, or now on first use.
        super.onResume();

        LoadingFragment.newInstance(getChildFragmentManager(),
                (ViewGroup) getView().findViewById(R.id.MainContainer),
                new PeriodLoadTask(granularity, new UsagePeriod[3])).startTask();
    }

    /**
    * Fills the view with the information provided.
    */
    public class UsageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Rows come only from the middle period and are capped at 25. There are none while
            // slot 1 or its list is null.
            List<ProcessInfo> processes = pages == null || pages[1] == null?null:pages[1].processes;
            if (processes == null) {
                return 0;
            }

            return Math.min(25, processes.size());
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself; rows are read from pages[1] in getView, not through
            // getItem.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RowHolder rowHolder;
            View currentView;

            // Reused row views keep their RowHolder in the tag, so findViewById runs once per
            // inflated row.
            if (convertView == null) {
                currentView = inflater.inflate(R.layout.apps_usage_row, null);

                rowHolder = new RowHolder();
                rowHolder.trafficBar = (SegmentedBarView) currentView.findViewById(R.id.SegmentedBar);
                rowHolder.processIcon = (ImageView) currentView.findViewById(R.id.ProcessIcon);
                rowHolder.processName = (TextView) currentView.findViewById(R.id.ProcessName);
                rowHolder.usageDetail = (TextView) currentView.findViewById(R.id.UsageDetail);

                currentView.setTag(rowHolder);
            } else {
                currentView = convertView;
                rowHolder = (RowHolder) currentView.getTag();
            }

            List<ProcessInfo> processes = pages == null ||pages[1] == null?null:pages[1].processes;
            // getCount returns more than 0 only when this list is non-null, so the list exists
            // whenever a row is requested.
            ProcessInfo pi = processes.get(position);

            NetDirection direction = countUploads?NetDirection.Unknown:NetDirection.Download;
            // The bar is cleared because a recycled view still holds the previous row's segments.
            rowHolder.trafficBar.clear();
            if (pi != null) {
                long mobileTraffic2G = pi.getMobileTraffic(RadioAccessTechnology._2g, direction);
                long mobileTraffic3G = pi.getMobileTraffic(RadioAccessTechnology._3g, direction);
                long mobileTraffic4G = pi.getMobileTraffic(RadioAccessTechnology._4g, direction);
                long mobileTrafficNS = pi.getMobileTraffic(RadioAccessTechnology.Unknown, direction);
                long totalMobileTraffic = mobileTraffic2G + mobileTraffic3G + mobileTraffic4G + mobileTrafficNS;

                rowHolder.processName.setText(pi.getName());
                rowHolder.processIcon.setImageDrawable(
                        pi.getProcessIcon(displayMetrics.densityDpi));
                // For example, 30 MB from an app in a period totalling 120 MB gives "25.0%". The
                // number is formatted with the default locale's decimal sign.
                rowHolder.usageDetail.setText(NxUtils.formatDataSize(totalMobileTraffic,
                        getActivity().getResources()) +
                        " - " +
                        String.format("%.1f", ((float) totalMobileTraffic / pages[1].totalTraffic) * 100)
                        + "%");

                if (totalMobileTraffic > 0) {
                    // The top app's bar splits the full width by each technology's share of its
                    // own total. Each share is truncated to an int, so a 1:1:1 split gives
                    // 33+33+33 = 99.
                    if (position == 0) {
                        // The first row fills the whole bar.
                        rowHolder.trafficBar.addSegment((int) ((float) mobileTraffic4G / totalMobileTraffic * 100), ContextCompat.getColor(context, R.color.color_4g));
                        rowHolder.trafficBar.addSegment((int) ((float) mobileTraffic3G / totalMobileTraffic * 100), ContextCompat.getColor(context, R.color.color_3g));
                        rowHolder.trafficBar.addSegment((int) ((float) mobileTraffic2G / totalMobileTraffic * 100), ContextCompat.getColor(context, R.color.color_2g));
                        rowHolder.trafficBar.addSegment((int) ((float) mobileTrafficNS / totalMobileTraffic * 100), ContextCompat.getColor(context, R.color.no_service));
                    } else {
                        // Other rows are scaled to the mobile traffic of the first app.
                        float percentageTotalUsage = (float) totalMobileTraffic /
                                processes.get(0).getMobileTraffic(RadioAccessTechnology.All, direction);
                        float percentage4G = ((float) mobileTraffic4G / totalMobileTraffic) * percentageTotalUsage * 100;
                        float percentage3G = ((float) mobileTraffic3G / totalMobileTraffic) * percentageTotalUsage * 100;
                        float percentage2G = ((float) mobileTraffic2G / totalMobileTraffic) * percentageTotalUsage * 100;
                        float percentageNS = ((float) mobileTrafficNS / totalMobileTraffic) * percentageTotalUsage * 100;
                        float percentageBG = 100 - percentage4G - percentage3G - percentage2G - percentageNS;
                        rowHolder.trafficBar.addSegment(percentage4G, ContextCompat.getColor(context, R.color.color_4g));
                        rowHolder.trafficBar.addSegment(percentage3G, ContextCompat.getColor(context, R.color.color_3g));
                        rowHolder.trafficBar.addSegment(percentage2G, ContextCompat.getColor(context, R.color.color_2g));
                        rowHolder.trafficBar.addSegment(percentageNS, ContextCompat.getColor(context, R.color.no_service));
                        // The background segment is added only when the tech segments leave room;
                        // rounding can leave the remainder at zero or below.
                        if (percentageBG > 0) {
                            rowHolder.trafficBar.addSegment(percentageBG, ContextCompat.getColor(context, R.color.background));
                        }
                    }
                } else {
                    // A row with no traffic on the four technologies shows a bar that is all
                    // background.
                    rowHolder.trafficBar.addSegment(100.0F, ContextCompat.getColor(context, R.color.background));
                }
            }

            return currentView;
        }

        /**
        * Holds the views of a row so they are looked up only once.
        */
        public final class RowHolder {
            public TextView processName;
            public TextView usageDetail;
            public ImageView processIcon;
            public SegmentedBarView trafficBar;
        }
    }

    /**
     * Runs a background task to load the usage history for a particular period in order to show
     * it on the tech usage tab.
     */
    public class PeriodLoadTask implements LoadingFragment.LoadingCallback {
        /**
         * The task's own window. It is a copy or a fresh array, so the shown list stays unchanged
         * until onPostExecute copies it over.
         */
        public UsagePeriod[] pages;

        /** The level of detail chosen by the user. */
        public Granularity granularity;

        public PeriodLoadTask(Granularity granularity, UsagePeriod[] pages) {
            this.pages = pages;
            this.granularity = granularity;
        }

        @Override
        public String getMessage() {
            return context.getString(R.string.loading);
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            Date today = new Date();
            // A lastUpdate in the future is clamped to now so the window is never built past
            // today.
            if (lastUpdate.after(today)) {
                lastUpdate = today;
            }

            Date baseDate = pages[1] != null ? pages[1].startDate : lastUpdate;
            // The middle slot is built when missing, or rebuilt while its period is still running.
            // The search goes backward, so an empty current period gives way to the latest earlier
            // period with data within three months.
            if (pages[1] == null || pages[1].endDate.after(today)) {
                Date start = shiftBoundary(baseDate, granularity, 0, false);
                Date end = shiftBoundary(baseDate, granularity, 0, true);
                pages[1] = buildPeriod(start, end, granularity, false);
                // The neighbours are shifted from the built period's end, which can be earlier
                // than the requested period after the backward search.
                baseDate = pages[1].endDate;
            }

            // The previous neighbour is searched backward. If it has no data, onPostExecute drops
            // it.
            if (pages[0] == null) {
                Date start = shiftBoundary(baseDate, granularity, -1, false);
                Date end = shiftBoundary(baseDate, granularity, -1, true);
                pages[0] = buildPeriod(start, end, granularity, false);
            }

            // The next neighbour is searched forward. buildPeriod returns null when the start is
            // not before now, for example next to the current period.
            if (pages[2] == null) {
                Date start = shiftBoundary(baseDate, granularity, 1, false);
                Date end = shiftBoundary(baseDate, granularity, 1, true);
                pages[2] = buildPeriod(start, end, granularity, true);
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (result) {
                UsagePeriod[] shownPages = AlbeVioFragment.this.pages;
                // Neighbours without data are stored as null, which passes null to the picker as
                // that side's text.
                shownPages[0] = pages[0] != null && pages[0].hasData?pages[0]:null;
                shownPages[1] = pages[1];
                shownPages[2] = pages[2] != null && pages[2].hasData?pages[2]:null;

                datePicker.setBackText(shownPages[0] != null? shownPages[0].label():null);
                datePicker.setCurrentText(shownPages[1].label());
                datePicker.setForwardText(shownPages[2] != null? shownPages[2].label():null);

                // Later resumes and filter changes rebuild around the period the user last saw.
                lastUpdate = shownPages[1].endDate;
                usageAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Builds a period with process traffic usage, based on a start and end date.
         * Going forward, later periods up to now are tried until one has data; going back,
         * earlier periods down to three months ago are tried, falling back to the given one.
         *
         * @param start The starting date to calculate usage.
         * @param end The ending date to calculate usage.
         * @param granularity The length of one period.
         * @param forward Whether to try later periods instead of earlier ones.
         * @return the period found, or null when going forward from a start that is not before now.
         */
        public final UsagePeriod buildPeriod(Date start, Date end, Granularity granularity, boolean forward) {
            Calendar calendar = Calendar.getInstance();

            UsagePeriod period = null;

            if (forward) {
                // Each pass loads one range, then moves start and end one period later. The search
                // stops at the first period with data or once start is no longer before now, so
                // period can be an empty one or null.
                for (Date now = new Date(); now.after(start) && (period == null || !period.hasData); start = shiftBoundary(start, granularity, 1, false), end = shiftBoundary(end, granularity, 1, true)) {
                    period = loadProcesses(start, end);
                }
            } else {
                calendar.setTime(new Date());
                // Backward searches stop at periods starting three months before now.
                calendar.add(Calendar.MONTH, -3);
                Date askSince = calendar.getTime();
                Date periodStart = start;
                Date periodEnd = end;
                // Tries the given range and then earlier ones, while each start is after the limit
                // and nothing with data has been found.
                while (askSince.before(periodStart) && (period == null || !period.hasData)) {
                    period = loadProcesses(periodStart, periodEnd);
                    periodStart = shiftBoundary(periodStart, granularity, -1, false);
                    periodEnd = shiftBoundary(periodEnd, granularity, -1, true);
                }
                // If nothing had data, or the given start was already past the limit, the given
                // range is loaded again, so backward searches never return null.
                if (period == null || !period.hasData) {
                    period = loadProcesses(start, end);
                }
            }

            return period;
        }

        /**
         * Calculates a Date offset from a period's start or end date to see its usage.
         * @param base The date to apply the shift.
         * @param granularity The length of one period.
         * @param shift The number of periods to move by.
         * @param endBoundary Whether to return the last second of the period instead of its start.
         * @return The new date with the offset applied.
         */
        public final Date shiftBoundary(Date base, Granularity granularity, int shift,
                                   boolean endBoundary) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(base);
            // Only day, month and year are kept; clear() drops the time of day, so every result
            // starts at midnight before any end adjustment.
            int day = calendar.get(Calendar.DAY_OF_YEAR);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            calendar.clear();
            calendar.set(Calendar.YEAR, year);
            if (granularity == Granularity.DAY) {
                // Worked example: base on day 60 with shift -1 gives day 59 at 00:00. As an end
                // boundary it moves to day 60 and back one second, giving 23:59:59 on day 59. add
                // carries across the year end.
                calendar.set(Calendar.DAY_OF_YEAR, day);
                calendar.add(Calendar.DAY_OF_YEAR, shift);
                if (endBoundary) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    calendar.add(Calendar.SECOND, -1);
                }
            } else if (granularity == Granularity.WEEK) {
                calendar.set(Calendar.DAY_OF_YEAR, day);

                // Moves by whole weeks, then snaps to the locale's first day of the week. The end
                // boundary lands 7 days later minus one second.
                calendar.add(Calendar.DAY_OF_YEAR, 7 * shift);
                // The get() calls make the calendar resolve the shifted date before the day of week is set.
                int week = calendar.get(Calendar.WEEK_OF_YEAR);
                month = calendar.get(Calendar.MONTH);
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                if (endBoundary) {
                    calendar.add(Calendar.DAY_OF_WEEK, 7);
                    calendar.add(Calendar.SECOND, -1);
                }
            } else {
                // Day of month is set to its minimum, then the month is set and shifted; add rolls
                // the year, so month 0 with shift -1 becomes the last month of the previous year.
                // The end boundary is one month later minus a second.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.MONTH, month);
                calendar.add(Calendar.MONTH, shift);
                if (endBoundary) {
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.SECOND, -1);
                }
            }

            return calendar.getTime();
        }

        /**
         * Retrieves a list of the processes and their data usage based on a start and end date.
         * @param start The starting date to calculate usage
         * @param end The ending date to calculate usage
         * @return the usage period for the dates, with the apps that used mobile data sorted by
         * traffic. When there are none, the period has no processes and no data.
         */
        public final UsagePeriod loadProcesses(Date start, Date end) {
            final NetDirection direction = countUploads?NetDirection.Unknown:NetDirection.Download;

            Types.RoamingStatus rs = Types.RoamingStatus.All;
            // Usage is queried for every roaming status over the given range.
            LinkedList<ProcessInfo> allProcessesList = ProcessInfo.getProcessInfo(rs, start, end);

            List<ProcessInfo> processes = new ArrayList<>();

            long totalTraffic = 0;
            for (ProcessInfo pi : allProcessesList) {
                long traffic = pi.getMobileTraffic(RadioAccessTechnology.All, direction);
                // This app's own process is kept only when showTraffic is true, and only processes
                // with positive mobile traffic count toward the total.
                if (ownUid != pi.getUid() || showTraffic) {
                    if (traffic > 0) {
                        totalTraffic += traffic;
                        processes.add(pi);
                    }
                }
            }

            // Sorts by descending mobile traffic in the same direction as the total.
            // Collections.sort is stable, so equal values keep the query's order.
            Collections.sort(processes, new Comparator<ProcessInfo>() {
                @Override
                public int compare(ProcessInfo pi1, ProcessInfo pi2) {
                    long traffic1 = pi1.getMobileTraffic(RadioAccessTechnology.All, direction);
                    long traffic2 = pi2.getMobileTraffic(RadioAccessTechnology.All, direction);
                    return traffic1 > traffic2 ? -1 : (traffic1 < traffic2) ?1:0;
                }
            });

            // The period carries this task's granularity, and hasData is true whenever at least
            // one process was kept.
            return new UsagePeriod(start, end, granularity, processes, totalTraffic, processes.size() > 0);
        }
    }
}
