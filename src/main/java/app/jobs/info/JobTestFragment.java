/*
 * Switches its test container between the job list and a `SpeedTestFragment` running one job.
 * `onCreateView` always puts the list in first. `onActivityCreated` restores a job kept in the
 * app's `TaskReportHolder`, and `onStart` shows whatever job the driver is running. While started,
 * a job execution listener switches to the execution view when a job begins. `onDestroy` keeps the
 * job in the holder if the execution view is still present, for restoring later.
 */
package app.jobs.info;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.events.listener.JobExecutionListener;
import ch.dorlevan.meltemex.lib.reports.TaskReport;
import ch.dorlevan.meltemex.lib.test.Job;
import ch.dorlevan.meltemex.lib.test.RunningJob;
import ch.dorlevan.meltemex.lib.test.RunningTask;

import net.valvitec.TaskReportHolder;

import pe.com.claro.qoe.selfcare.R;

public class JobTestFragment extends Fragment implements SpeedTestFragment.ListHost {
    public JobEventListener listener;
    public Job job;
    public SpeedTestFragment jobExecutionFragment;
    public JobTestFragment() {
    }

    /**
     * The tag given here is what `onDestroy` looks up to decide whether the job must be kept.
     */
    public final void startJobFragment(Job job, boolean withTransition) {
        this.job = job;
        jobExecutionFragment = new SpeedTestFragment();
        jobExecutionFragment.job = job;
        jobExecutionFragment.oneButtonTest = false;
        jobExecutionFragment.listHost = this;
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.TestContainer, jobExecutionFragment, "JobExecutionFragment");
        if (withTransition)
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE); // fade transition
        transaction.commitAllowingStateLoss();
    }
    /**
     * Arguments are passed on only when they carry the auto-start key, so the list can start a
     * single one-button job by itself.
     */
    public void showJobList() {
        FragmentActivity nouActivity = getActivity();
        JobListFragment.JobActionListener jobActionListener =
						(nouActivity instanceof JobListFragment.JobActionListener) ?
								((JobListFragment.JobActionListener) nouActivity) : null;
		JobListFragment listFragment = new JobListFragment();
		listFragment.jobActionListener = jobActionListener;
        Bundle args = getArguments();
		if(args != null)
			if(args.containsKey("ch.dorlevan.meltemex.app.bundle_extras")){
				listFragment.setArguments(args);
			}
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.TestContainer, listFragment, null);
        transaction.commitAllowingStateLoss();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MelteMexApp framework = (MelteMexApp) getActivity().getApplication();
        TaskReportHolder holder = framework.jobExecutor;
        // A kept job is restored only when nothing is running and its id is positive. Any
        // exception from this is only logged.
        if (MelteMex.sharedInstance().getRunningJob() == null)
            try {
                Job retainedJob = holder.job;
                if (retainedJob != null &&
                        retainedJob.getJobId() != null &&
                        retainedJob.getJobId() > 0)
                    startJobFragment(retainedJob, false);
            } catch (Exception e) {
                Log.d("MelteMex", Log.getStackTraceString(e));
            }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.main_test_fragment, container, false);
        showJobList();
        return view;
    }

    public void onDestroy() {
        super.onDestroy();

        MelteMexApp framework = (MelteMexApp) getActivity().getApplication();
        TaskReportHolder holder = framework.jobExecutor;
        // The execution fragment still being present means a job was shown, so it is kept in the
        // app-wide holder to survive the fragment being recreated.
        boolean jobMustBeRetained = getChildFragmentManager().findFragmentByTag("JobExecutionFragment") != null;
        if (jobMustBeRetained)
            holder.job = job;
    }

    /**
     * Registers the listener and, if a job is already running, shows it at once without a
     * transition. `onStop` unregisters it, so job events only reach the fragment between start and
     * stop.
     */
    public void onStart() {
        super.onStart();
        MelteMex driver = MelteMex.sharedInstance();
        listener = new JobEventListener(new Handler());
        driver.addJobExecutionListener(listener);
        RunningJob runningJob = driver.getRunningJob();
        if (runningJob != null && runningJob.getJob() != null)
            startJobFragment(runningJob.getJob(), false);
    }

    public void onStop() {
        super.onStop();
        MelteMex driver = MelteMex.sharedInstance();
        if (listener != null) {
            driver.removeJobExecutionListener(listener);
            listener = null;
        }
    }

    /**
     * Only `onJobStarted` acts; the other callbacks are left empty.
     */
    public class JobEventListener extends JobExecutionListener {
        public Handler handler;

        public JobEventListener(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onTaskResult(TaskReport report) { }

        @Override
        public void onTaskTransferredData(RunningTask task, int data) { }

        @Override
        public void onTaskRttData(RunningTask task, int data) { }

        @Override
        public void onUpdatedProgress(final float progress, final float total) { }
        @Override
        public void onNewThroughputInfo(final long Bps) { }

        @Override
        public void onJobStarted(final RunningJob runningJob, float progress, float total) {
            handler.post(new Runnable() {
                public void run() {
                    // Acts only when the execution view is missing or hidden. Reports from the
                    // previous run are cleared before the new job's view fades in.
                    if (jobExecutionFragment == null || !jobExecutionFragment.isVisible())
                        if (runningJob != null && runningJob.getJob() != null) {
                            MelteMexApp application = (MelteMexApp) getActivity().getApplication();
                            TaskReportHolder jobExecutor = application.jobExecutor;
                            jobExecutor.clearReports();
                            startJobFragment(runningJob.getJob(), true);
                        }
                }
            });
        }

        @Override
        public void onYouTubePlayerRequested() { }

        @Override
        public void onJobEndedWithJobProgress(float progress, float total) {}

        @Override
        public void onCycleStartedWithJobProgress(float progress, float total) { }

        @Override
        public void onCycleEndedWithJobProgress(float progress, float total) { }

        @Override
        public void onTaskStarted(final RunningTask runningTask, float progress, float total) { }

        @Override
        public void onTaskEnded(final RunningTask runningTask, float progress, float total) { }

        @Override
        public void onCancel(RunningTask runningTask) { }

        public void onSmsUpdateState(Integer smsId, String status) {
        }

        @Override public void onWebViewNeedRefresh(WebView webView) { }
    }
}
