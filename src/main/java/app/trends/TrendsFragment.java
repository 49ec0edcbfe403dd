/*
 * Loads recent cycle reports in the background, groups them into day, week or month periods, and
 * draws a bar chart with one averaged latency, upload or download value per hour or day of the
 * selected period. On resume, a DataLoadTask run through LoadingFragment fills reports;
 * regroupByDate then builds dates, entriesByDate, dateLabels and selectedIndex, and refreshChart
 * pushes a new Configuration into the child BarChartFragment. The chart fragment calls back
 * through onChartReady, which buckets the selected period's cycles and adds the values. Radio
 * groups and the pager strip change dateRange, metricType, connectivity and selectedIndex, and a
 * report listener reloads the data when a job report arrives. Listener handlers and the two
 * synchronized methods all lock on the fragment instance.
 */
package app.trends;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.datepicker.PagerStripFragment;
import app.loader.LoadingFragment;
import app.results.jobs.CycleData;
import app.ui.chart.bar.BarChartFragment;
import app.ui.chart.bar.BarChartHelper;
import app.ui.chart.bar.ColorHolder;
import app.chart.format.ChartLineStyle;

import ch.dorlevan.meltemex.fragments.plots.bar.Configuration;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.listener.ReportListener;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.reports.EventReport;
import ch.dorlevan.meltemex.lib.reports.TaskReport;

import com.github.mikephil.charting.components.Legend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import pe.com.claro.qoe.selfcare.R;

/**
 * Acts as the pager strip's navigation listener and as the chart fragment's attach listener, so
 * both child fragments call back into this class.
 */
public class TrendsFragment extends Fragment implements PagerStripFragment.PagerListener, BarChartFragment.ChartAttachListener {
    /**
     * Length of one navigable period; it decides both the grouping key in regroupByDate and the
     * slot count in buildChartConfig and onChartReady.
     */
    public enum DateRange {
        DAY,
        WEEK,
        MONTH
    }

    /**
     * LATENCY picks Ping or Udp tasks; UP and DOWN pick Http or HttpStreams tasks in that
     * direction.
     */
    public enum MetricType {
        LATENCY,
        UP,
        DOWN
    }

    public Context parent;
    public ViewGroup graphContainer;
    public PagerStripFragment datePicker;
    public BarChartFragment chartFragment;
    public BarChartHelper chartView;
    public ColorHolder chartStyle;
    public TextView emptyView;
    public ReportRefreshListener reportListener;
    /**
     * Stays false until a load finishes, so onChartReady ignores chart callbacks that come before
     * any data exists.
     */
    public AtomicBoolean loaded;

    /**
     * Cycles sorted by ascending timestamp; null means no load has finished yet, which makes
     * onResume start one.
     */
    public List<CycleData> reports;
    /**
     * Period keys in first-seen order; because reports are sorted ascending, index 0 is the oldest
     * period and the last index is the newest.
     */
    public List<Date> dates = new ArrayList<Date>();
    /**
     * Maps each period key (the period's last second) to the cycles that fall inside it; keys
     * match entries of dates exactly.
     */
    public HashMap<Date, List<CycleData>> entriesByDate;

    public TrendsFragment.DateRange dateRange = DateRange.DAY;
    /**
     * Unknown here means Wifi and Mobile together, matching the CellAndWifi button.
     */
    public Types.ConnectivityType connectivity = Types.ConnectivityType.Unknown;
    public MetricType metricType = MetricType.LATENCY;

    /**
     * One pager label per entry of dates, same index.
     */
    public ArrayList<String> dateLabels;
    /**
     * Last period drawn by onChartReady; regroupByDate uses it to keep the selection near the same
     * time after the range changes.
     */
    public Date selectedDate;
    /**
     * Index into dates and dateLabels for the period on screen.
     */
    public int selectedIndex = 0;

    /**
     * Created with the fragment, so posted runnables run on the looper of the thread that built
     * it.
     */
    public Handler handler = new Handler();

    public TrendsFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and removed in onDestroyView; the listener reloads data when a job
        // report arrives.
        this.reportListener = new ReportRefreshListener();
        MelteMex.sharedInstance().addReportListener(this.reportListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each call builds fresh views, so every listener and child-fragment link below is set up
        // again for them.
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.trends_fragment, container, false);
        // Application context is kept because buildChartConfig reads colors and strings from it
        // outside the view's lifetime.
        this.parent = getActivity().getApplicationContext();
        this.emptyView = (TextView) view.findViewById(R.id.EmptyData);

        this.graphContainer = (ViewGroup) view.findViewById(R.id.GraphContainer);

        RadioGroup graphType = (RadioGroup) view.findViewById(R.id.GraphType);

        graphType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Locks the same monitor as refreshChart and regroupByDate so state changes and
                // chart rebuilds do not interleave.
                synchronized (TrendsFragment.this) {
                    MetricType type = null;

                    switch (checkedId) {
                        case R.id.Latency:
                            type = MetricType.LATENCY;
                            break;
                        case R.id.Up:
                            type = MetricType.UP;
                            break;
                        case R.id.Down:
                            type = MetricType.DOWN;
                            break;
                    }

                    // Only an actual change triggers a rebuild; an unmatched id gives null, which
                    // buildChartConfig turns into the DEFAULT plot mode.
                    if (type != metricType) {
                        metricType = type;
                        refreshChart();
                    }
                }
            }
        });

        // Syncs metricType with whichever button the inflated layout has checked; an unmatched id
        // leaves the field's previous value.
        int graphTypeId = graphType.getCheckedRadioButtonId();

        switch (graphTypeId) {
            case R.id.Latency:
                metricType = MetricType.LATENCY;
                break;
            case R.id.Up:
                metricType = MetricType.UP;
                break;
            case R.id.Down:
                metricType = MetricType.DOWN;
                break;
        }

        final RadioGroup dateFilter = (RadioGroup) view.findViewById(R.id.DateFilter);
        // Accessibility descriptions are only set when getDiagnosticLogs() returns 0.
        if (MelteMex.sharedInstance().getDiagnosticLogs() == 0) {
            dateFilter.setContentDescription("DateFilter");
            dateFilter.findViewById(R.id.Day).setContentDescription("DateFilterDay");
            dateFilter.findViewById(R.id.Week).setContentDescription("DateFilterWeek");
            dateFilter.findViewById(R.id.Month).setContentDescription("DateFilterMonth");
        }

        dateFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                synchronized (TrendsFragment.this) {
                    TrendsFragment.DateRange newRange = null;

                    switch (checkedId) {
                        case R.id.Day:
                            newRange = TrendsFragment.DateRange.DAY;
                            break;
                        case R.id.Week:
                            newRange = TrendsFragment.DateRange.WEEK;
                            break;
                        case R.id.Month:
                            newRange = TrendsFragment.DateRange.MONTH;
                            break;
                    }

                    // A new range changes the period keys, so grouping must run before the chart
                    // is rebuilt.
                    if (newRange != dateRange) {
                        dateRange = newRange;
                        regroupByDate();
                        refreshChart();
                    }
                }
            }
        });

        // Same initial sync as for the metric, applied to dateRange.
        int dateRangeId = dateFilter.getCheckedRadioButtonId();

        switch (dateRangeId) {
            case R.id.Day:
                dateRange = TrendsFragment.DateRange.DAY;
                break;
            case R.id.Week:
                dateRange = TrendsFragment.DateRange.WEEK;
                break;
            case R.id.Month:
                dateRange = TrendsFragment.DateRange.MONTH;
                break;
        }

        final RadioGroup connRadioGroup = (RadioGroup) view.findViewById(R.id.TechnologyFilter);

        if (MelteMex.sharedInstance().getDiagnosticLogs() == 0) {
            connRadioGroup.setContentDescription("TechnologyFilter");
            connRadioGroup.findViewById(R.id.JustWifi).setContentDescription("TechnologyFilterWifi");
            connRadioGroup.findViewById(R.id.JustCell).setContentDescription("TechnologyFilterCell");
            connRadioGroup.findViewById(R.id.CellAndWifi).setContentDescription("TechnologyFilterCellAndWifi");
        }

        connRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                synchronized (TrendsFragment.this) {
                    Types.ConnectivityType conn = null;

                    switch (checkedId) {
                        case R.id.JustWifi:
                            conn = Types.ConnectivityType.Wifi;
                            break;
                        case R.id.JustCell:
                            conn = Types.ConnectivityType.Mobile;
                            break;
                        case R.id.CellAndWifi:
                            conn = Types.ConnectivityType.Unknown;
                            break;
                    }

                    // Connectivity only filters tasks inside a period, so no regrouping is needed,
                    // just a rebuild.
                    if (conn != connectivity) {
                        connectivity = conn;
                        refreshChart();
                    }
                }
            }
        });

        // Initial sync of connectivity with the checked technology button.
        switch (connRadioGroup.getCheckedRadioButtonId()) {
            case R.id.JustWifi:
                connectivity = Types.ConnectivityType.Wifi;
                break;
            case R.id.JustCell:
                connectivity = Types.ConnectivityType.Mobile;
                break;
            case R.id.CellAndWifi:
                connectivity = Types.ConnectivityType.Unknown;
                break;
        }

        // instantiate the pager strip, and register [this] as the listener
        if (datePicker == null) {
            // The date picker is created once per instance; later view creations reuse the
            // existing one.
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            datePicker = new PagerStripFragment();

            ft.add(R.id.DatePicker, datePicker);
            ft.commit();
        }

        // Receives onBack and onForward; removed again in onDestroyView so a destroyed view does
        // not get navigation calls.
        datePicker.listeners.add(this);

        // Reset on every view creation, so a new chart waits for a fresh load before drawing.
        this.loaded = new AtomicBoolean(false);

        this.chartStyle = new ColorHolder();
        // A single color, R.color.primary, is used for every bar.
        this.chartStyle.colors = new int[]{
                ContextCompat.getColor(this.parent, R.color.primary)};

        // On a fresh start the chart is built for today with a null metric (DEFAULT plot mode);
        // after recreation the child manager already holds the chart fragment, so only the
        // listener is reattached.
        if (savedInstanceState == null) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            chartFragment = BarChartFragment.newInstance(buildChartConfig(dateRange, null, new Date()));
            chartFragment.listener = this;

            ft.replace(R.id.Chart, chartFragment);
            ft.commit();
        } else {
            chartFragment = (BarChartFragment) getChildFragmentManager().findFragmentById(R.id.Chart);
            chartFragment.listener = this;
        }

        return view;
    }

    /**
     * Builds the chart configuration for a range, metric and reference date; the x-axis labels
     * depend on the range, and for MONTH on the number of days in the month containing d.
     */
    public final Configuration buildChartConfig(DateRange range, MetricType type, Date d) {
        Configuration c = new Configuration();

        c.legendForm = null;
        c.minValue = 0;
        c.xAxisLabel = "";
        c.legendEnabled = true;
        c.scaleEnabled = false;
        c.pinchZoom = true;
        // Both fields get 1000 through a chained assignment.
        c.gridLineCount = c.textSize = 1000;
        c.labelCount = ContextCompat.getColor(this.parent, R.color.page);
        // ARGB value of opaque black, boxed once and stored in the three fields below.
        Integer black = 0xFF000000;
        c.entrySpacing = black;
        c.formLineWidth = black;
        c.legendXOffset = black;
        c.highlightEnabled = true;
        c.pinchZoomEnabled = true;
        c.touchEnabled = true;
        c.startAtZero = false;
        c.dashedLine = true;
        c.drawBorders = false;
        c.drawGridBackground = false;
        c.drawYGridLines = true;
        c.drawXGridLines = false;
        c.dragEnabled = true;
        c.yAxisLabel = "";
        c.scalingEnabled = true;

        // Null gives DEFAULT, LATENCY gives TIME, and both UP and DOWN give THROUGHPUT.
        if (type == null) {
            c.plotMode = ChartLineStyle.DEFAULT;
        } else if (type == MetricType.LATENCY) {
            c.plotMode = ChartLineStyle.TIME;
        } else {
            c.plotMode = ChartLineStyle.THROUGHPUT;
        }

        c.drawXLabels = true;
        c.drawYLabels = true;
        c.drawBarValues = false;
        c.clipValues = false;
        c.legendPosition = Legend.LegendPosition.BELOW_CHART_LEFT;
        // The no_data string is set as the chart description.
        c.description = this.parent.getResources().getString(R.string.no_data);
        c.title = null;

        // Starts from the current time with minutes, seconds and milliseconds zeroed, so formatted
        // slot labels carry no stray minutes.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // axis labels for each slot of the range
        c.valueList = new ArrayList<String>();
        // DAY gives 24 labels from hour 0 to 23 in H:mm, for example 0:00, 1:00 up to 23:00.
        if (range == DateRange.DAY) {
            SimpleDateFormat df = new SimpleDateFormat("H:mm", Locale.getDefault());

            for (int hour = 0; hour <= 23; hour++) {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                c.valueList.add(df.format(calendar.getTime()));
            }
        } else if (range == DateRange.WEEK) {
            // WEEK gives seven short weekday names, starting from the locale's first day of the
            // week.
            SimpleDateFormat df = new SimpleDateFormat("EEE", Locale.getDefault());
            int firstDay = calendar.getFirstDayOfWeek();

            for (int day = 0; day < 7; day++) {
                calendar.set(Calendar.DAY_OF_WEEK, (firstDay + day) % 7);
                c.valueList.add(df.format(calendar.getTime()));
            }
        } else {
            // MONTH gives one numeric label per day of d's month, for example "1" to "30" for a
            // 30-day month.
            calendar.setTime(d);

            int days = calendar.getActualMaximum(Calendar.DATE);

            for (int day = 0; day < days; day++) {
                c.valueList.add(String.valueOf(day + 1));
            }
        }

        return c;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registrations made in onCreateView and onActivityCreated.
        datePicker.listeners.remove(this);
        MelteMex.sharedInstance().removeReportListener(this.reportListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume loads the data behind a LoadingFragment over MainContainer; later
        // resumes only rebuild the chart from the data already held.
        if (this.reports == null) {
            DataLoadTask loadDataTask = new DataLoadTask();
            LoadingFragment lf = LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) getView().findViewById(R.id.MainContainer), loadDataTask);
            lf.startTask();
        } else {
            refreshChart();
        }
    }

    /**
     * Fills the pager strip: previous, current and next labels around selectedIndex, with null
     * where no neighbour exists. For example, with 3 labels and index 0, back is null, current is
     * label 0 and forward is label 1; with no labels all three are null.
     */
    public final void updateNavigationLabels() {
        if (dateLabels == null || dateLabels.size() == 0) {
            datePicker.setBackText(null);
            datePicker.setForwardText(null);
            datePicker.setCurrentText(null);
            return;
        }

        if (dateLabels.size() > 1 && selectedIndex > 0)
            datePicker.setBackText(this.dateLabels.get(selectedIndex - 1));
        else
            datePicker.setBackText(null);

        datePicker.setCurrentText(dateLabels.get(selectedIndex));

        if (selectedIndex < dateLabels.size() - 1)
            datePicker.setForwardText(dateLabels.get(selectedIndex + 1));
        else
            datePicker.setForwardText(null);
    }

    @Override
    public void onBack() {
        // The index is not clamped here; refreshChart then falls back to the current date and
        // onChartReady returns without drawing when it is out of range.
        selectedIndex--;
        updateNavigationLabels();
        refreshChart();
    }

    @Override
    public void onForward() {
        selectedIndex++;
        updateNavigationLabels();
        refreshChart();
    }

    @Override
    public void onChartReady(BarChartHelper anyChart, BarChartFragment fragment) {
        // nothing to show until the data is loaded
        if (!this.loaded.get())
            return;

        // Bars are added straight to this helper, one value per slot of the range, in slot order.
        this.chartView = anyChart;
        HashMap<Integer, List<CycleData.TaskData>> values = new HashMap<Integer, List<CycleData.TaskData>>();

        int idx = selectedIndex;

        boolean isDay = dateRange == DateRange.DAY;
        boolean isWeek = dateRange == DateRange.WEEK;

        // Guards an index moved outside the period list, for example by navigation.
        if (this.dates == null || idx >= this.dates.size() || idx < 0) {
            return;
        }

        selectedDate = this.dates.get(idx);

        // Cycles of the selected period, collected by regroupByDate under the same key.
        List<CycleData> thisDate = this.entriesByDate.get(selectedDate);

        Calendar calendar = Calendar.getInstance();

        Integer bucket = null;

        // collate the data into hours or days, depending on range. The total length of data will vary
        for (CycleData entry : thisDate) {
            calendar.setTime(new Date(entry.report.getTimestamp()));
            if (isDay)
                bucket = calendar.get(Calendar.HOUR_OF_DAY);
            else if (isWeek)
                bucket = calendar.get(Calendar.DAY_OF_WEEK);
            else
                bucket = calendar.get(Calendar.DAY_OF_MONTH);

            List<CycleData.TaskData> bucketList = values.get(bucket);
            // An empty bucket list is still stored when a cycle yields no matching task;
            // computeAverage returns null for it, so the slot stays blank.
            if (bucketList == null) {
                bucketList = new ArrayList<CycleData.TaskData>();
                values.put(bucket, bucketList);
            }

            CycleData.TaskData latencyListEntry = null;
            CycleData.TaskData uploadListEntry = null;
            CycleData.TaskData downloadListEntry = null;

            // A cycle is only used if it has the chosen technology; Unknown accepts every cycle,
            // and inside it each task must match the connectivity unless Unknown is chosen.
            if ((connectivity == Types.ConnectivityType.Wifi && entry.hasWifi)
                    || (connectivity == Types.ConnectivityType.Mobile && entry.hasCellular)
                    || connectivity == Types.ConnectivityType.Unknown) {
                for (CycleData.TaskData t : entry.tasks) {
                    if (t.connectivity != connectivity
                            && connectivity != Types.ConnectivityType.Unknown) {
                        continue;
                    }

                    // When several tasks of a cycle match, the last one wins, so each cycle adds
                    // at most one task for the current metric.
                    if (metricType == MetricType.LATENCY
                            && (t.type == Types.TaskType.Ping || t.type == Types.TaskType.Udp)) {
                        latencyListEntry = t;
                    }

                    if (metricType != MetricType.LATENCY
                            && (t.type == Types.TaskType.Http || t.type == Types.TaskType.HttpStreams)) {
                        if (t.direction == Types.NetDirection.Download && metricType == MetricType.DOWN) {
                            downloadListEntry = t;
                        } else if (t.direction == Types.NetDirection.Upload && metricType == MetricType.UP) {
                            uploadListEntry = t;
                        }
                    }
                }
            }

            if (latencyListEntry != null)
                bucketList.add(latencyListEntry);

            if (uploadListEntry != null)
                bucketList.add(uploadListEntry);

            if (downloadListEntry != null)
                bucketList.add(downloadListEntry);
        }

        // pass a value for every slot of the range, null where there is no data
        if (isDay) {
            // All 24 hours get a value, null where there is no data, so the bars line up with the
            // 24 labels.
            for (int hour = 0; hour < 24; hour++) {
                List<CycleData.TaskData> list = values.get(hour);

                Float avg = computeAverage(list);
                chartView.addValue(avg, chartStyle);
            }
        } else if (isWeek) {
            int firstDay = calendar.getFirstDayOfWeek();
            calendar.setTime(selectedDate);

            for (int day = 0; day < 7; day++) {
                // Maps slot order to Calendar weekdays starting at the locale's first day. With
                // Monday first (2): slot 0 gives (2+0-1)%7+1 = 2 (Monday) and slot 6 gives
                // (2+6-1)%7+1 = 1 (Sunday). With Sunday first (1): slots 0 to 6 give 1 to 7.
                List<CycleData.TaskData> list = values.get((firstDay + day - 1) % 7 + 1);

                Float avg = computeAverage(list);
                chartView.addValue(avg, chartStyle);
            }
        } else if (dateRange == DateRange.MONTH) {
            calendar.setTime(selectedDate);

            // One slot per day of the selected period's month, matching the MONTH labels from
            // buildChartConfig.
            for (int day = 1; day <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
                List<CycleData.TaskData> list = values.get(day);

                Float avg = computeAverage(list);
                chartView.addValue(avg, chartStyle);
            }
        }
    }

    /**
     * Loading step run by LoadingFragment: doInBackground reads and converts the reports, then
     * onPostExecute publishes them and starts grouping and drawing.
     */
    public class DataLoadTask implements LoadingFragment.LoadingCallback {

        public List<CycleData> data;

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Asks CycleReport.findAll for up to 50 reports.
                List<CycleReport> reports = CycleReport.findAll(50);

                // sort by date ascending
                Collections.sort(reports, new Comparator<CycleReport>() {
                    @Override
                    public int compare(CycleReport lhs, CycleReport rhs) {
                        return lhs.getTimestamp().compareTo(rhs.getTimestamp());
                    }
                });

                if (reports != null)
                    this.data = CycleData.buildCycles(reports, TrendsFragment.this.getActivity());
            } catch (Exception ex) {
                // Any failure is logged and reported as false; onPostExecute then changes nothing
                // and loaded stays false.
                Log.e("MelteMex", ex.toString());
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // A destroyed view means there are no widgets to update.
            if (!result || getView() == null) {
                return;
            }

            // Set even when the result is empty, so onChartReady may run, but it returns early
            // because dates holds no entries.
            loaded.set(true);
            reports = this.data;
            // An empty result swaps the graph container for the empty-data text.
            if (reports == null || reports.size() == 0) {
                graphContainer.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                return;
            }

            graphContainer.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            regroupByDate();
            refreshChart();
        }

        @Override
        public String getMessage() {
            return getString(R.string.retrieving_data);
        }
    }

    /**
     * Averages the successful tasks of one bucket; a task counts only when executedRepetitions
     * exceeds failedRepetitions. Returns null for a null list, an empty list, or one where every
     * task failed.
     */
    public final Float computeAverage(List<CycleData.TaskData> tasksInBucket) {
        float total = 0;
        int validCount = 0;

        if (tasksInBucket != null) {
            for (CycleData.TaskData task : tasksInBucket) {
                if (task.executedRepetitions > task.failedRepetitions) {
                    if (task.type == Types.TaskType.Ping || task.type == Types.TaskType.Udp) {
                        // Ping and Udp averages are divided by 1000. For example, two successful
                        // pings with averages 20000 and 40000 give (20 + 40) / 2 = 30.
                        total += task.average / 1000.0f;
                    } else {
                        // Throughput tasks use sustainedThroughput when it is zero or more, else
                        // their average.
                        total += task.sustainedThroughput >= 0 ? task.sustainedThroughput : task.average;
                    }
                    validCount++;
                }
            }
        }

        if (validCount > 0) {
            return total / validCount;
        }

        return null;
    }

    public final synchronized void refreshChart() {
        Date d;

        // Out of range or before grouping, the chart is set up for the current date.
        if (selectedIndex < 0 || this.dates == null || selectedIndex >= this.dates.size()) {
            d = new Date();
        } else {
            d = this.dates.get(selectedIndex);
        }

        // reconfigure the chart.
        this.chartFragment.configuration = buildChartConfig(dateRange, metricType, d);
        // Rebuilds the chart from the new configuration and the chart fragment's current view.
        this.chartFragment.configureChart(false, this.chartFragment.getView());
    }

    /**
     * Rebuilds the period keys, the cycle groups and the labels for the current dateRange, then
     * restores a selection and refreshes the pager strip.
     */
    public synchronized void regroupByDate() {

        // Before the first load there is nothing to group, and the previous state is kept.
        if (this.reports == null)
            return;

        this.entriesByDate = new HashMap<Date, List<CycleData>>();
        this.dates.clear();

        this.dateLabels = new ArrayList<String>();

        Calendar calendar = Calendar.getInstance();

        for (CycleData data : this.reports) {
            Long ts = data.report.getTimestamp();

            // Cycles without a timestamp cannot be placed in a period and are skipped.
            if (ts == null)
                continue;

            Date d = new Date(ts);
            calendar.setTime(d);

            // DAY key: the same day at 23:59:59; a cycle at 14:10 on some day joins every other
            // cycle of that day.
            if (dateRange == DateRange.DAY) {
                int dayYear = calendar.get(Calendar.DAY_OF_YEAR);
                int year = calendar.get(Calendar.YEAR);

                calendar.clear();
                calendar.set(Calendar.DAY_OF_YEAR, dayYear);
                calendar.set(Calendar.YEAR, year);
            } else if (dateRange == DateRange.WEEK) {
                // WEEK key: the last weekday of that week number and year.
                int weekYear = calendar.get(Calendar.WEEK_OF_YEAR);
                int year = calendar.get(Calendar.YEAR);

                calendar.clear();
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getActualMaximum(Calendar.DAY_OF_WEEK));
                calendar.set(Calendar.WEEK_OF_YEAR, weekYear);
                calendar.set(Calendar.YEAR, year);
            } else {
                // MONTH key: the last day of that month and year.
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);

                calendar.clear();
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.YEAR, year);
            }

            // clear() above also zeroed the milliseconds, so every cycle of one period produces an
            // equal Date, which is what makes the map lookup group them.
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);

            d = calendar.getTime();

            List<CycleData> list = this.entriesByDate.get(d);
            // Only the first cycle of a period adds its key to dates, which keeps dates free of
            // duplicates and in chronological order.
            if (list == null) {
                list = new ArrayList<CycleData>();
                this.dates.add(d);
            }

            list.add(data);
            this.entriesByDate.put(d, list);
        }

        // The selection becomes the last period whose start lies before the previously selected
        // key. For example, if that key is the end of the second of three periods, only the first
        // two starts are earlier, so the index is 1.
        int currentSelectedIndex = 0;

        boolean isDay = dateRange == DateRange.DAY;
        boolean isWeek = dateRange == DateRange.WEEK;

        if (isDay) {
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM", Locale.getDefault());

            for (int i = 0; i < this.dates.size(); i++) {
                Date d = this.dates.get(i);
                calendar.setTime(d);

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                // Compares the start of the day, not the stored 23:59:59 key, against the old
                // selection.
                if (selectedDate != null && calendar.getTime().before(selectedDate)) {
                    currentSelectedIndex = i;
                }

                this.dateLabels.add(sdf.format(d));
            }
        } else if (isWeek) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());
            String monthNow;
            String monthThen;

            for (int i = 0; i < this.dates.size(); i++) {
                Date d = this.dates.get(i);
                calendar.setTime(d);

                // The week label covers the key day and the six days before it. A key on day 30
                // gives "24 - 30 <month>", and if the start falls in the previous month, that
                // month's name is inserted after the first number.
                int dateNow = calendar.get(Calendar.DATE);
                monthNow = sdf.format(calendar.getTime());
                calendar.add(Calendar.DATE, -6);

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                int previousDate = calendar.get(Calendar.DATE);
                monthThen = sdf.format(calendar.getTime());

                if (selectedDate != null && calendar.getTime().before(selectedDate)) {
                    currentSelectedIndex = i;
                }

                this.dateLabels.add(previousDate +
                        ((!monthNow.equals(monthThen) ? " " + monthThen : "")) +
                        " - " + dateNow + " " + monthNow);
            }
        } else if (dateRange == DateRange.MONTH) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", Locale.getDefault());

            for (int i = 0; i < this.dates.size(); i++) {
                Date d = this.dates.get(i);
                calendar.setTime(d);

                // The month's first day at midnight is compared against the old selection.
                calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                if (selectedDate != null && calendar.getTime().before(selectedDate)) {
                    currentSelectedIndex = i;
                }

                this.dateLabels.add(sdf.format(d));
            }
        }

        // With no earlier selection, the newest period is shown; for an empty list this gives -1,
        // which updateNavigationLabels and onChartReady treat as no data.
        if (selectedDate == null)
            currentSelectedIndex = this.dateLabels.size() - 1;

        this.selectedIndex = currentSelectedIndex;
        updateNavigationLabels();
    }

    /**
     * Reloads the data whenever MelteMex sends a log agent job report.
     */
    public class ReportRefreshListener extends ReportListener {

        @Override
        public void onEventReport(EventReport report) {
        }

        @Override
        public void onNewTaskReport(TaskReport report) {
        }

        @Override
        public void onLogAgentCallReport() {
        }

        @Override
        public void onLogAgentFeedbackReport() {
        }

        /**
         * Only job reports trigger a reload; the other callbacks are left empty.
         */
        @Override
        public void onLogAgentJobReport() {
            // Posted through the handler so the reload, which touches views and child fragments,
            // runs on the handler's looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The report can arrive after the view is gone, when there is no container to
                    // load into.
                    if (getView() == null) {
                        // view was destroyed
                        return;
                    }

                    DataLoadTask loadDataTask = new DataLoadTask();
                    LoadingFragment lf = LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) getView().findViewById(R.id.MainContainer), loadDataTask);
                    lf.startTask();
                }
            });
        }
    }

}
