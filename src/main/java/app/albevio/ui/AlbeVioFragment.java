/*
 * Shows a device's seconds on 4G, 3G, 2G and no service as a stacked bar chart for one day, week
 * or month, with a strip for paging back and forward. Each period change, page turn or resume
 * starts a PageLoadTask through LoadingFragment, which fills three page slots (previous, current,
 * next) from DeviceStatsReport queries and bins them by hour or by day. onPostExecute copies the
 * slots into the fragment, sets the strip labels, marks data as loaded and reconfigures the chart.
 * onChartReady then pushes the current page's bins into the chart. The radio listener and
 * onChartReady lock the same monitor.
 */
package app.albevio.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.CommonUtils;
import app.loader.LoadingFragment;
import app.datepicker.PagerStripFragment;
import app.ui.chart.bar.BarChartFragment;
import app.ui.chart.bar.BarChartHelper;
import app.ui.chart.bar.ColorHolder;
import app.chart.format.ChartLineStyle;

import ch.dorlevan.meltemex.fragments.plots.bar.Configuration;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.reports.DeviceStatsReport;

import com.github.mikephil.charting.components.Legend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import pe.com.claro.qoe.selfcare.R;

public class AlbeVioFragment extends Fragment implements PagerStripFragment.PagerListener, BarChartFragment.ChartAttachListener {
    /**
     * Set from the checked radio button in onCreateView and changed by the listener; it stays null
     * if no known button is checked.
     */
    public Period period = null;
    /**
     * Slot 0 is the previous page, 1 the current one and 2 the next one; after a load, 0 and 2 are
     * null when that neighbour holds no data.
     */
    public PageData[] pages = new PageData[3];
    /**
     * Anchor for a load with no current page; onChartReady moves it to the shown page's end, so a
     * later fresh load stays near it.
     */
    public Date selectedDate = new Date();
    public PagerStripFragment datePickerFragment;
    public BarChartFragment chartFragment;
    /**
     * Created in onCreateView and set true only in onPostExecute, so onChartReady draws nothing
     * before the first load finishes.
     */
    public AtomicBoolean dataLoaded;
    public View rootView;
    public Context context;
    public BarChartHelper barChart;
    public ColorHolder colorsChart;


    public AlbeVioFragment() {
        // Required empty public constructor
    }

    @Override
    public synchronized void onChartReady(final BarChartHelper barChart, final BarChartFragment chartFragment) {
        // Reading slot 1 under the lock keeps a filter change from altering the fields while the
        // bars are added.
        PageData pageData = this.pages[1];
        if (pageData == null || !dataLoaded.get())
            return;
        this.barChart = barChart;
        this.selectedDate = pageData.endDate;
        // Each bin becomes one stack, in the same order as the four colors in colorsChart: no
        // service, 2G (rxLev), 3G (rscp), 4G (rsrp).
        for (int i = 0; i < pageData.rscpSeconds.size(); i++) {
            barChart.addStackedValue(new float[]{
                    pageData.noServiceSeconds.get(i),
                    pageData.rxLevSeconds.get(i),
                    pageData.rscpSeconds.get(i),
                    pageData.rsrpSeconds.get(i)
            }, colorsChart);
        }
    }

    @Override
    public void onForward() {
        // Works on a copy so the shown pages stay put until onPostExecute writes the result back;
        // the old next page becomes current.
        PageData[] newPages = this.pages.clone();
        newPages[0] = newPages[1];
        newPages[1] = newPages[2];
        // The emptied slot is filled by the task, which searches forward from the new current
        // page.
        newPages[2] = null;
        LoadingFragment.newInstance(getChildFragmentManager(), rootView.findViewById(R.id.MainContainer), new PageLoadTask(period, newPages)).startTask();

        CommonUtils.trackEventWithLabel("AlbeVio", "onNextPageSelected", period.toString());
    }

    @Override
    public void onBack() {
        // Mirror of onForward: the old previous page becomes current and slot 0 is rebuilt by a
        // backward search.
        PageData[] newPages = this.pages.clone();
        newPages[2] = newPages[1];
        newPages[1] = newPages[0];
        newPages[0] = null;
        LoadingFragment.newInstance(getChildFragmentManager(), rootView.findViewById(R.id.MainContainer), new PageLoadTask(period, newPages)).startTask();

        CommonUtils.trackEventWithLabel("AlbeVio", "onPreviousPageSelected", period.toString());
    }


    /**
     * One page of chart data: a date range and four per-bin series, with 24 hourly bins for DAY
     * and one bin per day otherwise.
     */
    public class PageData {
        public final Date startDate;
        public final Date endDate;
        public Period period;
        public List<Integer> rxLevSeconds;
        public List<Integer> rscpSeconds;
        public List<Integer> rsrpSeconds;
        public List<Integer> noServiceSeconds;
        /**
         * False when all bins ended at zero; onPostExecute then drops the page from the neighbour
         * slots.
         */
        public boolean hasData;

        /**
         * The series come in the order rsrp, rscp, rxLev, noService, which differs from the field
         * order, so callers must pass them in that order.
         */
        public PageData(Date startDate, Date endDate, Period period, List<Integer> rsrpSeconds, List<Integer> rscpSeconds, List<Integer> rxLevSeconds, List<Integer> noServiceSeconds, boolean hasData) {

            this.startDate = startDate;
            this.endDate = endDate;

            this.period = period;
            this.rxLevSeconds = rxLevSeconds;
            this.rscpSeconds = rscpSeconds;
            this.rsrpSeconds = rsrpSeconds;
            this.noServiceSeconds = noServiceSeconds;
            this.hasData = hasData;
        }

        /**
         * Builds the strip label. For WEEK, 28 Jan to 3 Feb gives "28 Jan - 3 Feb", while 3 to 9
         * Feb drops the first month and gives "3 - 9 Feb". MONTH gives e.g. "Feb 2024".
         */
        public String getLabel() {
            if (this.period == Period.DAY)
                return new SimpleDateFormat("d MMM", Locale.getDefault()).format(startDate);
            else if (this.period == Period.WEEK) {
                SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMM", Locale.getDefault());
                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);
                int startNum = cal.get(Calendar.DAY_OF_MONTH);
                String startMonth = monthDateFormat.format(startDate);
                cal.setTime(endDate);
                int endNum = cal.get(Calendar.DAY_OF_MONTH);
                String endMonth = monthDateFormat.format(endDate);
                return startNum + (startMonth.equals(endMonth) ? "" : " " + startMonth) + " - " + endNum + " " + endMonth;
            } else
                return new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(startDate);
        }
    }

    /**
     * Holds its own page array, so the fragment's slots change only when onPostExecute copies the
     * results in.
     */
    public class PageLoadTask implements LoadingFragment.LoadingCallback {
        public PageData[] pages;
        public Period period;

        public PageLoadTask(Period period, PageData[] pages) {
            this.pages = pages;
            this.period = period;
        }

        @Override
        public Boolean doInBackground(Void... values) {
            // The current page is rebuilt when its end is after now, so the still-running period
            // is reloaded on each load rather than reused.
            Date now = new Date();

            // If (of any reason) selected date is in the future, fix it
            if (selectedDate.after(now))
                selectedDate = now;

            // The shown page's start is the anchor if there is one; otherwise selectedDate is
            // used.
            Date newDate = (pages[1] != null ? pages[1].startDate : selectedDate);

            // If there is no current data, or it reaches into the future, (re)build it
            if (pages[1] == null || pages[1].endDate.after(now)) {
                Date startDate = computeBoundary(newDate, this.period, 0, false);
                Date endDate = computeBoundary(newDate, this.period, 0, true);
                // A backward search may return an earlier period than the anchor if the anchor's
                // period is empty, so newDate is moved to the page actually found.
                pages[1] = buildPage(startDate, endDate, this.period, false);

                newDate = pages[1].endDate;
            }

            // If there is no left data, create it
            if (pages[0] == null) {
                // Neighbours are computed relative to newDate: delta -1 and +1 give the periods
                // just before and after it.
                Date startDate = computeBoundary(newDate, this.period, -1, false);
                Date endDate = computeBoundary(newDate, this.period, -1, true);
                pages[0] = buildPage(startDate, endDate, this.period, false);
            }

            // If there is no right data, create it
            if (pages[2] == null) {
                Date startDate = computeBoundary(newDate, this.period, 1, false);
                Date endDate = computeBoundary(newDate, this.period, 1, true);
                // Forward search stops at the present, so this can yield null or a page without
                // data; onPostExecute handles both.
                pages[2] = buildPage(startDate, endDate, this.period, true);
            }


            return true;
        }

        @Override
        public void onPostExecute(Boolean retorno) {
            if (retorno) {
                PageData[] fragmentPages = AlbeVioFragment.this.pages;
                // Neighbours without data become null, which clears the back or forward text on
                // the strip.
                fragmentPages[0] = (pages[0] != null && pages[0].hasData) ? pages[0] : null;
                fragmentPages[1] = pages[1];
                fragmentPages[2] = (pages[2] != null && pages[2].hasData) ? pages[2] : null;
                datePickerFragment.setBackText(fragmentPages[0] != null ? fragmentPages[0].getLabel() : null);
                datePickerFragment.setCurrentText(fragmentPages[1].getLabel());
                datePickerFragment.setForwardText(fragmentPages[2] != null ? fragmentPages[2].getLabel() : null);

                // Set before the chart is reconfigured, because onChartReady returns early while
                // this is false.
                dataLoaded.set(true);

                // Skips the chart update when the fragment is no longer attached.
                if (isAdded()) {
                    PageData current = fragmentPages[1];
                    if (current != null) {
                        // Atualiza grafico
                        BarChartFragment fragment = chartFragment;
                        // The chart gets a new configuration whose axis labels match the current
                        // page's period and month length.
                        fragment.configuration = buildChartConfiguration(current.period, current.startDate);
                        fragment.configureChart(false, fragment.getView());
                    }
                }
            }
        }

        @Override
        public String getMessage() {
            return context.getString(R.string.loading);
        }

        /**
         * queryPage never returns null, so the backward branch always yields a page; the forward
         * branch returns null when startDate is not before now.
         */
        public final PageData buildPage(Date startDate, Date endDate, Period period, boolean forward) {
            Calendar calendar = Calendar.getInstance();
            PageData page = null;
            if (forward) {
                // Walk forward until a page with data is found or the present is reached
                Date now = new Date();
                // Queries, then steps both bounds one period forward. The last page queried is
                // returned even if it holds no data.
                while (now.after(startDate) && (page == null || !page.hasData)) {
                    page = queryPage(startDate, endDate);
                    startDate = computeBoundary(startDate, period, 1, false);
                    endDate = computeBoundary(endDate, period, 1, true);
                }
            } else {
                // Walk back, at most three months, until a page with data is found
                calendar.setTime(new Date());
                calendar.add(Calendar.MONTH, -3);
                Date limit = calendar.getTime();
                // Separate walking variables keep startDate and endDate unchanged for the fallback
                // below.
                Date pageStart = startDate;
                Date pageEnd = endDate;
                while (limit.before(pageStart) && (page == null || !page.hasData)) {
                    page = queryPage(pageStart, pageEnd);
                    pageStart = computeBoundary(pageStart, period, -1, false);
                    pageEnd = computeBoundary(pageEnd, period, -1, true);
                }
                if (page == null || !page.hasData) {
                    // With nothing found, the page for the requested range is returned, with
                    // hasData false, so the current slot is never empty.
                    return queryPage(startDate, endDate);
                }
            }
            return page;
        }

        /**
         * Returns the start, or with toEnd the last second, of the period that lies delta periods
         * from the one holding baseDate. clear() zeroes the time, so starts fall at midnight.
         * Example: base 10 March 15:00, DAY, delta -1, toEnd gives 9 March 23:59:59.
         */
        public final Date computeBoundary(Date baseDate, Period period, int delta, boolean toEnd) {
            Calendar c = Calendar.getInstance();
            c.setTime(baseDate);
            int day = c.get(Calendar.DAY_OF_YEAR);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);
            c.clear();

            c.set(Calendar.YEAR, year);
            if (period == Period.DAY) {
                // Setting DAY_OF_YEAR after the year keeps leap years right; add() rolls over year
                // ends, e.g. day 1 with delta -1 gives 31 December of the year before.
                c.set(Calendar.DAY_OF_YEAR, day);
                c.add(Calendar.DAY_OF_YEAR, delta);
                if (toEnd) {
                    c.add(Calendar.DAY_OF_YEAR, 1);
                    c.add(Calendar.SECOND, -1);
                }
            } else if (period == Period.WEEK) {
                c.set(Calendar.DAY_OF_YEAR, day);
                // Steps whole weeks first and then snaps to the locale's first day of week, so any
                // day in a week maps to the same start.
                c.add(Calendar.DAY_OF_YEAR, delta * 7);

                // Reading the fields makes the calendar recompute them before the day of week is set
                c.get(Calendar.WEEK_OF_YEAR);
                c.get(Calendar.MONTH);

                c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
                if (toEnd) {
                    // Seven days on from the week start, less one second, gives the last second of
                    // that week.
                    c.add(Calendar.DAY_OF_WEEK, 7);
                    c.add(Calendar.SECOND, -1);
                }
            } else {
                // The day is set to 1 before the month so that, e.g., base 31 January never meets
                // a 30-day month and rolls into the next one.
                c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
                c.set(Calendar.MONTH, month);
                c.add(Calendar.MONTH, delta);
                if (toEnd) {
                    c.add(Calendar.MONTH, 1);
                    c.add(Calendar.SECOND, -1);
                }
            }

            return c.getTime();
        }

        public final PageData queryPage(Date startDate, Date endDate) {
            // The call's third argument is passed as true; its meaning is not visible here.
            List<DeviceStatsReport> list = DeviceStatsReport.findFromDateToDate(startDate, endDate, true);

            boolean hasData = true;

            if (period.equals(Period.DAY)) {
                Integer[] rxLevSeconds = new Integer[24];
                Integer[] rscpSeconds = new Integer[24];
                Integer[] rsrpSeconds = new Integer[24];
                Integer[] noServiceSeconds = new Integer[24];
                Arrays.fill(rxLevSeconds, 0);
                Arrays.fill(rscpSeconds, 0);
                Arrays.fill(rsrpSeconds, 0);
                Arrays.fill(noServiceSeconds, 0);

                // Only its sign is used: it is positive when some bin held seconds after a report
                // was added.
                int totalSeconds = 0;

                Calendar calendar = Calendar.getInstance();
                for (DeviceStatsReport report : list) {
                    calendar.setTime(new Date(report.getTimestamp()));
                    // Reports are binned by their local hour, 0 to 23.
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);

                    rxLevSeconds[hour] += report.getRxLevSeconds();
                    rscpSeconds[hour] += report.getRscpSeconds();
                    rsrpSeconds[hour] += report.getRsrpSeconds();
                    noServiceSeconds[hour] += report.getNoServiceSeconds();

                    int hourTotal = rxLevSeconds[hour] + rscpSeconds[hour] + rsrpSeconds[hour] + noServiceSeconds[hour];
                    // A report that would push its hour past 3600 seconds is taken back out, so
                    // each hourly bin stays within one hour.
                    if (hourTotal > (60 * 60)) {
                        rxLevSeconds[hour] -= report.getRxLevSeconds();
                        rscpSeconds[hour] -= report.getRscpSeconds();
                        rsrpSeconds[hour] -= report.getRsrpSeconds();
                        noServiceSeconds[hour] -= report.getNoServiceSeconds();
                    }

                    totalSeconds += rxLevSeconds[hour] + rscpSeconds[hour] + rsrpSeconds[hour] + noServiceSeconds[hour];
                }

                if (totalSeconds <= 0)
                    hasData = false;

                return new PageData(startDate, endDate, this.period, Arrays.asList(rsrpSeconds), Arrays.asList(rscpSeconds), Arrays.asList(rxLevSeconds), Arrays.asList(noServiceSeconds), hasData);
            }

            // One day in milliseconds
            float FULL_DAY = 60 * 60 * 24 * 1000;
            // For WEEK the range is 7 days less one second, and ceil gives 7 bins. For a 31-day
            // month it gives 31.
            int daysBetween = (int) Math.ceil((float) (endDate.getTime() - startDate.getTime()) / FULL_DAY);

            Integer[] rxLevSeconds = new Integer[daysBetween];
            Integer[] rscpSeconds = new Integer[daysBetween];
            Integer[] rsrpSeconds = new Integer[daysBetween];
            Integer[] noServiceSeconds = new Integer[daysBetween];
            Arrays.fill(rxLevSeconds, 0);
            Arrays.fill(rscpSeconds, 0);
            Arrays.fill(rsrpSeconds, 0);
            Arrays.fill(noServiceSeconds, 0);

            int totalSeconds = 0;
            for (DeviceStatsReport report : list) {
                // Bin index is the whole days since startDate. A report 2.5 days after the start
                // goes to bin 2.
                int day = (int) Math.floor((report.getTimestamp() - startDate.getTime()) / FULL_DAY);
                rxLevSeconds[day] += report.getRxLevSeconds();
                rscpSeconds[day] += report.getRscpSeconds();
                rsrpSeconds[day] += report.getRsrpSeconds();
                noServiceSeconds[day] += report.getNoServiceSeconds();

                int dayTotal = rxLevSeconds[day] + rscpSeconds[day] + rsrpSeconds[day] + noServiceSeconds[day];
                // Same cap as the hourly case, but at 86400 seconds per day.
                if (dayTotal > (60 * 60 * 24)) {
                    rxLevSeconds[day] -= report.getRxLevSeconds();
                    rscpSeconds[day] -= report.getRscpSeconds();
                    rsrpSeconds[day] -= report.getRsrpSeconds();
                    noServiceSeconds[day] -= report.getNoServiceSeconds();
                }

                totalSeconds += rxLevSeconds[day] + rscpSeconds[day] + rsrpSeconds[day] + noServiceSeconds[day];
            }

            if (totalSeconds <= 0)
                hasData = false;

            return new PageData(startDate, endDate, this.period, Arrays.asList(rsrpSeconds), Arrays.asList(rscpSeconds), Arrays.asList(rxLevSeconds), Arrays.asList(noServiceSeconds), hasData);

        }
    }

    /**
     * Only the labels and valueList depend on the arguments and resources; the other settings are
     * fixed.
     */
    public final Configuration buildChartConfiguration(Period period, Date startDate) {
        Configuration configuration = new Configuration();
        configuration.minValue = 0;
        configuration.xAxisLabel = "";
        configuration.legendEnabled = true;
        configuration.scaleEnabled = true;
        configuration.pinchZoom = true;
        configuration.gridLineCount = configuration.textSize = 1000;
        configuration.labelCount = ContextCompat.getColor(context, R.color.page);
        configuration.entrySpacing = R.color.text;
        configuration.formLineWidth = R.color.text;
        configuration.plotMode = ChartLineStyle.TIME;
        configuration.legendXOffset = R.color.text;
        configuration.highlightEnabled = true;
        configuration.dragEnabled = true;
        configuration.pinchZoomEnabled = true;
        configuration.touchEnabled = true;
        configuration.startAtZero = false;
        configuration.dashedLine = true;
        configuration.labels = new ArrayList<String>();
        // dashedLine is cleared while the four legend labels are read and set again only if all
        // four lookups succeed; a failure leaves it false.
        if (configuration.dashedLine && isAdded()) {
            try {
                configuration.dashedLine = false;
                configuration.labels.add(getResources().getString(R.string._4g));
                configuration.labels.add(getResources().getString(R.string._3g));
                configuration.labels.add(getResources().getString(R.string._2g));
                configuration.labels.add(getResources().getString(R.string.error_no_service));

                configuration.dashedLine = true;
            } catch (Exception e) {
                configuration.dashedLine = false;
            }
        }
        configuration.drawBorders = false;
        configuration.drawGridBackground = false;
        configuration.drawYGridLines = true;
        configuration.drawXGridLines = false;
        configuration.yAxisLabel = "";
        configuration.scalingEnabled = false;
        configuration.drawXLabels = true;
        configuration.drawYLabels = true;
        configuration.drawBarValues = false;
        configuration.clipValues = false;
        configuration.legendPosition = Legend.LegendPosition.BELOW_CHART_LEFT;
        configuration.description = context.getString(R.string.no_data);
        configuration.title = null;


        // Today's date with the time zeroed, used only to format the axis labels.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        configuration.valueList = new ArrayList<String>();
        if (period == Period.DAY) {
            // DAY gives 24 labels, "0:00" to "23:00" in this pattern.
            SimpleDateFormat format = new SimpleDateFormat("H:mm", Locale.getDefault());
            for (int day = 0; day <= 23; day++) {
                cal.set(Calendar.HOUR_OF_DAY, day);
                configuration.valueList.add(format.format(cal.getTime()));
            }
        } else if (period == Period.WEEK) {
            SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.getDefault());
            int firstDayOfWeek = cal.getFirstDayOfWeek();
            for (int day = 0; day < 7; day++) {
                cal.set(Calendar.DAY_OF_WEEK, (firstDayOfWeek + day) % 7);
                configuration.valueList.add(format.format(cal.getTime()));
            }
        } else {
            int days;
            cal.setTime(startDate);
            // MONTH gives one label per day of startDate's month, e.g. "1" to "29" for a leap-year
            // February.
            days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int day = 0; day < days; day++) {
                configuration.valueList.add(String.valueOf(day + 1));
            }
        }


        return configuration;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives this fragment and is used by getMessage and
        // buildChartConfiguration to read resources.
        context = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.tech_usage_fragment, container, false);

        // Setup date filter radiogroup
        final RadioGroup dateFilterGroup = (RadioGroup) rootView.findViewById(R.id.DateFilter);
        dateFilterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Uses the same monitor as onChartReady, so the period does not change while bars
                // are being added.
                synchronized (AlbeVioFragment.this) {
                    switch (checkedId) {
                        case R.id.Day:
                            period = Period.DAY;
                            break;
                        case R.id.Week:
                            period = Period.WEEK;
                            break;
                        case R.id.Month:
                            period = Period.MONTH;
                            break;
                    }
                    CommonUtils.trackEventWithLabel("AlbeVio", "Time filter", period.toString());
                    // A filter change starts from three empty slots, so all three pages are
                    // rebuilt for the new period.
                    LoadingFragment.newInstance(getChildFragmentManager(), rootView.findViewById(R.id.MainContainer), new PageLoadTask(period, new PageData[3])).startTask();
                }
            }
        });
        // Content descriptions are set only when getDiagnosticLogs() returns 0.
        if (MelteMex.sharedInstance().getDiagnosticLogs() == 0) {
            dateFilterGroup.setContentDescription("DateFilter");
            dateFilterGroup.findViewById(R.id.Day).setContentDescription("DateFilterDay");
            dateFilterGroup.findViewById(R.id.Week).setContentDescription("DateFilterWeek");
            dateFilterGroup.findViewById(R.id.Month).setContentDescription("DateFilterMonth");
        }

        // The initial period must be set here, before buildChartConfiguration and before any
        // PageLoadTask reads it.
        int checkedId = dateFilterGroup.getCheckedRadioButtonId();
        switch (checkedId) {
            case R.id.Day:
                period = Period.DAY;
                break;
            case R.id.Week:
                period = Period.WEEK;
                break;
            case R.id.Month:
                period = Period.MONTH;
                break;
        }

        // The chart calls back through onChartReady once it has attached.
        chartFragment = BarChartFragment.newInstance(buildChartConfiguration(period, selectedDate));
        chartFragment.listener = this;

        FragmentManager childFragManager = getChildFragmentManager();
        FragmentTransaction chartTransaction = childFragManager.beginTransaction();
        // Chart and strip are swapped into their containers in a single transaction.
        chartTransaction.replace(R.id.Chart, chartFragment, null);

        datePickerFragment = new PagerStripFragment();
        datePickerFragment.listeners.add(this);
        chartTransaction.replace(R.id.DatePicker, datePickerFragment, null);

        chartTransaction.commit();

        colorsChart = new ColorHolder();
        // Order matches the values in onChartReady: no service, 2G, 3G, 4G.
        colorsChart.colors = new int[]{
                ContextCompat.getColor(context, R.color.no_service),
                ContextCompat.getColor(context, R.color.color_2g),
                ContextCompat.getColor(context, R.color.color_3g),
                ContextCompat.getColor(context, R.color.color_4g)
        };

        // Created here, so dataLoaded is null before onCreateView runs.
        dataLoaded = new AtomicBoolean(false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume discards the shown pages and reloads from selectedDate.
        LoadingFragment.newInstance(getChildFragmentManager(), rootView.findViewById(R.id.MainContainer), new PageLoadTask(period, new PageData[3])).startTask();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters so the strip stops sending page turns to this fragment once its view is
        // gone.
        datePickerFragment.listeners.remove(this);
    }


    /**
     * Length of one page: a DAY has hourly bins, while WEEK and MONTH have daily bins.
     */
    public enum Period {
        DAY, WEEK, MONTH
    }
}
