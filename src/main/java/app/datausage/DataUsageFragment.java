/*
 * Shows the user's daily data usage for one week or month as stacked bars, lets them page back and
 * forward between periods, and filters the bars by cellular, Wi-Fi or both. Loads run in a
 * LoadingFragment: PeriodLoadTask builds the previous, current and next DataPeriod from daily
 * usage counters, then publishes them to periods, sets the pager titles and calls refreshChart;
 * onChartReady then turns periods[1] into bars and plan limit lines. PlanUsageTask separately sums
 * mobile traffic since the billing-cycle start and feeds updateUsageBar. The radio listeners and
 * onChartReady synchronize on the fragment, and they share periods, today, loaded and percentUsed.
 */
package app.datausage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.CommonUtils;
import app.chart.format.ChartLineStyle;
import app.datepicker.PagerStripFragment;
import app.loader.LoadingFragment;
import app.meltemex.util.NxUtils;
import app.ui.chart.bar.BarChartFragment;
import app.ui.chart.bar.BarChartHelper;
import app.ui.chart.bar.ColorHolder;

import ch.dorlevan.meltemex.fragments.plots.bar.Configuration;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.UsageCounters;
import ch.dorlevan.meltemex.lib.util.DataPlanUtils;
import ch.dorlevan.meltemex.views.SegmentedBarView;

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

public class DataUsageFragment extends Fragment implements PagerStripFragment.PagerListener, BarChartFragment.ChartAttachListener {

  /**
   * Week or month granularity, taken from the DateFilter radio group in onCreateView; it stays
   * null until then.
   */
  public PeriodType period = null;
  /**
   * Mobile, Wifi or Unknown, where Unknown means cellular plus Wi-Fi added together; it picks the
   * branch in onChartReady and the colours in updateUsageBar.
   */
  public Types.ConnectivityType connectivityType = null;
  public boolean countUploads;
  /**
   * Application context set in onCreateView; several methods check it for null before using
   * colours or settings.
   */
  public Context context;
  /**
   * Anchor date for the current period: a load clamps it to now, and onChartReady sets it to the
   * shown period's end.
   */
  public Date today = new Date();
  /**
   * Set to true only after a period load has been published, so onChartReady draws nothing before
   * data exists.
   */
  public AtomicBoolean loaded;
  public ColorHolder chartColors;
  /**
   * Three slots in order: previous, current, next. Slots 0 and 2 hold null when that neighbour has
   * no traffic.
   */
  public DataPeriod[] periods = new DataPeriod[3];
  /**
   * Latest plan percentage from PlanUsageTask, reused when the technology filter redraws the usage
   * bar without reloading.
   */
  public int percentUsed = 0;

  public BarChartHelper chartView;
  public BarChartFragment chartFragment;
  public View rootView;

  /**
   * One week or month of usage, with one entry per day in each list, starting at index 0 for the
   * start day.
   */
  public class DataPeriod {
    public final Date start, end;
    public PeriodType type;
    public boolean hasData;
    public final List<Long> mobileForeground;
    public final List<Long> mobileBackground;
    public final List<Long> wifiForeground;
    public final List<Long> wifiBackground;
    public final List<Long> roamingForeground;
    public final List<Long> roamingBackground;
    public final List<Long> roamingWifiForeground;
    public final List<Long> roamingWifiBackground;

    public DataPeriod(Date start, Date end, PeriodType type,
                      List<Long> mobileForeground, List<Long> mobileBackground,
                      List<Long> roamingForeground, List<Long> roamingBackground,
                      List<Long> wifiForeground, List<Long> wifiBackground,
                      List<Long> roamingWifiForeground, List<Long> roamingWifiBackground, boolean hasData) {
      this.start = start;
      this.end = end;
      this.type = type;
      this.mobileForeground = mobileForeground;
      this.mobileBackground = mobileBackground;
      this.roamingForeground = roamingForeground;
      this.roamingBackground = roamingBackground;
      this.wifiForeground = wifiForeground;
      this.wifiBackground = wifiBackground;
      this.roamingWifiForeground = roamingWifiForeground;
      this.roamingWifiBackground = roamingWifiBackground;
      this.hasData = hasData;
    }

    /**
     * Weeks give day numbers with the month name after the end day, and repeat the month after the
     * start day only if the week spans two months: "3 - 9 MMM" or "28 MMM1 - 5 MMM2". Months give
     * the abbreviated month and year.
     */
    public String getTitle() {
      String title;
      if (type == PeriodType.WEEK) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        int startDay = cal.get(Calendar.DAY_OF_MONTH);
        String startMonth = sdf.format(start);
        cal.setTime(end);
        int endDay = cal.get(Calendar.DAY_OF_MONTH);
        String endMonth = sdf.format(end);
        title = startDay + (startMonth.equals(endMonth) ? "" : " " + startMonth) + " - "
                + endDay + " " + endMonth;
      } else {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        title = sdf.format(start);
      }
      return title;
    }
  }

  public enum PeriodType {
    WEEK,
    MONTH
  }

  /**
   * Clears old limit lines and highlights, then rebuilds the chart configuration for the current
   * period and reapplies it. It does nothing until periods[1] has been loaded.
   */
  public static void refreshChart(DataUsageFragment view) {
    DataPeriod current = view.periods[1];
    if (current != null) {
      BarChartHelper chartView = view.chartView;
      if (chartView != null) {
        chartView.limitLines.clear();
        chartView.chart.highlightValues(null);
        chartView.refreshChart();
      }
      BarChartFragment chartFragment = view.chartFragment;
      chartFragment.configuration = view.buildChartConfiguration(current.type, current.start);
      chartFragment.configureChart(false, chartFragment.getView());
    }
  }

  @Override
  public synchronized void onChartReady(BarChartHelper chart, BarChartFragment fragment) {

    DataPeriod data = periods[1];
    // Returns without drawing until a load has published a current period and the fragment is
    // attached to an activity.
    if (data == null || !loaded.get() || getActivity() == null) {
      return;
    }
    this.chartView = chart;
    // All eight lists of a DataPeriod have the same length, so the mobile list's size gives the
    // number of bars.
    int numEntries = data.mobileForeground.size();
    today = data.end;
    float maxMobile = -1;
    float maxRoaming = -1;
    if (connectivityType == Types.ConnectivityType.Mobile) {
      for (int x = 0; x < numEntries; x++) {
        float mobileUsage = data.mobileForeground.get(x) + data.mobileBackground.get(x);
        float roamingUsage = data.roamingForeground.get(x) + data.roamingBackground.get(x);
        // Each bar has five stacked values in the order of chartColors and the chart labels; the
        // fifth is always 0 and matches the transparent colour and the total label.
        float[] vals = new float[]{
                data.mobileForeground.get(x),
                data.mobileBackground.get(x),
                data.roamingForeground.get(x),
                data.roamingBackground.get(x),
                0
        };
        chartView.addStackedValue(vals, chartColors);
        maxMobile = maxMobile < mobileUsage ? mobileUsage : maxMobile;
        maxRoaming = maxRoaming < roamingUsage ? roamingUsage : maxRoaming;
      }
    } else if (connectivityType == Types.ConnectivityType.Wifi) {
      for (int x = 0; x < numEntries; x++) {
        float[] vals = new float[]{
                data.wifiForeground.get(x),
                data.wifiBackground.get(x),
                data.roamingWifiForeground.get(x),
                data.roamingWifiBackground.get(x),
                0
        };
        chartView.addStackedValue(vals, chartColors);
      }
    } else {
      // For the combined filter each segment adds the cellular and Wi-Fi figures of the same kind,
      // for example foreground = mobile foreground + Wi-Fi foreground.
      for (int x = 0; x < numEntries; x++) {
        float[] vals = new float[]{
                data.mobileForeground.get(x) + data.wifiForeground.get(x),
                data.mobileBackground.get(x) + data.wifiBackground.get(x),
                data.roamingForeground.get(x) + data.roamingWifiForeground.get(x),
                data.roamingBackground.get(x) + data.roamingWifiBackground.get(x),
                0
        };
        chartView.addStackedValue(vals, chartColors);
      }
    }
    // The daily allowance line is the plan divided by the days in the billing cycle; a
    // 3,000,000,000-byte plan over a 30-day cycle draws a line at 100,000,000.
    if (connectivityType == Types.ConnectivityType.Mobile && context != null) {
      Calendar calendarMonth = Calendar.getInstance();
      int monthDays = DataPlanUtils.getPlanCycleDays(calendarMonth,
            Settings.getMobileDataPlanStartDay(context));
      float monthLimit = Settings.getMobileDataPlan(context);
      float roamingLimit = Settings.getRoamingDataPlan(context);
      chartView.addLimitLine(monthLimit / monthDays, ContextCompat.getColor(context, R.color.green_c));
      chartView.addLimitLine(roamingLimit / monthDays, ContextCompat.getColor(context, R.color.color_foreground_roaming));
    }
  }

  @Override
  public void onForward() {

      DataPeriod[] newArray = periods.clone();
      newArray[0] = newArray[1]; // current shifts back
      newArray[1] = newArray[2]; // forward shifts current
      newArray[2] = null;

      View mainContainer = rootView.findViewById(R.id.MainContainer);
      LoadingFragment loader = LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) mainContainer,
              new PeriodLoadTask(period, newArray, countUploads));
      loader.startTask();

      CommonUtils.trackEventWithLabel("Data Usage", "onNextPageSelected", period.toString());
  }

  @Override
  public void onBack() {

    DataPeriod[] newArray = periods.clone();
    newArray[2] = newArray[1]; // current shifts forward
    newArray[1] = newArray[0]; // previous becomes current
    newArray[0] = null;

    View mainContainer = rootView.findViewById(R.id.MainContainer);
    LoadingFragment loader = LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) mainContainer,
            new PeriodLoadTask(period, newArray, countUploads));

    loader.startTask();
    CommonUtils.trackEventWithLabel("Data Usage", "onPreviousPageSelected", period.toString());
  }

  /**
   * Background loader that fills the empty or stale slots of its own working array and copies the
   * result into the fragment only in onPostExecute.
   */
  public class PeriodLoadTask implements LoadingFragment.LoadingCallback {

    public DataPeriod[] periods;
    public PeriodType period;
    public final boolean countUploads;

    public PeriodLoadTask(PeriodType period, DataPeriod[] periods, boolean countUploads){
      super();
      this.periods = periods;
      this.period = period;
      this.countUploads = countUploads;
    }

    @Override
    public Boolean doInBackground(Void... params) {

      Date maxToday = new Date();
      // Clamps the outer today so a stale anchor never asks for periods in the future.
      if (today.after(maxToday)) {
        today = maxToday;
      }
      Date start = periods[1] != null ? periods[1].start : today;
      // Rebuilds the current period when none exists or when it still reaches past now, so today's
      // counters are refreshed on each load.
      if (periods[1] == null || periods[1].end.after(maxToday)) {
        Date periodStart = getPeriodBoundary(start, period, 0, false);
        Date end = getPeriodBoundary(start, period, 0, true);
        periods[1] = findPeriod(periodStart, end, period, false);
        // After a rebuild the anchor becomes the last second of the current period; offsets -1 and
        // +1 from there give the neighbouring periods.
        start = periods[1].end;
      }
      if (periods[0] == null) {
        Date minus = getPeriodBoundary(start, period, -1, false);
        Date plus = getPeriodBoundary(start, period, -1, true);
        periods[0] = findPeriod(minus, plus, period, false);
      }
      if (periods[2] == null) {
        Date minus = getPeriodBoundary(start, period, 1, false);
        Date plus = getPeriodBoundary(start, period, 1, true);
        // The next period is searched forward and the previous one backwards, and each search
        // skips periods without traffic.
        periods[2] = findPeriod(minus, plus, period, true);
      }
      return true;
    }

    @Override
    public void onPostExecute(Boolean success) {
      if (success) {
        // Neighbours without traffic are stored as null, which clears their pager text; the
        // current period is kept even when it is empty.
        DataUsageFragment.this.periods[0] = periods[0] != null && periods[0].hasData ? periods[0] : null;
        DataUsageFragment.this.periods[1] = periods[1];
        DataUsageFragment.this.periods[2] = periods[2] != null && periods[2].hasData ? periods[2] : null;
        datePickerFragment.setBackText(DataUsageFragment.this.periods[0] != null ? DataUsageFragment.this.periods[0].getTitle() : null);
        datePickerFragment.setCurrentText(DataUsageFragment.this.periods[1].getTitle());
        datePickerFragment.setForwardText(DataUsageFragment.this.periods[2] != null ? DataUsageFragment.this.periods[2].getTitle() : null);
        // Set before refreshChart so that a later onChartReady can draw the new data.
        loaded.set(true);
        if (isAdded()) {
          refreshChart(DataUsageFragment.this);
        }
        // Writes the stored persistent notification type back to Settings when it is not None and
        // the MelteMex shared instance exists.
        Types.PersistentNotificationType type = Settings.getPersistentNotificationType(context);
        if (type != Types.PersistentNotificationType.None && null != MelteMex.sharedInstance()) {
          Settings.setPersistentNotificationType(type, context);
        }
      }
    }

    @Override
    public String getMessage() {
      // Reads the outer fragment's application context, so this task needs onCreateView to have
      // run.
      return context.getString(R.string.loading);
    }

    /**
     * Forward search steps one period at a time until a period has traffic or the start passes
     * now, so it can return an empty period or null. Backward search stops three months back and
     * then falls back to the requested period.
     */
    public final DataPeriod findPeriod(Date start, Date end, PeriodType type, boolean forward) {
      DataPeriod result = null;
      Calendar cal = Calendar.getInstance();
      if (forward) {
        Date maxEnd = new Date();
        while (maxEnd.after(start) && (result == null || !result.hasData)) {
          result = buildPeriod(start, end);
          start = getPeriodBoundary(start, type, 1, false);
          end = getPeriodBoundary(end, type, 1, true);
        }
      } else {
        cal.setTime(new Date());
        cal.add(Calendar.MONTH, -3);
        Date minStart = cal.getTime();
        Date searchStart = start;
        Date searchEnd = end;
        while (minStart.before(searchStart) && (result == null || !result.hasData)) {
          result = buildPeriod(searchStart, searchEnd);
          searchStart = getPeriodBoundary(searchStart, type, -1, false);
          searchEnd = getPeriodBoundary(searchEnd, type, -1, true);
        }
        if (result == null || !result.hasData) {
          // nothing found in the last months: fall back to the requested period
          return buildPeriod(start, end);
        }
      }
      return result;
    }

    /**
     * Returns the start, or with end set the last second, of the week or month that lies count
     * periods away from the given date. Example for a month: count -1 from any day in March gives
     * 1 February 00:00:00, and with end set 28 or 29 February 23:59:59.
     */
    public final Date getPeriodBoundary(Date start, PeriodType added, int count, boolean end) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(start);
      int year = cal.get(Calendar.YEAR);
      if (added == PeriodType.WEEK) {
        int week = cal.get(Calendar.DAY_OF_YEAR);
        // Clearing drops the time of day, so week starts are always at midnight; only the year and
        // day of year are kept.
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_YEAR, week);
        cal.add(Calendar.DAY_OF_YEAR, count * 7);
        // reading fields makes the calendar recompute them before the weekday is set
        cal.get(Calendar.WEEK_OF_YEAR);
        cal.get(Calendar.MONTH);
        // Moves back to the locale's first day of the week, so counting from a Wednesday gives
        // that week's first day.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        if (end) {
          // set one second before the end of the week
          cal.add(Calendar.DAY_OF_WEEK, 7);
          cal.add(Calendar.SECOND, -1);
        }
      } else {
        int month = cal.get(Calendar.MONTH);
        // Clearing resets the time of day to midnight before the first day of the month is set.
        cal.clear();
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        cal.add(Calendar.MONTH, count);
        if (end) {
          cal.add(Calendar.MONTH, 1);
          cal.add(Calendar.SECOND, -1);
        }
      }
      return cal.getTime();
    }

    /**
     * Builds one DataPeriod by querying every counter once per day, from the start date up to the
     * end date.
     */
    public final DataPeriod buildPeriod(Date start, Date end) {
      // Boundaries end one second before the next period, so the day count rounds up: 30.99999
      // days gives 31 and 6.99999 gives 7.
      int days = Math.round(Math.abs((end.getTime() - start.getTime())/(float)(24 * 60 * 60 * 1000)));
      Long[] mobileForeground = new Long[days];
      Long[] mobileBackground = new Long[days];
      Long[] wifiForeground = new Long[days];
      Long[] wifiBackground = new Long[days];
      Long[] roamingForeground = new Long[days];
      Long[] roamingBackground = new Long[days];
      Long[] roamingWifiForeground = new Long[days];
      Long[] roamingWifiBackground = new Long[days];
      // Zero-filled so that any slot the day loop does not reach is 0 rather than null.
      Arrays.fill(mobileForeground, 0l);
      Arrays.fill(mobileBackground, 0l);
      Arrays.fill(wifiForeground, 0l);
      Arrays.fill(wifiBackground, 0l);
      Arrays.fill(roamingForeground, 0l);
      Arrays.fill(roamingBackground, 0l);
      Arrays.fill(roamingWifiForeground, 0l);
      Arrays.fill(roamingWifiBackground, 0l);
      int i = 0;
      Calendar cal = Calendar.getInstance();
      cal.setTime(start);
      boolean hasData = false;

      // Unknown direction includes uploads and Download counts only received traffic, depending on
      // the plan setting.
      Types.NetDirection direction = countUploads ? Types.NetDirection.Unknown : Types.NetDirection.Download;

      while (cal.getTime().before(end)) {
        Date day = cal.getTime();
        // The first argument selects roaming traffic, and the last two select foreground or
        // background; start and end are the same day, so each call gives a one-day total.
        mobileForeground[i] = UsageCounters.getTrafficCounter(false, day, day, Types.ConnectivityType.Mobile, direction, true, false);
        mobileBackground[i] = UsageCounters.getTrafficCounter(false, day, day, Types.ConnectivityType.Mobile, direction, false, true);

        wifiForeground[i] = UsageCounters.getTrafficCounter(false, day, day, Types.ConnectivityType.Wifi, direction, true, false);
        wifiBackground[i] = UsageCounters.getTrafficCounter(false, day, day, Types.ConnectivityType.Wifi, direction, false, true);
        roamingForeground[i] = UsageCounters.getTrafficCounter(true, day, day, Types.ConnectivityType.Mobile, direction, true, false);
        roamingBackground[i] = UsageCounters.getTrafficCounter(true, day, day, Types.ConnectivityType.Mobile, direction, false, true);

        roamingWifiForeground[i] = UsageCounters.getTrafficCounter(true, day, day, Types.ConnectivityType.Wifi, direction, true, false);
        roamingWifiBackground[i] = UsageCounters.getTrafficCounter(true, day, day, Types.ConnectivityType.Wifi, direction, false, true);

        // The period counts as having data when any counter of any day is above zero; this flag
        // decides which neighbours are kept.
        if (mobileForeground[i] > 0 || mobileBackground[i] > 0
                || roamingForeground[i] > 0 || roamingBackground[i] > 0 ||
                wifiForeground[i] > 0 || wifiBackground[i] > 0 ||
                roamingWifiForeground[i] > 0 || roamingWifiBackground[i] > 0) {
          hasData = true;
        }
        i++;
        cal.add(Calendar.DAY_OF_YEAR, 1);
      }
      // The period type comes from the task's own field, not from the findPeriod argument.
      return new DataPeriod(start, end, period, Arrays.asList(mobileForeground), Arrays.asList(mobileBackground),
              Arrays.asList(roamingForeground), Arrays.asList(roamingBackground),
              Arrays.asList(wifiForeground), Arrays.asList(wifiBackground),
              Arrays.asList(roamingWifiForeground), Arrays.asList(roamingWifiBackground), hasData);
    }
  }

  /**
   * Builds the bar chart settings with labels for each x position: seven weekday names for a week,
   * or the day numbers of the month that contains date.
   */
  public final Configuration buildChartConfiguration(PeriodType type, Date date) {
    Configuration config = new Configuration();
    config.minValue = 0;
    config.xAxisLabel = "";
    config.legendEnabled = true;
    config.scaleEnabled = true;
    config.pinchZoom = true;
    config.gridLineCount = config.textSize = 1000;
    config.labelCount = ContextCompat.getColor(context, R.color.page);
    config.entrySpacing = ContextCompat.getColor(context, R.color.text);
    config.formLineWidth = ContextCompat.getColor(context, R.color.text);
    config.plotMode = ChartLineStyle.MEMORY;
    config.legendXOffset = ContextCompat.getColor(context, R.color.text);
    config.highlightEnabled = true;
    config.dragEnabled = true;
    config.pinchZoomEnabled = true;
    config.touchEnabled = true;
    config.startAtZero = true;
    config.dashedLine = true;
    config.labels = new ArrayList<String>();
    // dashedLine marks whether all five series labels loaded; it is cleared while loading and set
    // again only after the last label is added.
    if (config.dashedLine && isAdded()) {
      try {
        config.dashedLine = false;
        config.labels.add(getResources().getString(R.string.foreground));
        config.labels.add(getResources().getString(R.string.background));
        config.labels.add(getResources().getString(R.string.foreground_roaming));
        config.labels.add(getResources().getString(R.string.background_roaming));
        config.labels.add(getResources().getString(R.string.chart_total));
        config.dashedLine = true;
      } catch (Exception ex) {
        // the flag stays off when the labels cannot be loaded
      }
    }
    config.drawBorders = false;
    config.drawGridBackground = false;
    config.drawYGridLines = true;
    config.drawXGridLines = false;
    config.yAxisLabel = "";
    config.scalingEnabled = false;
    config.drawXLabels = true;
    config.drawYLabels = true;
    config.drawBarValues = false;
    config.clipValues = false;
    config.legendPosition = Legend.LegendPosition.BELOW_CHART_LEFT;
    config.description = context.getString(R.string.no_data);
    config.title = null;

    // The weekday labels use only this calendar's day of week; the date passed in is used only in
    // the month branch.
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    config.valueList = new ArrayList<String>();
    if (type == PeriodType.WEEK) {
      SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.getDefault());
      int dow = cal.getFirstDayOfWeek();
      // Labels start at the locale's first day of the week, matching the weeks that
      // getPeriodBoundary builds.
      for (int i = 0; i < 7; i++) {
        cal.set(Calendar.DAY_OF_WEEK, (dow + i) % 7);
        config.valueList.add(format.format(cal.getTime()));
      }
    } else {
      cal.setTime(date);
      // A 30-day month gives the labels "1" to "30", one for each bar that buildPeriod creates.
      int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
      for (int i = 0; i < max; i++) {
        config.valueList.add(String.valueOf(i + 1));
      }
    }
    return config;
  }

  public void loadPlanUsage() {
    // Runs the plan total in the main container's LoadingFragment; its result updates usageBar and
    // the detail text, so those views must be found first.
    View mainContainer = rootView.findViewById(R.id.MainContainer);
    LoadingFragment loader = LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) mainContainer,
            new PlanUsageTask(getActivity(), countUploads));
    loader.startTask();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle state) {

    context = getActivity().getApplicationContext();
    countUploads = Settings.getCountUploadInDataPlan();

    rootView = inflater.inflate(R.layout.my_data_usage_fragment, group, false);
    RadioGroup dataIntervalSelector = (RadioGroup)rootView.findViewById(R.id.DateFilter);
    // Content descriptions are set only when the shared instance's diagnostic-logs value is 0.
    if (MelteMex.sharedInstance().getDiagnosticLogs() == 0) {
      // insert content descriptions for the radio groups' buttons
      dataIntervalSelector.setContentDescription("DateFilter");
      dataIntervalSelector.findViewById(R.id.Week).setContentDescription("DateFilterWeek");
      dataIntervalSelector.findViewById(R.id.Month).setContentDescription("DateFilterMonth");
    }
    // Changing week or month throws away all three periods and reloads them from scratch with an
    // empty array.
    dataIntervalSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        synchronized (DataUsageFragment.this) {
          switch (checkedId) {
          case R.id.Week:
            period = PeriodType.WEEK;
            break;
          case R.id.Month:
            period = PeriodType.MONTH;
            break;
          }
          CommonUtils.trackEventWithLabel("Data Usage", "Time filter", period.toString());
          View mainContainer = rootView.findViewById(R.id.MainContainer);
          LoadingFragment loader = LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) mainContainer,
                  new PeriodLoadTask(period, new DataPeriod[3], countUploads));
          loader.startTask();
        }
      }
    });
    // The starting period comes from the button checked in the layout; setting the listener above
    // does not fire it.
    switch (dataIntervalSelector.getCheckedRadioButtonId()) {
    case R.id.Week:
      period = PeriodType.WEEK;
      break;
    case R.id.Month:
      period = PeriodType.MONTH;
      break;
    }
    
    RadioGroup filter = (RadioGroup)rootView.findViewById(R.id.TechnologyFilter);
    if (MelteMex.sharedInstance().getDiagnosticLogs() == 0) {
      filter.setContentDescription("TechnologyFilter");
      filter.findViewById(R.id.JustWifi).setContentDescription("TechnologyFilterWifi");
      filter.findViewById(R.id.JustCell).setContentDescription("TechnologyFilterCell");
      filter.findViewById(R.id.CellAndWifi).setContentDescription("TechnologyFilterCellAndWifi");
    }
    // Changing technology reloads nothing: the loaded periods hold every connection type, so only
    // the bar colours and the chart are redrawn.
    filter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        synchronized (DataUsageFragment.this) {
          switch (checkedId) {
          case R.id.CellAndWifi:
            connectivityType = Types.ConnectivityType.Unknown;
            break;
          case R.id.JustCell:
            connectivityType = Types.ConnectivityType.Mobile;
            break;
          case R.id.JustWifi:
            connectivityType = Types.ConnectivityType.Wifi;
            break;
          }
          CommonUtils.trackEventWithLabel("Data Usage", "Technology filter", connectivityType.toString());
          updateUsageBar(DataUsageFragment.this, connectivityType, percentUsed, null);
          refreshChart(DataUsageFragment.this);
        }
      }
    });

    switch (filter.getCheckedRadioButtonId()) {
    case R.id.CellAndWifi:
      connectivityType = Types.ConnectivityType.Unknown;
      break;
    case R.id.JustCell:
      connectivityType = Types.ConnectivityType.Mobile;
      break;
    case R.id.JustWifi:
      connectivityType = Types.ConnectivityType.Wifi;
      break;
    }

    // The chart's first configuration uses today as its date, before any period has been loaded.
    chartFragment = BarChartFragment.newInstance(buildChartConfiguration(period, today));
    chartFragment.listener = this;

    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.replace(R.id.Chart, chartFragment, null);

    // Created here because PeriodLoadTask.onPostExecute writes its titles; the fragment listens
    // for back and forward paging.
    datePickerFragment = new PagerStripFragment();
    datePickerFragment.listeners.add(this);
    transaction.replace(R.id.DatePicker, datePickerFragment, null);
    transaction.commit();

    // The five colours follow the order of the stacked values in onChartReady; the fifth is
    // transparent, matching the zero-valued total slot.
    ColorHolder colors = new ColorHolder();
    colors.colors = new int[]{
            ContextCompat.getColor(context, R.color.color_foreground),
            ContextCompat.getColor(context, R.color.color_background),
            ContextCompat.getColor(context, R.color.color_foreground_roaming),
            ContextCompat.getColor(context, R.color.color_background_roaming),
            ContextCompat.getColor(context, R.color.transparent)
    };
    chartColors = colors;
    loaded = new AtomicBoolean(false);

    usageBar = (SegmentedBarView)rootView.findViewById(R.id.UsageBar);
    consumptionDetail = (TextView)rootView.findViewById(R.id.ConsumptionDetail);
    monthlyPlanLabel = (TextView)rootView.findViewById(R.id.MonthlyPlanLabel);
    // Called only after the three plan views are found, because the task's result writes to them.
    loadPlanUsage();
    setHasOptionsMenu(true);


    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Unregisters from the date picker so paging no longer calls into a destroyed view.
    datePickerFragment.listeners.remove(this);
  }
  @Override
  public void onResume() {

    super.onResume();
    // Each resume reloads all three periods from an empty array, which also refreshes today's
    // counters.
    View mainContainer = rootView.findViewById(R.id.MainContainer);
    LoadingFragment loader = LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) mainContainer,
            new PeriodLoadTask(period, new DataPeriod[3], countUploads));
    loader.startTask();
  }

  /**
   * Draws the plan bar as used and remaining segments: 35 percent gives segments of 35 and 65.
   * Mobile uses the primary colour, while other filters use the background colours.
   */
  public static void updateUsageBar(DataUsageFragment fragment, Types.ConnectivityType connectivityType,
                              int percentUsed, String detailString)
  {

    Integer color = null;
    if (connectivityType == Types.ConnectivityType.Mobile) {
      if (fragment.context != null) {
        fragment.monthlyPlanLabel.setTextColor(ContextCompat.getColor(fragment.context, R.color.text));
        fragment.consumptionDetail.setTextColor(ContextCompat.getColor(fragment.context, R.color.text));
        color = ContextCompat.getColor(fragment.context, R.color.primary);
      }
    } else {
      if (fragment.context != null) {
        fragment.monthlyPlanLabel.setTextColor(ContextCompat.getColor(fragment.context, R.color.background));
        fragment.consumptionDetail.setTextColor(ContextCompat.getColor(fragment.context, R.color.background));
        color = ContextCompat.getColor(fragment.context, R.color.background_dark);
      }
    }
    fragment.usageBar.clear();
    // At 0 percent only the remaining segment is added.
    if (percentUsed > 0) {
      fragment.usageBar.addSegment(percentUsed, color);
    }
    if (fragment.context != null) {
      fragment.usageBar.addSegment(100 - percentUsed, ContextCompat.getColor(fragment.context, R.color.background));
    }

    // A null detail keeps the previous text; the technology filter passes null because it has no
    // new total.
    if (detailString != null) {
      fragment.consumptionDetail.setText(detailString);
    }
  }

  /**
   * Sums mobile traffic from the start of the current billing cycle up to now and turns it into
   * percentUsed and the detail text.
   */
  public class PlanUsageTask implements LoadingFragment.LoadingCallback {

    public long usedBytes;
    public final boolean countUploads;

    public PlanUsageTask(Context context, boolean countUploads){
      super();
      this.context = context;
      this.countUploads = countUploads;
    }

    @Override
    public Boolean doInBackground(Void... v) {

      // get the counter
      Calendar cal = Calendar.getInstance();
      Date end = new Date(System.currentTimeMillis());
      Date start = new Date(System.currentTimeMillis());
      int startDay = Settings.getMobileDataPlanStartDay(getActivity());
      cal.setTime(start);
      // Steps back a month when the cycle start day has not yet been reached: with start day 15,
      // the 10th counts from the 15th of the previous month, and the 20th counts from the 15th of
      // this month.
      if (cal.get(Calendar.DAY_OF_MONTH) < startDay) {
        cal.add(Calendar.MONTH, -1);
      }
      cal.set(Calendar.DAY_OF_MONTH, startDay);
      start = cal.getTime();
      usedBytes = UsageCounters.getTrafficCounter(false, start, end,
              Types.ConnectivityType.Mobile, countUploads ? Types.NetDirection.Unknown : Types.NetDirection.Download);
      return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
      if (result != null) {
        if (result && context != null){
          long planValue = Settings.getMobileDataPlan(DataUsageFragment.this.getActivity());
          // A plan of 0 gives 0 percent instead of dividing by zero; 750 of 1000 bytes gives 0.75,
          // so percentUsed becomes 75 after truncation.
          float percentTotal = (planValue) > 0 ? (usedBytes / (float) planValue) : 0;
          percentUsed = (int) (percentTotal * 100);
          // The detail reads "used / plan", with both values formatted as data sizes.
          String details = NxUtils.formatDataSize(usedBytes, context.getResources())
                  + " / " + NxUtils.formatByteSize(planValue, true);

          updateUsageBar(DataUsageFragment.this, connectivityType, percentUsed, details);
        }
      }
    }

    /**
     * The activity passed to the constructor; getMessage and onPostExecute use it, and it hides
     * the fragment's context field inside this class.
     */
    public Context context;

    @Override
    public String getMessage() {
      return context.getString(R.string.loading);
    }
  }

  /**
   * The plan-usage views and date picker are assigned in onCreateView and written by the load
   * tasks' onPostExecute.
   */
  public SegmentedBarView usageBar;
  public PagerStripFragment datePickerFragment;
  public TextView consumptionDetail;
  public TextView monthlyPlanLabel;
}
