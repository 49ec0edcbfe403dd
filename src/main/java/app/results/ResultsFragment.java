/*
 * Hosts two child lists, one of job cycles and one of calls, and shows one at a time in a
 * collapsible layout. onCreateView adds the children to their containers. onResume, the title bar
 * and the report listener then call showJobs or showCalls, which swap visibility and start a
 * LoadingFragment. That LoadingFragment runs a JobLoader or CallLoader callback, which reads
 * reports through the MelteMex library in doInBackground and posts them to the child in
 * onPostExecute. The listener is registered in onActivityCreated and removed in onDestroyView, and
 * it reloads whichever list is open when the library reports new job or call data. The inner
 * classes read the outer fragment's child fields directly, so the children must exist before any
 * load finishes.
 */
package app.results;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.loader.LoadingFragment;
import app.loader.LoadingFragment.LoadingCallback;
import app.results.calls.CallListFragment;
import app.results.calls.CallListRefresh;
import app.results.jobs.CycleData;
import app.results.jobs.JobListUpdater;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.listener.ReportListener;
import ch.dorlevan.meltemex.lib.reports.CallReport;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.reports.EventReport;
import ch.dorlevan.meltemex.lib.reports.TaskReport;

import java.util.LinkedList;
import java.util.List;

import pe.com.claro.qoe.selfcare.R;

public class ResultsFragment extends Fragment {

    public View rootView;
    public ViewGroup jobContainer, callContainer;
    public ImageView arrowIcon;

    /**
     * Children are kept in fields so that onCreateView only creates and adds them when a field is
     * still null, so a repeat onCreateView on the same instance reuses them.
     */
    public app.results.jobs.ResultsFragment jobFragment;
    public CallListFragment callFragment;

    public ReportListener reportListener;
    /**
     * Handed to both children only when they are created in onCreateView, so it must be set before
     * the first view is built or the children keep a null listener.
     */
    public ResultsListener callback;

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // A new listener is created on each call and the previous one is not removed here, which
        // is why onDestroyView must unregister the one stored in the field.
        this.reportListener = new ResultsReportListener();
        MelteMex.sharedInstance().addReportListener(this.reportListener);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(R.layout.results_resume_fragment, container, false);

        this.jobContainer  = (ViewGroup)this.rootView.findViewById(R.id.JobListContainer);
        this.callContainer = (ViewGroup)this.rootView.findViewById(R.id.CallListContainer);
        this.arrowIcon     = (ImageView)this.rootView.findViewById(R.id.ArrowOpen);

        if(this.jobFragment == null || this.callFragment == null) {
            if(this.jobFragment == null) {
                this.jobFragment = app.results.jobs.ResultsFragment.newInstance(false, null, this.callback);
                getChildFragmentManager()
                        .beginTransaction()
                        .add(R.id.JobListContainer, this.jobFragment)
                        .commit();
            }

            if(this.callFragment == null) {
                this.callFragment = CallListFragment.newInstance(true, null, this.callback);
                getChildFragmentManager()
                        .beginTransaction()
                        .add(R.id.CallListContainer, this.callFragment)
                        .commit();
            }
        }

        // Toggles between the lists: showCalls sets jobFragment.hidden to true, so once calls are
        // open a tap here brings the jobs back.
        this.rootView.findViewById(R.id.CallTitleBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(jobFragment.hidden) showJobs();
                else                   showCalls();
            }
        });

        // The calls container and its title bar start hidden. Nothing in this class makes the
        // title bar visible again.
        this.callContainer.setVisibility(View.GONE);
        this.rootView.findViewById(R.id.CallTitleBar).setVisibility(View.GONE);

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the listener so library callbacks no longer look up views in rootView or
        // start loads after the view is gone.
        MelteMex.sharedInstance().removeReportListener(this.reportListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores whichever list was open, using the same hidden flag that showCalls sets.
        if(!this.jobFragment.hidden) showJobs();
        else                         showCalls();
    }

    /**
     * Collapses the call child and sets collapsed, which makes onLogAgentCallReport skip call
     * reloads. It then shows the job container and starts a fresh JobLoader, so each call re-reads
     * the reports.
     */
    public final void showJobs() {
        this.jobFragment.showContent();
        this.callFragment.listContainer.setVisibility(View.GONE);
        this.callFragment.header.setVisibility(View.GONE);
        this.callFragment.emptyView.setVisibility(View.GONE);
        this.callFragment.collapsed = true;

        jobContainer.setVisibility(View.VISIBLE);
        callContainer.setVisibility(View.GONE);
        arrowIcon.setImageResource(R.drawable.arrow_right_grey);

        LoadingFragment.newInstance(getChildFragmentManager(), this.jobContainer, new JobLoader()).startTask();
    }

    /**
     * Mirror of showJobs. Setting hidden stops job reloads in the listener, and refreshVisibility
     * clears the call child's collapsed flag so call reloads are allowed.
     */
    public final void showCalls() {
        this.jobFragment.listContainer.setVisibility(View.GONE);
        this.jobFragment.header.setVisibility(View.GONE);
        this.jobFragment.emptyView.setVisibility(View.GONE);
        this.jobFragment.hidden = true;
        this.callFragment.refreshVisibility();

        jobContainer.setVisibility(View.GONE);
        callContainer.setVisibility(View.VISIBLE);
        arrowIcon.setImageResource(R.drawable.arrow_down_grey);

        LoadingFragment.newInstance(getChildFragmentManager(), this.callContainer, new CallLoader()).startTask();
    }

    /**
     * Keeps only the calls of interest. When both statuses are set, it keeps fully successful
     * calls plus any call that failed access or dropped. When a status is missing, it keeps the
     * call only if the other status is Fail or Drop.
     */
    public class CallLoader implements LoadingCallback {

        public List<CallReport> calls;

        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                List<CallReport> allCalls = CallReport.findAll(50);
                // The list is created only after findAll succeeds, so if findAll throws, calls
                // stays null and the child later shows its empty view.
                this.calls = new LinkedList<CallReport>();
                for(CallReport call : allCalls){
                    if(call.getAccessStatus() != null && call.getRetainabilityStatus() != null) {
                       // Example: Ok/Ok is kept, Ok/Drop is kept, Fail with any status is kept.
                       // Access Ok with a null retainability falls to the else branch and is
                       // skipped, while access null with Drop is kept.
                       if(call.getAccessStatus() == Types.CallAccessStatus.Ok && call.getRetainabilityStatus() == Types.RetainabilityStatus.Ok)
                        this.calls.add(call);
                       else
                        if(call.getAccessStatus() == Types.CallAccessStatus.Fail)
                         this.calls.add(call);
                        else
                          if(call.getRetainabilityStatus() == Types.RetainabilityStatus.Drop)
                           this.calls.add(call);
                    }
                    else
                      if((call.getAccessStatus() != null ? call.getAccessStatus() == Types.CallAccessStatus.Fail : false)
                       ||(call.getRetainabilityStatus() != null ? call.getRetainabilityStatus() == Types.RetainabilityStatus.Drop : false))
                        this.calls.add(call);

                }
            } catch(Exception e) {
                Log.e("MelteMex", e.toString());
            }
            // Always reports success, even after an exception; onPostExecute ignores the flag
            // anyway.
            return true;
        }

        @Override
        public void onPostExecute(Boolean isSuccess) {
            // Hands the list to the child, then posts the refresh through a Handler bound to the
            // current thread's looper, so the adapter update runs in a later message.
            callFragment.calls = this.calls;
            new Handler().post(new CallListRefresh(callFragment));
        }

        @Override
        public String getMessage() {
            return getString(R.string.retrieving_data);
        }
    }


    public class JobLoader implements LoadingCallback {
        public List<CycleData> jobItems;

        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                List<CycleReport> allJobs = CycleReport.findAll(50);

                // jobItems stays null when findAll returns null or an empty list, so
                // JobListUpdater receives null in that case.
                if(allJobs != null && allJobs.size() > 0) {
                    this.jobItems = CycleData.buildCycles(allJobs, getActivity());
                }
            } catch(Exception e) {
                Log.e("MelteMex", e.toString());
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            new Handler().post(new JobListUpdater(jobFragment, this.jobItems ));
        }

        @Override
        public String getMessage() {
            return getString(R.string.retrieving_data);
        }
    }

    public class ResultsReportListener extends ReportListener {

        @Override
        public void onNewTaskReport(TaskReport report) {
        }

        @Override
        public void onEventReport(EventReport report) {
        }

        /**
         * Reloads jobs only while the job list is open, targeting the same container that
         * jobContainer refers to.
         */
        @Override
        public void onLogAgentJobReport() {
            if(!jobFragment.hidden) LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup)rootView.findViewById(R.id.JobListContainer), new JobLoader()).startTask();
        }

        @Override
        public void onLogAgentCallReport() {
            // collapsed is false only after refreshVisibility has run, that is, while the call
            // list is open.
            if(!callFragment.collapsed) LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup)rootView.findViewById(R.id.CallListContainer), new CallLoader()).startTask();
        }

        @Override
        public void onLogAgentFeedbackReport(){

        }
    }

    /**
     * Implemented by the caller that sets callback. The call list calls onCallReport with the
     * report of a tapped row.
     */
    public interface ResultsListener {
        public void onJobReport(CycleReport report);
        public void onCallReport(CallReport call);
    }
}
