/*
 * Shows device statistics on one screen: a storage-used bar and two line charts, one for CPU load
 * and one for battery level, each with a spinner that picks a time resolution. Picking a
 * resolution calls updateChart, which swaps in a new LineChartFragment built from
 * buildConfiguration and starts a load task through a LoadingFragment. The task sorts
 * DeviceStatsReport rows into fixed time slots. Its onPostExecute then posts the slot values to
 * the chart's controller through mHandler. Each chart's controller arrives through onChartReady,
 * which also attaches that chart's spinner listener. At the NOW resolution the CPU chart is also
 * fed live by a cache listener, which the CPU task registers and onPause removes.
 */
package app.device.stats;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.chart.format.ChartLineStyle;
import app.chart.line.DataSetStyle;
import app.chart.line.LineChartController;
import app.chart.line.LineChartFragment;
import app.loader.LoadingFragment;
import app.monitor.CacheStats;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.fragments.plots.line.Configuration;
import ch.dorlevan.meltemex.lib.Cache;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.events.listener.CacheListener;
import ch.dorlevan.meltemex.lib.reports.DeviceStatsReport;

import com.github.mikephil.charting.components.Legend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class DeviceStatsFragment extends Fragment implements LineChartFragment.ChartReadyListener {
   /**
    * Inflated layout from onCreateView; onActivityCreated and updateChart look up child views in
    * it, so they depend on it being set first.
    */
   public View rootView;
   /**
    * Current CPU chart fragment. showCpuPlot replaces it on every reload, and updateChart and
    * onChartReady compare it by identity to tell the two charts apart.
    */
   public LineChartFragment cpuPlot;
   public LineChartFragment batteryPlot;
   public Spinner cpuResolutionSpinner;
   public Spinner batteryResolutionSpinner;
   public Resources resources;
   /**
    * Controller of the CPU chart, handed over in onChartReady. The CPU load task returns false
    * while it is null, and the post-execute code and the cache listener draw through it.
    */
   public LineChartController cpuPlotListener;
   public LineChartController batteryPlotListener;
   /**
    * Created in onCreateView, so runnables posted to it run on the thread that built the view,
    * which is where the chart controllers are updated.
    */
   public Handler mHandler;
   /**
    * A single shared instance, so the add in the CPU task and the removes in onPause and in that
    * task all refer to the same object.
    */
   public CacheListener cacheListener = new CpuCacheListener();
   public static final int ZERO;
   /**
    * Resolution the CPU chart currently shows; the CPU load task and the cache listener read it to
    * decide what to do.
    */
   public DeviceStatsFragment.Resolution cpuResolution;
   public DeviceStatsFragment.Resolution batteryResolution;
   /**
    * Guards the controller handover in onChartReady, the resolution check on each cache publish
    * and each per-point chart update from the load tasks.
    */
   public Object lock = new Object();
   /**
    * Line style passed with every addValue on the CPU chart; showCpuPlot creates a new one on each
    * rebuild.
    */
   public DataSetStyle cpuChartData = null;
   public DataSetStyle batteryChartData = null;

   static {
      ZERO = 0;
   }

   // Debug logging hook; does nothing.
   public final void noop() {
   }

   /**
    * Maps a resolution to its localized spinner label, or returns null when there is no context.
    * ResolutionSelectedListener maps the label back by comparing it with the same string
    * resources, so each label must be distinct. Every current constant has its own case, so the
    * empty string is returned only for a constant that has none.
    */
   public static String getResolutionName(DeviceStatsFragment.Resolution r, Context context) {
      if(context == null) {
         return null;
      } else {
         switch(r) {
         case NOW:
            return context.getResources().getString(R.string.device_resolution_now);
         case HOURLY:
            return context.getResources().getString(R.string.device_resolution_hourly);
         case TWELVE_HOURS:
            return context.getResources().getString(R.string.device_resolution_twelve_hours);
         case DAILY:
            return context.getResources().getString(R.string.device_resolution_daily);
         case THREE_DAYS:
            return context.getResources().getString(R.string.device_resolution_three_days);
         case WEEKLY:
            return context.getResources().getString(R.string.device_resolution_weekly);
         case TWO_WEEKS:
            return context.getResources().getString(R.string.device_resolution_two_weeks);
         default:
            return "";
         }
      }
   }

   /**
    * Sets the storage bar to the used share of storage from the latest cache. It does nothing when
    * the connector, its cache or either size is missing.
    */
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      MelteMex connector = MelteMex.sharedInstance();
      if(connector != null && connector.getLatestCache() != null) {
         Long freeStorageSpaceLong = connector.getLatestCache().getFreeStorageSpace();
         Long totalStorageSpaceLong = connector.getLatestCache().getTotalStorageSpace();
         if(freeStorageSpaceLong != null && totalStorageSpaceLong != null) {
            // Used percentage, computed as 100 minus the free share. For 25 of 100 units free this
            // gives 75, and the int cast truncates a result such as 74.9 to 74. A zero total makes
            // the quotient infinite or NaN, so the cast yields Integer.MIN_VALUE, or 0 when free
            // is also zero.
            double d = 100.0D - freeStorageSpaceLong.doubleValue() / totalStorageSpaceLong.doubleValue() * 100.0D;
            int freeStorageSpace = (int)d;
            ProgressBar bar = this.rootView.findViewById(R.id.progressBar);
            bar.setMax(100);
            bar.setProgress(freeStorageSpace);
            TextView deviceView = this.rootView.findViewById(R.id.DiskSpaceLeft);
            // The number shown is the used percentage, with the resource text appended straight
            // after it.
            String diskSpaceInfo = freeStorageSpace + this.resources.getString(R.string.disk_space_used);
            deviceView.setText(diskSpaceInfo);
         }
      }

   }

   /**
    * Builds both charts and their spinners: the CPU chart starts at NOW and the battery chart at
    * HOURLY.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      // Must exist before any load task or cache listener posts to it.
      this.mHandler = new Handler();
      this.rootView = inflater.inflate(R.layout.my_device, container, false);
      this.resources = this.getResources();
      // Sets up the CPU chart before its spinner is found. The spinner only gets its selection
      // listener later, in onChartReady.
      this.showCpuPlot(DeviceStatsFragment.Resolution.NOW);
      this.cpuResolution = DeviceStatsFragment.Resolution.NOW;

      this.cpuResolutionSpinner = this.rootView.findViewById(R.id.cpuResolutionSpinner);
      // Without background monitoring the spinner is locked, so the CPU chart stays at NOW.
      if(!Settings.getBackgroundMonitoring(this.getActivity())) {
         this.cpuResolutionSpinner.setEnabled(false);
         this.cpuResolutionSpinner.setClickable(false);
      }

      // Six choices in enum order, without TWO_WEEKS. The listener maps the chosen text back to a
      // Resolution.
      ArrayList<String> ds = new ArrayList<>();

      ds.add(getResolutionName(DeviceStatsFragment.Resolution.NOW, this.getActivity()));
      ds.add(getResolutionName(DeviceStatsFragment.Resolution.HOURLY, this.getActivity()));
      ds.add(getResolutionName(DeviceStatsFragment.Resolution.TWELVE_HOURS, this.getActivity()));
      ds.add(getResolutionName(DeviceStatsFragment.Resolution.DAILY, this.getActivity()));
      ds.add(getResolutionName(DeviceStatsFragment.Resolution.THREE_DAYS, this.getActivity()));
      ds.add(getResolutionName(DeviceStatsFragment.Resolution.WEEKLY, this.getActivity()));
      ArrayAdapter<String> sectionAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.spinner_item_custom, ds);
      sectionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_custom);
      this.cpuResolutionSpinner.setAdapter(sectionAdapter);
      // Unlike the CPU chart, batteryResolution is not set here. onResume therefore skips the
      // battery reload until updateChart has recorded a resolution for that chart.
      this.showBatteryPlot(DeviceStatsFragment.Resolution.HOURLY);
      this.batteryResolutionSpinner = this.rootView.findViewById(R.id.batteryResolutionSpinner);
      if(!Settings.getBackgroundMonitoring(this.getActivity())) {
         this.batteryResolutionSpinner.setEnabled(false);
         this.batteryResolutionSpinner.setClickable(false);
      }

      // The battery spinner offers only three resolutions, so its first entry is TWELVE_HOURS even
      // though the chart was built for HOURLY.
      ArrayList<String> batteryResolutionNames = new ArrayList<>();

      batteryResolutionNames.add(getResolutionName(DeviceStatsFragment.Resolution.TWELVE_HOURS, this.getActivity()));
      batteryResolutionNames.add(getResolutionName(DeviceStatsFragment.Resolution.DAILY, this.getActivity()));
      batteryResolutionNames.add(getResolutionName(DeviceStatsFragment.Resolution.THREE_DAYS, this.getActivity()));

      ArrayAdapter<String> batteryResolutionAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.spinner_item_custom, batteryResolutionNames);
      batteryResolutionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_custom);
      this.batteryResolutionSpinner.setAdapter(batteryResolutionAdapter);
      return this.rootView;
   }

   /**
    * Stops live CPU updates while the screen is hidden. onResume re-registers them through the CPU
    * load task when the resolution is NOW.
    */
   @Override
   public void onPause() {
      super.onPause();
      MelteMex.sharedInstance().removeCacheListener(this.cacheListener);
   }

   /**
    * Reloads both charts with force set, which rebuilds each chart fragment even when its
    * resolution has not changed.
    */
   @Override
   public void onResume() {
      super.onResume();
      // Skipped when the fragment is detached, because updateChart needs the child fragment
      // manager and the root view.
      if(this.isAdded()) {
         if(this.cpuResolution != null) {
            this.updateChart(this.cpuResolution, this.cpuPlot, true);
         }

         if(this.batteryResolution != null) {
            this.updateChart(this.batteryResolution, this.batteryPlot, true);
         }
      }

   }

   /**
    * Called by a LineChartFragment once its controller exists. showCpuPlot and showBatteryPlot
    * create a new fragment every time, so the listener here is rebuilt around the newest plot.
    * updateChart compares plots by identity, so a listener still holding an older plot would match
    * neither branch and do nothing.
    */
   @Override
   public void onChartReady(final LineChartController controller, LineChartFragment plot) {
      synchronized (this.lock) {
         if(plot == this.cpuPlot) {
            this.cpuPlotListener = controller;
            this.cpuResolutionSpinner.setOnItemSelectedListener(new DeviceStatsFragment.ResolutionSelectedListener(this.cpuPlot));
         } else if(plot == this.batteryPlot) {
            this.batteryPlotListener = controller;
            this.batteryResolutionSpinner.setOnItemSelectedListener(new DeviceStatsFragment.ResolutionSelectedListener(this.batteryPlot));
         }

      }
   }

   /**
    * Rebuilds the chart fragment for the given resolution and starts a load task for it. Without
    * force, choosing the current resolution again does nothing, and a plot that is not one of the
    * two current charts is ignored.
    */
   public void updateChart(DeviceStatsFragment.Resolution resolution, LineChartFragment plot, boolean force) {
      LoadingFragment loadingFragment;
      if(plot == this.cpuPlot) {
         if(force || resolution != this.cpuResolution) {
            // Stored before the task starts, because CpuLoadTask reads cpuResolution to pick its
            // time window.
            this.cpuResolution = resolution;
            this.showCpuPlot(this.cpuResolution);
            // The load runs through a LoadingFragment placed in the CpuLoadingBox view.
            loadingFragment = LoadingFragment.newInstance(this.getChildFragmentManager(), (ViewGroup)this.rootView.findViewById(R.id.CpuLoadingBox), new DeviceStatsFragment.CpuLoadTask(this.getActivity()));
            loadingFragment.startTask();
         }
      } else if(plot == this.batteryPlot && (force || resolution != this.batteryResolution)) {
         this.showBatteryPlot(resolution);
         // Set before startTask, because BatteryLoadTask reads batteryResolution to pick its time
         // window.
         this.batteryResolution = resolution;
         loadingFragment = LoadingFragment.newInstance(this.getChildFragmentManager(), (ViewGroup)this.rootView.findViewById(R.id.BatteryLoadingBox), new DeviceStatsFragment.BatteryLoadTask());
         loadingFragment.startTask();
      }

   }

   /**
    * Builds the style for one chart line: width 2, near-invisible points, and the primary colour
    * for both line and fill.
    */
   public final DataSetStyle createChartData() {
      DataSetStyle chartData = new DataSetStyle();
      chartData.lineWidth = 2.0F;
      chartData.pointSize = 0.1F;
      int color = ContextCompat.getColor(this.getContext(), R.color.primary);
      chartData.color = color;
      chartData.fillColor = ContextCompat.getColor(this.getContext(), R.color.primary);
      return chartData;
   }

   /**
    * Builds the options shared by both charts and fills valueList with one x-axis label per slot.
    * The label counts match the slots the load tasks produce: 30 for NOW and HOURLY, 24 for the
    * other timed resolutions, and 31 blank labels for TWO_WEEKS.
    */
   public final Configuration buildConfiguration(DeviceStatsFragment.Resolution resolution) {
      Configuration options = new Configuration();
      options.legendEnabled = true;
      options.gridLineCount = 2000;
      options.labelCount = ContextCompat.getColor(this.getContext(), R.color.page);
      options.entrySpacing = ContextCompat.getColor(this.getContext(), R.color.text);
      options.formLineWidth = ContextCompat.getColor(this.getContext(), R.color.text);
      options.legendXOffset = ContextCompat.getColor(this.getContext(), R.color.text);
      options.enabled = true;
      options.roundedCorners = false;
      options.dragEnabled = false;
      options.animated = false;
      options.dashedLine = false;
      // The y range runs from −1 to 103, a little wider than 0 to 100 at both ends.
      options.maxValue = 103;
      options.minValue = -1;
      options.drawAxisLines = true;
      options.drawLabels = false;
      options.inverted = true;
      options.touchEnabled = true;
      options.showLegend = true;
      options.drawValues = true;
      options.xAxisLabel = "%";
      options.plotMode = ChartLineStyle.DEFAULT;
      options.drawHighlight = true;
      options.drawCircles = true;
      options.drawBorders = false;
      options.gridColumns = 1;
      options.clipValues = false;
      options.legendPosition = Legend.LegendPosition.BELOW_CHART_LEFT;
      options.yAxisLabel = "";
      options.description = this.resources.getString(R.string.no_data);
      options.title = null;
      options.valueList = new ArrayList<>();
      Calendar calendar = new GregorianCalendar();
      SimpleDateFormat dateFormat;
      long interval;
      long increase;
      Date intervalStartDate;
      switch(resolution) {
      case NOW:
         // Counts down from 30 to 2, giving 29 labels from "-30" to "-2", then the localized "now"
         // as the 30th. The live cache listener also caps each catch-up at 30 slots.
         for (int i = 30; i > 1; --i) {
            options.valueList.add("-" + i);
         }

         options.valueList.add(this.resources.getString(R.string.now));
         break;

      case HOURLY:
         // Cuts the current time to the start of the hour: whole seconds are divided by 3600 and
         // scaled back to milliseconds, so 10:47:12 becomes 10:00:00.
         interval = (int)(System.currentTimeMillis() / 1000L) / 3600L * 1000L * 3600L;
         calendar.setTimeInMillis(interval);
         calendar.add(Calendar.HOUR_OF_DAY, -1);
         intervalStartDate = new Date(calendar.getTimeInMillis());
         // One hour split into 30 steps of 120,000 ms, labelled by minute, so the labels read 00,
         // 02, 04 … 58.
         increase = (interval - intervalStartDate.getTime()) / 30;
         dateFormat = new SimpleDateFormat("mm", Locale.getDefault());

         for (int i = 0; i < 30; i++) {
            options.valueList.add(dateFormat.format(new Date(i * increase + intervalStartDate.getTime())));
         }
         break;

      case TWELVE_HOURS:
         interval = (int)(System.currentTimeMillis() / 1000L) / 3600L * 1000L * 3600L;
         calendar.setTimeInMillis(interval);
         calendar.add(Calendar.HOUR_OF_DAY, -12);
         intervalStartDate = new Date(calendar.getTimeInMillis());
         // Twelve hours over 24 labels gives 1,800,000 ms per step, so each hour label appears
         // twice in a row, for example 22 and 22 for 22:00 and 22:30.
         increase = (interval - intervalStartDate.getTime()) / 24;
         dateFormat = new SimpleDateFormat("HH", Locale.getDefault());

         for (int i = 0; i < 24; i++) {
            options.valueList.add(dateFormat.format(new Date(i * increase + intervalStartDate.getTime())));
         }
         break;

      case DAILY:
         interval = (int)(System.currentTimeMillis() / 1000L) / 3600L * 1000L * 3600L;
         calendar.setTimeInMillis(interval);
         // Calendar.DATE moves back one calendar day. Across a daylight-saving change the window
         // can be 23 or 25 hours long, and the 24 steps shrink or grow with it.
         calendar.add(Calendar.DATE, -1);
         intervalStartDate = new Date(calendar.getTimeInMillis());
         increase = (interval - intervalStartDate.getTime()) / 24;
         dateFormat = new SimpleDateFormat("HH", Locale.getDefault());

         for (int i = 0; i < 24; i++) {
            options.valueList.add(dateFormat.format(new Date(i * increase + intervalStartDate.getTime())));
         }
         break;

      case THREE_DAYS:
         // Only this resolution uses 5 grid columns. Three days over 24 steps gives 10,800,000 ms
         // per label, each showing day, month, hour and minute.
         options.gridColumns = 5;
         interval = (int)(System.currentTimeMillis() / 1000L) / 3600L * 1000L * 3600L;
         calendar.setTimeInMillis(interval);
         calendar.add(Calendar.DATE, -3);
         intervalStartDate = new Date(calendar.getTimeInMillis());
         increase = (interval - intervalStartDate.getTime()) / 24;
         dateFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault());

         for (int i = 0; i < 24; i++) {
            options.valueList.add(dateFormat.format(new Date(i * increase + intervalStartDate.getTime())));
         }
         break;

      case WEEKLY:
         interval = (int)(System.currentTimeMillis() / 1000L) / 3600L * 1000L * 3600L;
         calendar.setTimeInMillis(interval);
         calendar.add(Calendar.DATE, -7);
         intervalStartDate = new Date(calendar.getTimeInMillis());
         // A week over 24 steps gives 25,200,000 ms per label.
         increase = (interval - intervalStartDate.getTime()) / 24;
         dateFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault());

         for (int i = 0; i < 24; i++) {
            options.valueList.add(dateFormat.format(new Date(i * increase + intervalStartDate.getTime())));
         }
         break;

      // Reached only by TWO_WEEKS, which gets 31 empty labels; the load tasks compute no timed
      // window for it.
      default:
         for (int i = 0; i <= 30; i++) {
            options.valueList.add("");
         }
      }

      this.noop();
      return options;
   }

   /**
    * Replaces whatever sits in CpuPlotContainer with a new chart fragment for the resolution, with
    * this fragment as its ready listener. The commit is asynchronous, so the controller reaches
    * onChartReady later.
    */
   public void showCpuPlot(DeviceStatsFragment.Resolution resolution) {
      Configuration config = this.buildConfiguration(resolution);
      this.cpuChartData = this.createChartData();
      this.cpuPlot = LineChartFragment.newInstance(config, this);
      FragmentManager fragmentManager = this.getChildFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.replace(R.id.CpuPlotContainer, this.cpuPlot, (String)null);
      transaction.commit();
   }

   /**
    * Same as showCpuPlot, but for the battery chart and BatteryPlotContainer.
    */
   public void showBatteryPlot(DeviceStatsFragment.Resolution resolution) {
      Configuration config = this.buildConfiguration(resolution);
      this.batteryChartData = this.createChartData();
      this.batteryPlot = LineChartFragment.newInstance(config, this);
      FragmentManager fragmentManager = this.getChildFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.replace(R.id.BatteryPlotContainer, this.batteryPlot, (String)null);
      transaction.commit();
   }

   /**
    * Time spans a chart can show. NOW is the live CPU view. TWO_WEEKS has a label and is matched
    * by the listener, but neither spinner offers it and the load tasks give it no timed window.
    */
   public static enum Resolution {
      NOW,
      HOURLY,
      TWELVE_HOURS,
      DAILY,
      THREE_DAYS,
      WEEKLY,
      TWO_WEEKS;

      private Resolution() {
      }
   }

   /**
    * Loads battery readings for batteryResolution into batteryValues, one entry per chart slot.
    * onPostExecute then draws them and interpolates across the gaps.
    */
   public class BatteryLoadTask implements LoadingFragment.LoadingCallback {
      public ArrayList<Integer> batteryValues;

      public BatteryLoadTask() {

      }

      /**
       * Returns false without loading while the battery chart's controller has not yet arrived.
       * Otherwise it fills batteryValues and returns true, even when no rows are found.
       */
      @Override
      public Boolean doInBackground(Void... progress) {

         if(DeviceStatsFragment.this.batteryPlotListener == null) {
            return Boolean.FALSE;
         } else {
            this.batteryValues = new ArrayList<>();
            long period = 0L;
            // For these spans the end time is cut to the whole hour, and the same flag is passed
            // to the report query.
            boolean isDaysResolution = DeviceStatsFragment.this.batteryResolution == Resolution.DAILY || DeviceStatsFragment.this.batteryResolution == Resolution.THREE_DAYS || DeviceStatsFragment.this.batteryResolution == Resolution.WEEKLY || DeviceStatsFragment.this.batteryResolution == Resolution.TWO_WEEKS;
            Calendar currentCalendar = GregorianCalendar.getInstance();
            // Drops the milliseconds from the current time.
            long currentTimestampMs = System.currentTimeMillis() / 1000L * 1000L;
            if(isDaysResolution) {
               currentTimestampMs = currentTimestampMs / 3600000L * 3600000L;
            }
            currentCalendar.setTimeInMillis(currentTimestampMs);

            // Time between two chart points
            int periodSize;
            Date startDate;
            switch(DeviceStatsFragment.this.batteryResolution) {
            case HOURLY:
               currentCalendar.add(Calendar.HOUR, -1);
               // The int casts keep only the low 32 bits of each time. Their difference still
               // comes out right because the span fits in an int: 3,600,000 / 30 = 120,000 ms per
               // slot.
               periodSize = ((int)currentTimestampMs - (int)currentCalendar.getTimeInMillis()) / 30;
               break;
            case TWELVE_HOURS:
               currentCalendar.add(Calendar.HOUR, -12);
               periodSize = ((int)currentTimestampMs - (int)currentCalendar.getTimeInMillis()) / 24;
               // The query starts this many milliseconds before the first slot, so readings just
               // before it are merged into the first slot. HOURLY has no such margin.
               period = 1680000L;
               break;
            case DAILY:
               currentCalendar.add(Calendar.HOUR, -24);
               // 24 hours over 24 slots gives 3,600,000 ms per slot.
               periodSize = ((int)currentTimestampMs - (int)currentCalendar.getTimeInMillis()) / 24;
               period = 3480000L;
               break;
            case THREE_DAYS:
               currentCalendar.add(Calendar.HOUR, -72);
               periodSize = ((int)currentTimestampMs - (int)currentCalendar.getTimeInMillis()) / 24;
               period = 10680000L;
               break;
            case WEEKLY:
               currentCalendar.add(Calendar.HOUR, -168);
               periodSize = ((int)currentTimestampMs - (int)currentCalendar.getTimeInMillis()) / 24;
               period = 33480000L;
               break;
            // For NOW and TWO_WEEKS the query runs from the epoch to the epoch, and the slot width
            // becomes Integer.MAX_VALUE.
            default:
               currentCalendar.setTimeInMillis(0L);
               periodSize = Integer.MAX_VALUE;
               currentTimestampMs = 0L;
            }

            startDate = new Date(currentCalendar.getTimeInMillis() - period);
            Date endDate = new Date(currentTimestampMs);
            List<DeviceStatsReport> modelList = DeviceStatsReport.findFromDateToDate(startDate, endDate, isDaysResolution);
            if(modelList != null && modelList.size() > 0) {
               // The walk expects rows in ascending time order. It keeps a slot boundary,
               // timestampToLog, that starts at the window start and advances by periodSize. Rows
               // at or before the boundary are merged into the pending slot.
               long timestampToLog = currentCalendar.getTimeInMillis();
               int count = 0;
               int value = 0;
               // Lowest and highest reading of the pending slot, reset whenever a slot is emitted.
               float minVal = 3.4028235E38F;
               float maxVal = 1.4E-45F;
               Iterator<DeviceStatsReport> iterator = modelList.iterator();

               // The outer loop runs only once; it ends at the break after the padding.
               while(true) {
                  while(iterator.hasNext()) {
                     DeviceStatsReport dsr = iterator.next();
                     String message = "dsr.getTimestamp() -> " + new Date(dsr.getTimestamp());
                     DeviceStatsFragment.this.noop();
                     message = "timestampToLog ->" + new Date(timestampToLog);
                     DeviceStatsFragment.this.noop();
                     // A row past the boundary first closes the pending slot if that slot counted
                     // any reading. It then adds a null for every further boundary the row is
                     // still past. Example with 120,000 ms slots and the boundary at T: a row at T
                     // + 130,000 closes T and moves to T + 120,000, then adds one null and moves
                     // to T + 240,000 before the row is counted.
                     if(dsr.getTimestamp() > timestampToLog) {
                        if(count > 0) {
                           this.batteryValues.add(value);
                           message = "Adding battery value to chart " + value + ". TS = " + new Date(timestampToLog);
                           DeviceStatsFragment.this.noop();
                           timestampToLog += (long)periodSize;
                           maxVal = 1.1754944E-38F;
                           count = 0;
                           value = 0;
                           minVal = 3.4028235E38F;
                        }

                        while(dsr.getTimestamp() > timestampToLog) {
                           message = "Filling with null. TS = " + new Date(timestampToLog);
                           DeviceStatsFragment.this.noop();
                           timestampToLog += (long)periodSize;
                           this.batteryValues.add((Integer)null);
                        }
                     }

                     // Rows without a battery level only move the boundary. The plotted value
                     // follows the latest reading: readings 40 then 60 give 60 (the slot maximum),
                     // readings 60 then 40 give 40 (the minimum), and exactly 50 gives 50.
                     if(dsr.getBatteryLevel() != null) {
                        ++count;
                        int val = dsr.getBatteryLevel().intValue();
                        if((float)val < minVal) {
                           minVal = (float)val;
                        }

                        if((float)val > maxVal) {
                           maxVal = (float)val;
                        }

                        // Below 50% plot the lowest reading of the slot, above it the highest
                        if((float)val < 50.0F) {
                           value = (int)minVal;
                        } else if((float)val > 50.0F) {
                           value = (int)maxVal;
                        } else {
                           value = val;
                        }
                     }

                     // A row exactly on the boundary closes that slot, with its value or with null
                     // when no reading was counted, and the boundary then advances.
                     if(dsr.getTimestamp().longValue() == timestampToLog) {
                        if(count > 0) {
                           this.batteryValues.add(value);
                           message = "Adding battery value to chart " + value + ". TS = " + new Date(timestampToLog);
                           DeviceStatsFragment.this.noop();
                        } else {
                           this.batteryValues.add((Integer)null);
                           message = "Adding battery value to chart null. TS = " + new Date(timestampToLog);
                           DeviceStatsFragment.this.noop();
                        }

                        timestampToLog += (long)periodSize;
                        maxVal = 1.1754944E-38F;
                        count = 0;
                        value = 0;
                        minVal = 3.4028235E38F;
                     }
                  }

                  // Emits the last pending slot, which no later row closed.
                  if(count > 0) {
                     this.batteryValues.add(value);
                     String message = "Adding remaining battery value to chart " + value + ". TS = " + new Date(timestampToLog);
                     DeviceStatsFragment.this.noop();
                  }

                  int valueCount;
                  if(DeviceStatsFragment.this.batteryResolution == Resolution.HOURLY) {
                     valueCount = 30;
                  } else {
                     valueCount = 24;
                  }

                  // Pads with nulls to one more than the label count. For example, HOURLY with 12
                  // values adds 30 − 12 + 1 = 19 nulls, giving 31 entries; a list already that
                  // long gets none.
                  int resultsLoopLimit = valueCount - this.batteryValues.size() + 1;
                  if(resultsLoopLimit > 0) {
                     for(int i = 0; i < resultsLoopLimit; ++i) {
                        this.batteryValues.add((Integer)null);
                     }
                  }
                  break;
               }
            }

            return Boolean.TRUE;
         }
      }

      /**
       * Copies the values and posts the drawing to mHandler. Both null and zero count as gaps
       * here.
       */
      @Override
      public void onPostExecute(Boolean result) {
         final List<Integer> chartData = new ArrayList<>(this.batteryValues);
         DeviceStatsFragment.this.mHandler.post(new Runnable() {
            @Override
            public void run() {
               DeviceStatsFragment.this.noop();
               // −1 marks that no value has been drawn yet; gaps before the first value are
               // dropped.
               float previousVal = -1.0F;
               int emptySpots = 0;

               for(int i = 0; i < chartData.size(); ++i) {
                  synchronized (DeviceStatsFragment.this.lock) {
                     if(chartData.get(i) != null && chartData.get(i).intValue() != 0) {

                        float currentVal = chartData.get(i).floatValue();
                        if(emptySpots > 0 && previousVal != -1.0F) {
                           // Fills a gap linearly, truncated to int. From 80 across two gaps to 50
                           // the step is (50 − 80) / 3 = −10, so 70 and 60 are added before 50.
                           // Unlike the CPU chart, gaps of any length are filled.
                           double val = (currentVal - previousVal) / (emptySpots + 1);

                           for(int j = 1; j <= emptySpots; ++j) {
                              DeviceStatsFragment.this.noop();
                              DeviceStatsFragment.this.batteryPlotListener.addValue((float)(int)(j * val + previousVal), DeviceStatsFragment.this.batteryChartData);
                           }
                        }

                        DeviceStatsFragment.this.noop();
                        DeviceStatsFragment.this.batteryPlotListener.addValue(currentVal, DeviceStatsFragment.this.batteryChartData);
                        previousVal = currentVal;
                        emptySpots = 0;
                     } else {
                        if(previousVal == -1.0F) {
                           DeviceStatsFragment.this.noop();
                        }

                        ++emptySpots;
                     }
                  }
               }

               // Trailing gaps are not interpolated; refresh is called once for each of them
               // instead.
               if(emptySpots > 0) {
                  for(int k = 0; k < emptySpots; ++k) {
                     DeviceStatsFragment.this.noop();
                     DeviceStatsFragment.this.batteryPlotListener.refresh();
                  }
               }

            }
         });
      }

      /**
       * Loading text for the task, or an empty string while resources is not yet set.
       */
      @Override
      public String getMessage() {
         return DeviceStatsFragment.this.resources == null?"":DeviceStatsFragment.this.resources.getString(R.string.loading);
      }
   }

   /**
    * Loads CPU values for cpuResolution, which onPostExecute then draws. At NOW it takes a
    * snapshot of the in-memory CPU history and adds live updates; at other resolutions it averages
    * stored reports per slot.
    */
   public class CpuLoadTask implements LoadingFragment.LoadingCallback {
      public List<Integer> cpuValues;
      /**
       * Used only to reach the application object that holds the CPU history.
       */
      public Context context;

      public CpuLoadTask(Context context) {
         this.context = context;
      }

      /**
       * Returns false without loading while the CPU chart's controller has not yet arrived.
       */
      @Override
      public Boolean doInBackground(Void... progress) {
         if(DeviceStatsFragment.this.cpuPlotListener == null) {
            return Boolean.FALSE;
         } else {
            if(DeviceStatsFragment.this.cpuResolution == DeviceStatsFragment.Resolution.NOW) {
               // Registers the live listener, which keeps drawing new values until onPause or a
               // switch away from NOW removes it.
               MelteMex.sharedInstance().addCacheListener(DeviceStatsFragment.this.cacheListener);
               MelteMexApp app = (MelteMexApp)this.context.getApplicationContext();
               CacheStats cacheManager = app.cacheManager;
               // The copy is made while holding the CacheStats monitor, so code that also locks on
               // it cannot change the list mid-copy.
               synchronized(cacheManager) {
                  this.cpuValues = new LinkedList<>(cacheManager.cpuLoads);
               }

               for(Integer value : this.cpuValues) {
                  String message = "value --> " + value;
                  DeviceStatsFragment.this.noop();
               }

               DeviceStatsFragment.this.noop();
            } else {
               this.cpuValues = new ArrayList<>();
               // Leaving NOW unregisters the live feed; onCachePublished also checks the
               // resolution before drawing.
               MelteMex.sharedInstance().removeCacheListener(DeviceStatsFragment.this.cacheListener);
               Calendar currentCalendar = GregorianCalendar.getInstance();
               // Cuts the time to whole seconds, then currentHour to the start of the hour in
               // milliseconds, so 10:47:12 ends the window at 10:00:00. Unlike the battery task,
               // every CPU span ends on the hour.
               long currentTimestamp = (int)(System.currentTimeMillis() / 1000L);
               long currentHour = currentTimestamp / 3600L * 1000L * 3600L;
               currentCalendar.setTimeInMillis(currentHour);
               int period;
               // Time between two chart points
               int step;
               long periodMs = 0L;
               switch(DeviceStatsFragment.this.cpuResolution) {
               case HOURLY:
                  currentCalendar.add(Calendar.HOUR, -1);
                  // Same low-32-bit difference as in the battery task: one hour gives 3,600,000,
                  // split into 30 slots of 120,000 ms.
                  period = (int)currentHour - (int)currentCalendar.getTimeInMillis();
                  step = period / 30;
                  break;
               case TWELVE_HOURS:
                  currentCalendar.add(Calendar.HOUR, -12);
                  period = (int)currentHour - (int)currentCalendar.getTimeInMillis();
                  step = period / 24;
                  // Widens the query to start before the first slot; readings in that margin are
                  // merged into the first slot.
                  periodMs = 1680000L;
                  break;
               case DAILY:
                  currentCalendar.add(Calendar.HOUR, -24);
                  period = (int)currentHour - (int)currentCalendar.getTimeInMillis();
                  step = period / 24;
                  periodMs = 3480000L;
                  break;
               case THREE_DAYS:
                  currentCalendar.add(Calendar.HOUR, -72);
                  period = (int)currentHour - (int)currentCalendar.getTimeInMillis();
                  step = period / 24;
                  periodMs = 10680000L;
                  break;
               case WEEKLY:
                  currentCalendar.add(Calendar.HOUR, -168);
                  period = (int)currentHour - (int)currentCalendar.getTimeInMillis();
                  step = period / 24;
                  periodMs = 33480000L;
                  break;
               // NOW never reaches this switch. TWO_WEEKS gets an epoch-to-epoch query and a slot
               // width of Integer.MAX_VALUE.
               default:
                  currentCalendar.setTimeInMillis(0L);
                  currentHour = 0L;
                  step = Integer.MAX_VALUE;
               }

               // Passed to the report query as the same flag the battery task uses for its day
               // spans.
               boolean useAvg = DeviceStatsFragment.this.cpuResolution == DeviceStatsFragment.Resolution.DAILY || DeviceStatsFragment.this.cpuResolution == DeviceStatsFragment.Resolution.THREE_DAYS || DeviceStatsFragment.this.cpuResolution == DeviceStatsFragment.Resolution.WEEKLY || DeviceStatsFragment.this.cpuResolution == DeviceStatsFragment.Resolution.TWO_WEEKS;
               List<DeviceStatsReport> modelList = DeviceStatsReport.findFromDateToDate(new Date(currentCalendar.getTimeInMillis() - periodMs), new Date(currentHour), useAvg);
               if(modelList != null && modelList.size() > 0) {
                  DeviceStatsFragment.this.noop();
                  // Same slot walk as in BatteryLoadTask, but each slot holds the integer mean of
                  // its CPU readings. For example, readings 30, 45 and 50 give 125 / 3 = 41.
                  long timestampToLog = currentCalendar.getTimeInMillis();
                  int count = 0;
                  int avg = 0;
                  Iterator<DeviceStatsReport> iterator = modelList.iterator();

                  while(true) {
                     while(iterator.hasNext()) {
                        DeviceStatsReport dsr = iterator.next();
                        String message = "dsr.getTimestamp() -> " + new Date(dsr.getTimestamp());
                        DeviceStatsFragment.this.noop();
                        message = "timestampToLog ->" + new Date(timestampToLog);
                        DeviceStatsFragment.this.noop();
                        if(dsr.getTimestamp() > timestampToLog) {
                           if(count > 0) {
                              this.cpuValues.add(avg / count);
                              message = "Adding cpu value to chart " + avg / count + ". TS = " + new Date(timestampToLog);
                              DeviceStatsFragment.this.noop();
                              avg = 0;
                              count = 0;
                              timestampToLog += step;
                           }

                           while(dsr.getTimestamp() > timestampToLog) {
                              message = "Filling with null. TS = " + new Date(timestampToLog);
                              DeviceStatsFragment.this.noop();
                              timestampToLog += step;
                              this.cpuValues.add((Integer)null);
                           }
                        }

                        if(dsr.getCpu() != null) {
                           avg += dsr.getCpu().intValue();
                           ++count;
                           DeviceStatsFragment.this.noop();
                           DeviceStatsFragment.this.noop();
                        }

                        if(dsr.getTimestamp().longValue() == timestampToLog) {
                           if(count > 0) {
                              this.cpuValues.add(avg / count);
                              message = "Adding cpu value to chart " + avg / count + ". TS = " + new Date(timestampToLog);
                              DeviceStatsFragment.this.noop();
                           } else {
                              this.cpuValues.add((Integer)null);
                              message = "Adding cpu value to chart null. TS = " + new Date(timestampToLog);
                              DeviceStatsFragment.this.noop();
                           }

                           avg = 0;
                           count = 0;
                           timestampToLog += step;
                        }
                     }

                     if(count > 0) {
                        this.cpuValues.add(avg / count);
                        String message = "Adding remaining cpu value to chart " + avg / count + ". TS = " + new Date(timestampToLog);
                        DeviceStatsFragment.this.noop();
                     }

                     int valueCount;
                     if(DeviceStatsFragment.this.cpuResolution == DeviceStatsFragment.Resolution.HOURLY) {
                        valueCount = 30;
                     } else {
                        valueCount = 24;
                     }

                     // Pads with nulls to one more than the label count, as in the battery task.
                     int resultsLoopLimit = valueCount - this.cpuValues.size() + 1;
                     if(resultsLoopLimit > 0) {
                        for(int i = 0; i < resultsLoopLimit; ++i) {
                           this.cpuValues.add((Integer)null);
                        }
                     }
                     break;
                  }
               }
            }

            return Boolean.TRUE;
         }
      }

      @Override
      public void onPostExecute(Boolean result) {
         // Null when doInBackground returned before loading because the controller had not yet
         // arrived.
         if(this.cpuValues == null) {
            return;
         }

         final List<Integer> chartData = new ArrayList<>(this.cpuValues);
         DeviceStatsFragment.this.mHandler.post(new Runnable() {
            @Override
            public void run() {
               int emptySpots = 0;
               float previousVal = -1.0F;

               // Gaps after the last value add nothing, whereas the battery chart calls refresh
               // for each of them.
               for(int i = 0; i < chartData.size(); ++i) {
                  synchronized (DeviceStatsFragment.this.lock) {
                     // Only null counts as a gap here, so a CPU value of 0 is drawn.
                     if(chartData.get(i) == null) {
                        if(previousVal == -1.0F) {
                           DeviceStatsFragment.this.noop();
                        }

                        ++emptySpots;
                     } else {
                        float currentVal = chartData.get(i).floatValue();
                        if(emptySpots > 0 && previousVal != -1.0F) {
                           // For 20, then one null, then 40, the step is (40 − 20) / 2 = 10 and 30
                           // is added. A longer gap calls refresh once per missing slot instead.
                           double val = (currentVal - previousVal) / (emptySpots + 1);

                           for(int j = 1; j <= emptySpots; ++j) {
                              // A single gap is interpolated, longer gaps stay empty
                              if(emptySpots == 1) {
                                 DeviceStatsFragment.this.noop();
                                 DeviceStatsFragment.this.cpuPlotListener.addValue((float)(int)(j * val + previousVal), DeviceStatsFragment.this.cpuChartData);
                              } else {
                                 DeviceStatsFragment.this.cpuPlotListener.refresh();
                              }
                           }
                        }

                        DeviceStatsFragment.this.noop();
                        DeviceStatsFragment.this.cpuPlotListener.addValue(currentVal, DeviceStatsFragment.this.cpuChartData);
                        previousVal = currentVal;
                        emptySpots = 0;
                     }
                  }
               }

            }
         });
      }

      @Override
      public String getMessage() {
         return DeviceStatsFragment.this.resources == null?"":DeviceStatsFragment.this.resources.getString(R.string.loading);
      }
   }

   /**
    * Spinner listener bound to one chart fragment. It turns the chosen label back into a
    * Resolution and asks updateChart to switch without forcing.
    */
   public class ResolutionSelectedListener implements AdapterView.OnItemSelectedListener {
      public LineChartFragment plot;

      public ResolutionSelectedListener(LineChartFragment plot) {
         this.plot = plot;
      }

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
         // The label is matched by text against the same strings getResolutionName produces; a
         // label that matches none throws IllegalArgumentException.
         String selected = parent.getItemAtPosition(pos).toString();
         Context context = DeviceStatsFragment.this.getActivity();
         DeviceStatsFragment.Resolution resolution;
         if(context == null) {
            resolution = null;
         } else if(context.getResources().getString(R.string.device_resolution_now).equals(selected)) {
            resolution = DeviceStatsFragment.Resolution.NOW;
         } else if(context.getResources().getString(R.string.device_resolution_hourly).equals(selected)) {
            resolution = DeviceStatsFragment.Resolution.HOURLY;
         } else if(context.getResources().getString(R.string.device_resolution_twelve_hours).equals(selected)) {
            resolution = DeviceStatsFragment.Resolution.TWELVE_HOURS;
         } else if(context.getResources().getString(R.string.device_resolution_daily).equals(selected)) {
            resolution = DeviceStatsFragment.Resolution.DAILY;
         } else if(context.getResources().getString(R.string.device_resolution_three_days).equals(selected)) {
            resolution = DeviceStatsFragment.Resolution.THREE_DAYS;
         } else if(context.getResources().getString(R.string.device_resolution_weekly).equals(selected)) {
            resolution = DeviceStatsFragment.Resolution.WEEKLY;
         } else {
            if(!context.getResources().getString(R.string.device_resolution_two_weeks).equals(selected)) {
               throw new IllegalArgumentException("No Resolution matches for given string: " + selected);
            }

            resolution = DeviceStatsFragment.Resolution.TWO_WEEKS;
         }

         DeviceStatsFragment.this.updateChart(resolution, this.plot, false);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
   }

   /**
    * Draws the CPU load of each published cache on the CPU chart while that chart shows NOW.
    */
   public class CpuCacheListener extends CacheListener {
      @Override
      public void onCachePublished(final Cache cache) {
         synchronized (DeviceStatsFragment.this.lock) {
            if(DeviceStatsFragment.this.cpuResolution == DeviceStatsFragment.Resolution.NOW) {
               // The resolution check runs under lock, but the drawing is posted to mHandler and
               // runs later, outside the lock.
               DeviceStatsFragment.this.mHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     String message = "New cpu value -> " + cache.getCpuLoad();
                     DeviceStatsFragment.this.noop();
                     // Advances the chart by the seconds since the last cache, capped at the 30
                     // NOW slots: refresh for all but one of those seconds, then the new value. A
                     // delta of 5 gives 4 refreshes and one value; a delta of 0 or 1 gives only
                     // the value.
                     long secondsSinceLastCache = cache.getSecsDelta();
                     if(secondsSinceLastCache > 30L) {
                        secondsSinceLastCache = 30L;
                     }

                     for(long i = 0L; i < secondsSinceLastCache - 1L; ++i) {
                        DeviceStatsFragment.this.cpuPlotListener.refresh();
                     }

                     // A missing load is drawn as 0.
                     if(cache.getCpuLoad() != null) {
                        DeviceStatsFragment.this.cpuPlotListener.addValue(cache.getCpuLoad().floatValue(), DeviceStatsFragment.this.cpuChartData);
                     } else {
                        DeviceStatsFragment.this.cpuPlotListener.addValue(0.0F, DeviceStatsFragment.this.cpuChartData);
                     }

                  }
               });
            }

         }
      }
   }
}
