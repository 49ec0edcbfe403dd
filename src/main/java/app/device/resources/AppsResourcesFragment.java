/*
 * Shows per-app CPU, RAM and disk usage for one day, week or month at a time, with back and
 * forward paging between neighbouring periods. The fragment keeps a three-slot window of Period
 * objects: previous, shown and next. Every reload hands a copy of that window to a
 * LoadPeriodsTask, which LoadingFragment runs. The task fills the empty slots in doInBackground
 * and publishes them back in onPostExecute. Publishing updates the date strip labels, re-sorts the
 * shown period's list with the last chosen order and refreshes ProcessAdapter, which only reads
 * the middle slot; header clicks change the order, and the stop button kills apps whose uids were
 * ticked.
 */
package app.device.resources;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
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

import ch.dorlevan.meltemex.lib.Cache;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.ProcessInfo;
import ch.dorlevan.meltemex.lib.Types;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

/**
 * Registered as the date strip's PagerListener, so the strip's back and forward arrows shift the
 * period window through onBack and onForward.
 */
public class AppsResourcesFragment extends ListFragment implements PagerStripFragment.PagerListener {

    /**
     * Header fragments for the three sortable columns, created once in onCreateView; sortProcesses
     * sets arrows on all three, so it needs them to be non-null.
     */
    public AppsColumnHeaderFragment cpuHeader;
    public AppsColumnHeaderFragment ramHeader;
    public AppsColumnHeaderFragment diskHeader;

    public ProcessAdapter adapter;
    public LayoutInflater inflater;

    /**
     * Shown only when canKillApps is true; canKillApps comes from the KILL_BACKGROUND_PROCESSES
     * permission and also decides whether rows show their selection checkbox.
     */
    public ImageButton stopButton;
    public boolean canKillApps;

    /**
     * Recreated with every view; its back, current and forward texts are set from the period
     * window after each load.
     */
    public PagerStripFragment datePicker;
    /**
     * Filled from the default display in onCreateView and used to pick the density of process
     * icons.
     */
    public DisplayMetrics displayMetrics;

    public enum SortOrder {
        RamAsc, RamDesc, CpuAsc, CpuDesc, DiskSpaceAsc, DiskSpaceDesc
    }

    /**
     * Last applied sort order. It is null until the first sort, which then falls back to RamDesc,
     * and header clicks read it to toggle direction.
     */
    public SortOrder sortOrder;

    /**
     * Set from the checked radio button in onCreateView and on every filter change; it stays as it
     * was if no known button is checked.
     */
    public TimeRange timeRange = null;
    /**
     * Slot 0 holds the previous period with data, slot 1 the shown one and slot 2 the next one
     * with data. Slots 0 and 2 are null when no neighbour with processes was found.
     */
    public Period[] periods = new Period[3];
    /**
     * Anchor for building a fresh window. It is clamped to the current time before use and moved
     * to the shown period's end after each load, so a filter change or resume reopens near the
     * period last viewed.
     */
    public Date referenceDate = new Date();
    /**
     * Denominator for RAM percentages; while it is null or zero the RAM column is not filled.
     */
    public Long deviceMemory;

    /**
     * Uids ticked for killing. They are kept across period and sort changes and removed one by one
     * only when the stop button kills a matching process.
     */
    public List<Integer> selectedUids = new LinkedList<Integer>();
    /**
     * This app's own uid, kept out of the list and out of selection; it is -1 until onCreateView
     * runs.
     */
    public int ownUid = -1;

    public Context context;

    /**
     * The list always shows slot 1; this is null before the first load has been published.
     */
    public Period currentPeriod(){
        if(periods != null && periods[1] != null) return periods[1];
        return null;
    }

    /**
     * Sorts the shown period's list in place and shows an arrow only on the chosen column. When
     * there is no period or list it returns before storing the order, so the previous sortOrder is
     * kept.
     */
    public void sortProcesses(SortOrder sortOrder){
        final SortOrder defaultSortOrder = SortOrder.RamDesc;
        Period period = currentPeriod();
        if(period == null) return;
        List<ProcessInfo> processes = period.processes;
        if(processes == null) return;
        if(sortOrder == null) sortOrder = defaultSortOrder;
        this.sortOrder = sortOrder;
        if (sortOrder == SortOrder.RamAsc || sortOrder == SortOrder.RamDesc){
            boolean ascending = sortOrder == SortOrder.RamAsc;
            diskHeader.setArrowState(false, false);
            cpuHeader.setArrowState(false, false);
            ramHeader.setArrowState(true, ascending);
            Collections.sort(processes, new MemoryComparator(this, ascending));
        }else if (sortOrder == SortOrder.CpuAsc || sortOrder == SortOrder.CpuDesc){
            boolean ascending = sortOrder == SortOrder.CpuAsc;
            ramHeader.setArrowState(false, false);
            diskHeader.setArrowState(false, false);
            cpuHeader.setArrowState(true, ascending);
            // CPU sorting gets the period's reference CPU time, so the comparator scales averages
            // the same way the rows display them.
            Long totalTime = period.cpuTimeMillis;
            Collections.sort(processes, new CpuComparator(this, totalTime, ascending));
        }else if (sortOrder == SortOrder.DiskSpaceAsc || sortOrder == SortOrder.DiskSpaceDesc){
            boolean ascending = sortOrder == SortOrder.DiskSpaceAsc;
            ramHeader.setArrowState(false, false);
            cpuHeader.setArrowState(false, false);
            diskHeader.setArrowState(true, ascending);
            Collections.sort(processes, new DiskUsageComparator(this, ascending));
        }
    }

    @Override
    public void onForward() {
        // Shifts the window one step later: the shown period becomes previous and the next one
        // becomes shown, leaving slot 2 for the task to fill. The array is cloned so the
        // fragment's own window is unchanged until onPostExecute publishes the result.
        Period[] clonedPeriods = periods.clone();
        clonedPeriods[0] = clonedPeriods[1];
        clonedPeriods[1] = clonedPeriods[2];
        clonedPeriods[2] = null;
        LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) getView().findViewById(R.id.MainContainer),
                new LoadPeriodsTask(timeRange, clonedPeriods)).startTask();
        CommonUtils.trackEventWithLabel("MyApps>Resources", "onNextPageSelected", timeRange.toString());
    }

    @Override
    public void onBack() {
        // Mirror of onForward: the shown period becomes next and the previous one becomes shown,
        // leaving slot 0 for the task to fill.
        Period[] clonedPeriods = periods.clone();
        clonedPeriods[2] = clonedPeriods[1];
        clonedPeriods[1] = clonedPeriods[0];
        clonedPeriods[0] = null;
        LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) getView().findViewById(R.id.MainContainer),
                new LoadPeriodsTask(timeRange, clonedPeriods)).startTask();
        CommonUtils.trackEventWithLabel("MyApps>Resources", "onPreviousPageSelected", timeRange.toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MelteMex melteMex = MelteMex.sharedInstance();
        if(melteMex != null){
            Cache latestCache = melteMex.getLatestCache();
            // The null check keeps a device memory value already read, so the cache is only
            // consulted until a value is set.
            if(latestCache != null && deviceMemory == null) deviceMemory = latestCache.getDeviceMemory();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.apps_resources_fragment, container, false);
        this.inflater = inflater;

        // This permission decides whether killing is offered at all: the stop button, the KillApp
        // view and each row's checkbox container all follow it.
        final boolean canKill = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.KILL_BACKGROUND_PROCESSES) ==
                PackageManager.PERMISSION_GRANTED;
        canKillApps = canKill;
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        ownUid = getActivity().getApplicationContext().getApplicationInfo().uid;
        adapter = new ProcessAdapter();
        setListAdapter(adapter);
        final RadioGroup dateFilter = (RadioGroup)view.findViewById(R.id.DateFilter);
        final View mainView = view;
        if(MelteMex.sharedInstance().getDiagnosticLogs() == 0){
            dateFilter.setContentDescription("DateFilter");
            dateFilter.findViewById(R.id.Day).setContentDescription("DateFilterDay");
            dateFilter.findViewById(R.id.Week).setContentDescription("DateFilterWeek");
            dateFilter.findViewById(R.id.Month).setContentDescription("DateFilterMonth");
        }

      dateFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
              // Locked on the fragment while the range changes and a load starts. A new empty
              // window makes the task rebuild all three slots around referenceDate instead of
              // reusing periods of the old range.
              synchronized (AppsResourcesFragment.this){
                  switch (checkedId){
                      case R.id.Day:
                          timeRange = TimeRange.DAY;
                          break;
                      case R.id.Week:
                          timeRange = TimeRange.WEEK;
                          break;
                      case R.id.Month:
                          timeRange = TimeRange.MONTH;
                          break;
                  }
                  CommonUtils.trackEventWithLabel("MyApps>Resources", "Time filter", timeRange.toString());
                  LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) mainView.findViewById(R.id.MainContainer),
                          new LoadPeriodsTask(timeRange, new Period[3])).startTask();
              }
        }
      });

      // The initial range comes from the button checked when the view is created; with none
      // checked, timeRange keeps its previous value.
      switch (dateFilter.getCheckedRadioButtonId()) {
            case R.id.Day:
                timeRange = TimeRange.DAY;
                break;
            case R.id.Week:
                timeRange = TimeRange.WEEK;
                break;
            case R.id.Month:
                timeRange = TimeRange.MONTH;
                break;
        }

        stopButton = (ImageButton) view.findViewById(R.id.Stop);
        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Kills the apps whose ticked uid appears in the shown period.
                Period period = currentPeriod();
                if(period == null) return;
                List<ProcessInfo> processes = period.processes;
                if(processes == null) return;
                // Walking selectedUids from the end lets remove(i) drop an entry without shifting
                // entries not yet visited. Only the first matching process per uid is killed, and
                // uids absent from this period stay selected.
                for(int i = selectedUids.size() -1; i >=0; i--){
                    for(ProcessInfo process: processes){
                        if(process.getUid() == selectedUids.get(i)){
                            process.killApplication();
                            selectedUids.remove(i);
                            break;
                        }
                    }
                }
                // Redraw so the rows read the reduced selection.
                adapter.notifyDataSetChanged();
            }
        });

        if (canKill) {
            stopButton.setVisibility(View.VISIBLE);
            view.findViewById(R.id.KillApp).setVisibility(View.VISIBLE);
        } else {
            stopButton.setVisibility(View.GONE);
            view.findViewById(R.id.KillApp).setVisibility(View.GONE);
        }

        /* Set up column headers and toggle event listener */
        if (cpuHeader == null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction tr = fragmentManager.beginTransaction();
            cpuHeader = AppsColumnHeaderFragment.newInstance(getString(R.string.cpu));
            cpuHeader.clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    // The first click on a column sorts descending, and later clicks toggle. Any
                    // other column's order counts as not descending, so switching columns always
                    // starts descending.
                    if (sortOrder == SortOrder.CpuDesc)
                        sortProcesses(SortOrder.CpuAsc);
                    else
                        sortProcesses(SortOrder.CpuDesc);
                    // Sorting changes the list in place, so the adapter has to be told to redraw.
                    adapter.notifyDataSetChanged();
                }
            };

            /* If the header view already exists, attach the click listener to it directly. */
            View v = cpuHeader.getView();
            if (v != null)
                v.setOnClickListener(cpuHeader.clickListener);

            // All three headers go into one transaction, which is committed once after the disk
            // header is added.
            tr.add(R.id.Cpu, cpuHeader);

            ramHeader = AppsColumnHeaderFragment.newInstance(getString(R.string.ram));
            ramHeader.clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    if (sortOrder == SortOrder.RamDesc)
                        sortProcesses(SortOrder.RamAsc);
                    else
                        sortProcesses(SortOrder.RamDesc);

                    adapter.notifyDataSetChanged();
                }
            };

            /* Same as for the CPU header above. */
            v = ramHeader.getView();
            if (v != null)
                v.setOnClickListener(ramHeader.clickListener);

            tr.add(R.id.Ram, ramHeader);

            diskHeader = AppsColumnHeaderFragment.newInstance(getString(R.string.disk));
            diskHeader.clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    if (sortOrder == SortOrder.DiskSpaceDesc)
                        sortProcesses(SortOrder.DiskSpaceAsc);
                    else
                        sortProcesses(SortOrder.DiskSpaceDesc);
                    adapter.notifyDataSetChanged();
                }
            };

            /* Same as for the CPU header above. */
            v = diskHeader.getView();
            if (v != null)
                v.setOnClickListener(diskHeader.clickListener);

            tr.add(R.id.Disk, diskHeader);

            tr.commit();
        }

        // The date strip is replaced on each view creation and registers this fragment, so its
        // arrows reach onForward and onBack.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction tr = fragmentManager.beginTransaction();
        datePicker = new PagerStripFragment();
        datePicker.listeners.add(this);
        tr.replace(R.id.DatePicker, datePicker, null);
        tr.commit();
        ownUid = getActivity().getApplicationContext().getApplicationInfo().uid;
        // The application context supplies the resources used when formatting disk sizes in the
        // rows.
        context = getActivity().getApplicationContext();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume loads a complete new window around referenceDate, replacing the held periods
        // once the task publishes.
        LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) getView().findViewById(R.id.MainContainer),
                new LoadPeriodsTask(timeRange, new Period[3])).startTask();
    }

    /**
     * One time span with the processes found in it. hasProcesses decides whether a neighbour is
     * kept in the window, and cpuTimeMillis is this app's own CPU time in the span, or null, used
     * as the reference for scaling CPU values.
     */
    public class Period {
        public final Date start;
        public final Date end;
        public TimeRange filter;
        public List<ProcessInfo> processes;
        public boolean hasProcesses;
        public final Long cpuTimeMillis;

        public Period(Date start, Date end, TimeRange filter, List<ProcessInfo> processes, Long cpuTimeUsage,
               boolean hasProcesses) {
            this.start = start;
            this.end = end;
            this.filter = filter;
            this.processes = processes;
            this.hasProcesses = hasProcesses;
            this.cpuTimeMillis = cpuTimeUsage;
        }

        /**
         * Builds the date strip text: a day as day and month, and a month as month and year. A
         * week becomes a day range, adding the start month only when it differs from the end
         * month, for example "11 - 17 Mar" inside one month or "28 Feb - 6 Mar" across two.
         */
        public String label() {
            if (filter == TimeRange.DAY)
                return new SimpleDateFormat("d MMM", Locale.getDefault()).format(start);

            else if (filter == TimeRange.WEEK){
                SimpleDateFormat dateFormat =
                        new SimpleDateFormat("MMM", Locale.getDefault());
                Calendar cal = Calendar.getInstance();
                cal.setTime(start);
                int startDay = cal.get(Calendar.DAY_OF_MONTH);
                String monthStart = dateFormat.format(start);
                cal.setTime(end);
                int endDay = cal.get(Calendar.DAY_OF_MONTH);
                String monthEnd = dateFormat.format(end);
                return startDay + (monthStart.equals(monthEnd) ? "" :  " " + monthStart)
                        + " - " + endDay + " " + monthEnd;
            }
            return new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(start);
        }
    }

    /**
     * Fills the empty slots of a window copy in doInBackground and publishes it in onPostExecute,
     * so the old window stays in use until loading ends.
     */
    public class LoadPeriodsTask implements LoadingFragment.LoadingCallback {
        public Period[] periods;
        public TimeRange timeRange;

        public LoadPeriodsTask(TimeRange tr, Period[] ps) {
            periods = ps;
            timeRange = tr;
        }

        @Override
        public String getMessage() {
            return getString(R.string.loading);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            Date now = new Date();

            // The anchor never points to a future time.
            if(referenceDate.after(now)){
                referenceDate = now;
            }
            // The shown slot is rebuilt when missing or when its end is still after now, so an
            // ongoing period picks up new data. Neighbours are then computed from the loaded
            // period's end, because loadPeriod may have stepped back. For example, with Day, if
            // today has no processes but yesterday does, slot 1 becomes yesterday and the
            // neighbour searches start from the days around yesterday.
            Date startDate = periods[1] != null? periods[1].start:referenceDate;
            if(periods[1] == null || periods[1].end.after(now)) {
                Date start = computeBoundary(startDate, timeRange, 0, false);
                Date end = computeBoundary(startDate, timeRange, 0, true);
                periods[1] = loadPeriod(start, end, timeRange, false);
                startDate = periods[1].end;
            }

            // The previous slot searches backward from its start and the next slot searches
            // forward, as selected by loadPeriod's last argument.
            if (periods[0] == null) {
                    Date start = computeBoundary(startDate, timeRange, -1, false);
                    Date end = computeBoundary(startDate, timeRange, -1, true);
                    periods[0] = loadPeriod(start, end, timeRange, false);
            }
            if(periods[2] == null){
                Date start = computeBoundary(startDate, timeRange, 1, false);
                Date end = computeBoundary(startDate, timeRange, 1, true);
                periods[2] = loadPeriod(start, end, timeRange, true);
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean loaded) {
            if (loaded) {
              // Neighbours without processes become null, so the strip gets a null text for them,
              // while the shown slot is published even when it is empty.
              periods[0] = (periods[0] != null && periods[0].hasProcesses)? periods[0]:null;
              AppsResourcesFragment.this.periods[0] = periods[0];
              AppsResourcesFragment.this.periods[1] = periods[1];
              periods[2] = (periods[2] != null && periods[2].hasProcesses)? periods[2]:null;
              AppsResourcesFragment.this.periods[2] = periods[2];
              datePicker.setBackText(AppsResourcesFragment.this.periods[0] != null
                      ? AppsResourcesFragment.this.periods[0].label():null);
              datePicker.setCurrentText(AppsResourcesFragment.this.periods[1].label());
              datePicker.setForwardText(AppsResourcesFragment.this.periods[2] != null
                      ? AppsResourcesFragment.this.periods[2].label():null);

              // Reapplies the last order to the new list; on the first load sortOrder is null,
              // which gives RamDesc.
              sortProcesses(sortOrder);
              referenceDate = AppsResourcesFragment.this.periods[1].end;
              adapter.notifyDataSetChanged();
            }
        }

        /*
        Get the start or end of the period of the given range that lies offset periods away from a given date.
        */
        public final Date computeBoundary(Date from, TimeRange range, int offset, boolean end) {
            // Uses the default time zone and locale and keeps only the calendar day, month and
            // year of from. The clear drops the time of day, so a start is midnight and an end is
            // one second before the next period's midnight.
            Calendar cal = Calendar.getInstance();
            cal.setTime(from);
            int origDay = cal.get(Calendar.DAY_OF_YEAR);
            int origMonthOfYear = cal.get(Calendar.MONTH);
            int origYear = cal.get(Calendar.YEAR);

            cal.clear(); /* To clear hour, minute and time properties */
            cal.set(Calendar.YEAR, origYear);

            if (range == TimeRange.DAY) {
                cal.set(Calendar.DAY_OF_YEAR, origDay);
                // For example, from any time on the 10th, offset -1 gives the 9th at 00:00:00, or
                // 23:59:59 with end set. Adding to DAY_OF_YEAR carries across year boundaries.
                cal.add(Calendar.DAY_OF_YEAR, offset);

                if (end) {
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                    cal.add(Calendar.SECOND, -1);
                }
            }
            else if(range == TimeRange.WEEK){
                cal.set(Calendar.DAY_OF_YEAR, origDay);
                // Moves by whole weeks from the original day, then goes back to the locale's first
                // day of the week. With weeks starting on Monday, a Wednesday the 13th and offset
                // 0 give Monday the 11th at 00:00:00, or Sunday the 17th at 23:59:59 with end set.
                cal.add(Calendar.DAY_OF_YEAR, 7 * offset);

                /* Reading these fields makes the calendar recompute before the day of week is set. */
                int weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
                int month = cal.get(Calendar.MONTH);
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

                if (end) {
                    cal.add(Calendar.DAY_OF_WEEK, 7);
                    cal.add(Calendar.SECOND, -1);
                }
            } else {
                // Starts on day 1 of the original month, then shifts by offset months. From the
                // 15th of March, offset -1 gives 1 February at 00:00:00; with end set it gives the
                // last day of February at 23:59:59, whether that is the 28th or the 29th.
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                cal.set(Calendar.MONTH, origMonthOfYear);
                cal.add(Calendar.MONTH, offset);

                if (end) {
                    cal.add(Calendar.MONTH, 1);
                    cal.add(Calendar.SECOND, -1);
                }
            }

            return cal.getTime();
        }

        /*
        Load the first period that has processes, stepping forward up to now or back up to three months ago.
        */
        public final Period loadPeriod(Date start, Date end, TimeRange range, boolean computeFutureDate){
            // Forward search builds periods from start while start is before now and stops at the
            // first one with processes. It returns the last period built, which may be empty, or
            // null if start is already after now. Backward search walks earlier periods while
            // their start is after a limit three months back. If none had processes, it rebuilds
            // and returns the requested period, so that branch never returns null.
            Period pe = null;
            Calendar cal = Calendar.getInstance();
            if(computeFutureDate){
                Date limit = new Date();
                while(limit.after(start)){
                    if(pe != null && pe.hasProcesses) break;
                    pe = buildPeriod(start, end);
                    start = computeBoundary(start, range, 1, false);
                    // Each step derives the next end from the previous end, so start and end
                    // always stay inside the same period.
                    end = computeBoundary(end, range, 1, true);
                }
            }else {
                cal.setTime(new Date());
                cal.add(Calendar.MONTH, -3);
                Date limit = cal.getTime();
                Date periodStart = start;
                Date periodEnd = end;
                while(limit.before(periodStart)){
                    if(pe != null && pe.hasProcesses) break;
                    pe = buildPeriod(periodStart, periodEnd);
                    periodStart = computeBoundary(periodStart, range, -1, false);
                    periodEnd = computeBoundary(periodEnd, range, -1, true);
                }
                if(pe == null || !pe.hasProcesses) pe = buildPeriod(start, end);
            }
            return pe;
        }

        public final Period buildPeriod(Date start, Date end){
            // Collects the processes active between start and end across all roaming states. This
            // app's own entry is listed only when diagnostic logs read as 0, but its CPU time
            // always becomes the reference time. Without such an entry the reference stays null
            // and CPU values are not scaled.
            List<ProcessInfo> processes = new LinkedList<>();
            Long cpuTime = null;
            for (ProcessInfo process : ProcessInfo.getProcessInfo(Types.RoamingStatus.All, start, end)) {
                if(process.getUid() != ownUid){
                    processes.add(process);
                } else {
                    MelteMex meltemex = MelteMex.sharedInstance();
                    if(meltemex != null && meltemex.getDiagnosticLogs() == 0) {
                        processes.add(process);
                    }
                    cpuTime = process.getCpuUsageTimeMillis();
                }
            }
            Period pe = null;
            // The period is tagged with the task's range, and any non-empty list counts as having
            // processes.
            int processesSize = processes.size(); pe = new Period(start, end, timeRange, processes, cpuTime,
                    processesSize > 0);
            return pe;
        }
    }

    public enum TimeRange {
        DAY, WEEK, MONTH
    }

    /**
     * Serves rows from the shown period's process list in its current sorted order.
     */
    public class ProcessAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            Period p = currentPeriod();
            if(p == null) return 0;
            List<ProcessInfo> processes = p.processes;
            if(processes == null) return 0;

            // The cap applies after sorting, so the rows are the top 25 by the chosen column.
            return Math.min(25, processes.size());
        }

        @Override
        public Object getItem(int position) {
            return Integer.valueOf(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ProcessViewHolder viewHolder;
            // Views are recycled; the holder built on first inflation is stored in the tag and
            // reused on later calls.
            if (view == null) {

                view = inflater.inflate(R.layout.device_apps_row, null);
                viewHolder = new ProcessViewHolder();
                viewHolder.cpuView = (TextView) view.findViewById(R.id.AvgCpu);
                viewHolder.ramView = (TextView) view.findViewById(R.id.AvgRam);
                viewHolder.diskView = (TextView) view.findViewById(R.id.DiskSpace);
                viewHolder.selectBox = (CheckBox) view.findViewById(R.id.SelectRow);
                viewHolder.iconView = (ImageView) view.findViewById(R.id.ProcessIcon);
                viewHolder.rowContainer = (ViewGroup) view.findViewById(R.id.RowContainer);
                viewHolder.nameView = (TextView) view.findViewById(R.id.ProcessName);
                viewHolder.selectRowContainer = (ViewGroup) view.findViewById(R.id.SelectRowContainer);
                view.setTag(viewHolder);
            }
            viewHolder = (ProcessViewHolder) view.getTag();
            Period p = currentPeriod();
            ProcessInfo info = p.processes.get(position);
            if (info != null) {
                viewHolder.nameView.setText(info.getName());
                viewHolder.iconView.setImageDrawable(info.getProcessIcon(displayMetrics.densityDpi));
                // Listeners are cleared before rebinding; otherwise setChecked on a recycled row
                // would fire the previous row's listener and add or remove that row's uid.
                viewHolder.rowContainer.setOnClickListener(null);
                viewHolder.selectBox.setOnCheckedChangeListener(null);
                // Only application uids, which start at 10000, can be selected, and never this
                // app's own uid. The checked state is read from selectedUids, so ticks survive
                // scrolling and re-sorting.
                if(info.getUid()  >= 10000 && info.getUid() != ownUid){
                  boolean checked = selectedUids.contains((Integer) info.getUid());
                  viewHolder.selectBox.setChecked(checked);
                  if(canKillApps){
                    viewHolder.selectRowContainer.setVisibility(View.VISIBLE);
                  }else{
                    viewHolder.selectRowContainer.setVisibility(View.GONE);
                  }
                  viewHolder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                      if(b){
                        selectedUids.add(info.getUid());
                      }else {
                        selectedUids.remove((Integer) info.getUid());
                      }
                    }
                  });
                  final ProcessViewHolder holder = viewHolder;
                  viewHolder.rowContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                      // Tapping anywhere on the row toggles the box, which updates selectedUids
                      // through the listener above.
                      holder.selectBox.setChecked(!holder.selectBox.isChecked());
                    }
                  });
                }else{
                  viewHolder.selectRowContainer.setVisibility(View.GONE);
                }
                // The average is scaled by the process's share of the reference time when that
                // share is below 1. For example, an average of 40 with 500 ms against 2000 ms
                // gives 40 × 0.25 = 10, shown as "10%"; a share of 1 or more leaves the average as
                // it is.
                Float cpuSample = info.getAverageCpuUsage();
                Long totalCpuTime = p.cpuTimeMillis;
                if (totalCpuTime != null && totalCpuTime > 0) {
                    float percentageTotalTime = (float) info.getCpuUsageTimeMillis()/p.cpuTimeMillis.longValue();
                    if (percentageTotalTime < 1.0f)
                        cpuSample *= percentageTotalTime;
                }
                viewHolder.cpuView.setText(Math.round(cpuSample.floatValue()) + "%");

                // Average memory over device memory, truncated to a whole percent: 150 against
                // 1000 gives 15%.
                if(deviceMemory != null && deviceMemory > 0L){
                    Long availableMemory = deviceMemory;
                    double use = (double) info.getAverageMemoryUsage()/availableMemory;
                    int roundUse = (int) (use*100);
                    viewHolder.ramView.setText(roundUse + "%");
                }

                Long diskStorageUsed = info.getUsedDiskStorage();
                viewHolder.diskView.setText(NxUtils.formatDataSize(diskStorageUsed.longValue(), context.getResources()));
            }

            return view;

        }

        public final class ProcessViewHolder {
            public TextView nameView;
            public TextView cpuView;
            public TextView ramView;
            public TextView diskView;
            public CheckBox selectBox;
            public ViewGroup rowContainer;
            public ViewGroup selectRowContainer;
            public ImageView iconView;
        }

    }

}
