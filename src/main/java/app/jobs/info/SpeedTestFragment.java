/*
 * Runs a speed-test job through the MelteMex shared instance and shows it as it runs: two progress
 * bars, a drawing of the current task type, and three result boxes for latency, download and
 * upload. onStart registers a JobListener and onStop removes it. The listener's callbacks post
 * their UI work to a Handler created on the main thread, and each posted body holds the shared
 * lock. When no job is running, ResultLoadTask reads the executor's stored reports in the
 * background. It then shows a ComparisonFragment summary and swaps the stop button for the restart
 * and job-list controls.
 */
package app.jobs.info;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.CommonUtils;
import app.loader.LoadingFragment;
import app.meltemex.util.NxUtils;
import app.speedtest.comparison.ComparisonFragment;
import app.speedtest.job.PingFragment;
import app.speedtest.job.SpeedometerFragment;
import app.speedtest.job.WebFragment;
import app.speedtest.job.YouTubeFragment;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.app.ui.speedtest.SpeedTestActivity;
import ch.dorlevan.meltemex.app.ui.widget.CircleButton;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.listener.JobExecutionListener;
import ch.dorlevan.meltemex.lib.reports.TaskReport;
import ch.dorlevan.meltemex.lib.test.Job;
import ch.dorlevan.meltemex.lib.test.RunningJob;
import ch.dorlevan.meltemex.lib.test.RunningTask;
import ch.dorlevan.meltemex.lib.test.spec.HttpStreamsTask;
import ch.dorlevan.meltemex.lib.test.spec.HttpTask;
import ch.dorlevan.meltemex.lib.test.spec.Task;

import java.util.List;

import pe.com.claro.qoe.selfcare.R;

/**
 * The job to run comes from outside or from saved state, and the fields below are shared by the
 * lifecycle methods, the listener and the load task.
 */
public class SpeedTestFragment extends Fragment {
    public View rootView;
    /**
     * The fragment shown in DrawingContainer. It is replaced by showTypeFragment or
     * onYouTubePlayerRequested and removed by the load task's result.
     */
    public Fragment currentFragment;

    public ProgressBar jobProgressBar;
    public ProgressBar taskProgressBar;
    public CircleButton stopButton;
    public View restartView;
    public View showJobListView;

    /**
     * The summary placed in TestContainer by ResultLoadTask; refreshResults removes it before
     * rebuilding the boxes.
     */
    public ComparisonFragment summaryFragment;
    public ResultBoxFragment latencyFragment;
    public ResultBoxFragment downloadFragment;
    public ResultBoxFragment uploadFragment;

    public JobListener jobListener;
    public Context appContext;
    public Job job;
    /**
     * One third of the screen width in pixels, given to each result box. For example, 1080 pixels
     * gives 360.
     */
    public int averageWidth;
    /**
     * Only saved to and restored from the instance state in this class.
     */
    public boolean oneButtonTest;
    public Animation rotateAnimation;
    /**
     * Held by every posted listener body and by the report replay in refreshResults.
     */
    public Object lock = new Object();

    /**
     * Must be a JobTestFragment when set, because the job-list click casts it to that type.
     */
    public ListHost listHost;

    /**
     * Footer shown for a failed or cancelled measurement. It stays "---" until onActivityCreated
     * loads the localized string.
     */
    public String problemText = "---";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The application context is kept because ResultLoadTask and the formatters read strings
        // from it, including from a background thread.
        appContext = this.getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.job_execution, container, false);

        jobProgressBar = rootView.findViewById(R.id.ProgressJob);
        taskProgressBar = rootView.findViewById(R.id.ProgressTask);

        stopButton = rootView.findViewById(R.id.Stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling only stops the job; the result boxes change later through the
                // listener's onCancel.
                MelteMex.sharedInstance().cancelRunningJob();
                ImageView view = stopButton.findViewById(R.id.RotateCircle);
                view.clearAnimation();

                CommonUtils.trackEvent("Speed test", "Test stopped");
            }
        });

        // The stop button gets a fixed content description only when getDiagnosticLogs returns 0.
        if (MelteMex.sharedInstance().getDiagnosticLogs() == 0) {
            stopButton.setContentDescription("Stop");
        }

        restartView = rootView.findViewById(R.id.Restart);
        restartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A restart is ignored while any job is still running.
                if (MelteMex.sharedInstance().getRunningJob() != null) {
                    return;
                }

                // When a call is in progress and the setting to cancel jobs during calls is on, a
                // dialog is shown and the job is not started.
                if (MelteMex.sharedInstance().isCallInCourse() && Settings.getCancelScheduledJobsDuringCallEnabled(appContext)) {
                    NxUtils.showPreconditionDialog(getActivity());
                } else {
                    // Old footers are cleared first so that results from the earlier run do not
                    // stay beside the new one. Each box may still be null.
                    if (latencyFragment != null) latencyFragment.setFooterText("");
                    if (downloadFragment != null) downloadFragment.setFooterText("");
                    if (uploadFragment != null) uploadFragment.setFooterText("");

                    // canRunJob can refuse, in which case nothing starts and no event is tracked.
                    if (NxUtils.canRunJob(job, getActivity())) {
                        SpeedTestFragment.this.runJob();

                        CommonUtils.trackEvent("Speed test", "Test restarted");
                    }
                }
            }
        });

        showJobListView = rootView.findViewById(R.id.ShowJobList);
        showJobListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listHost != null) {
                    ((JobTestFragment) listHost).showJobList();
                }
            }
        });

        // The Handler binds to the thread running onCreateView, the main thread, so every callback
        // posted through it touches views on that thread.
        jobListener = new JobListener(new Handler());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        averageWidth = metrics.widthPixels / 3;

        // After recreation the job reference is lost. The job is found again by scanning the
        // client job list for the saved id; if none matches, job stays null.
        if (job == null) {
            Integer id = savedInstanceState.getInt("job_id");
            oneButtonTest = savedInstanceState.getBoolean("is_one_button_test");

            if (id != null) {
                List<Job> jobList = MelteMex.sharedInstance().getClientJobs();
                for (Job j : jobList) {
                    if (j.getJobId().intValue() == id.intValue()) {
                        job = j;
                        break;
                    }
                }
            }
        }

        // This one animation instance is shared by applyRotation for whichever result box is
        // active.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_circle);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loaded here rather than at field setup because getString needs the fragment attached to
        // its activity.
        problemText = getString(R.string.result_job_problem);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The boxes are rebuilt and stored reports replayed before the listener is added, so live
        // events land on the new boxes.
        refreshResults();
        MelteMex.sharedInstance().addJobExecutionListener(jobListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the listener here balances onStart. Events that arrive while stopped are not
        // shown and are caught up by refreshResults on the next start.
        MelteMex.sharedInstance().removeJobExecutionListener(jobListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // getActivity is cast to SpeedTestActivity, so this fragment is only valid inside that
        // activity.
        SpeedTestActivity activity = (SpeedTestActivity) getActivity();
        activity.viewPager.setPagingEnabled(true);

        MelteMex sharedInstance = MelteMex.sharedInstance();
        // While a job runs, the active box spinner and the drawing for the current task are
        // restored. Otherwise the summary of the latest results is loaded.
        if (sharedInstance.getRunningJob() != null) {
            RunningTask runningTask = sharedInstance.getRunningTask();
            if (runningTask != null) {
                applyRotation(runningTask.getTask());
            }
            showTypeFragment();
        } else {
            runLoadTask();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // job must be non-null here; its id is what onCreateView uses to find it again.
        outState.putInt("job_id", job.getJobId());
        outState.putBoolean("is_one_button_test", oneButtonTest);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both references are dropped with the view. jobListener was already unregistered in
        // onStop.
        currentFragment = null;

        jobListener = null;
    }

    /**
     * Try to start the current job
     */
    private void runJob() {
        MelteMex sharedInstance = MelteMex.sharedInstance();
        // The job is run only when showOfflineDialogIfNeeded returns false, meaning no offline
        // dialog was shown.
        if (!SpeedTestActivity.showOfflineDialogIfNeeded((AppCompatActivity) getActivity())) {
            sharedInstance.run(job);

            // Any running spin on the stop button's circle is cleared before a freshly loaded
            // rotation is started, so the animation restarts from the beginning.
            ImageView view = stopButton.findViewById(R.id.RotateCircle);
            view.clearAnimation();

            FrameLayout layout = stopButton;
            Animation animation = AnimationUtils.loadAnimation(layout.getContext(), R.anim.rotate_circle);
            view = layout.findViewById(R.id.RotateCircle);
            view.startAnimation(animation);
        }
    }

    /**
     * Listener that updates the progress bars and result boxes while a job runs.
     */
    public class JobListener extends JobExecutionListener {
        /**
         * Created on the main thread in onCreateView; every callback body below except
         * onYouTubePlayerRequested is posted through it.
         */
        public Handler handler;

        public JobListener(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onCancel(final RunningTask runningTask) {
            // A null task means no task can be blamed, so every box's image is cleared with
            // setImage(-1, null). Otherwise only the box matching the task's type and direction
            // gets the problem footer.
            handler.post(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        SpeedTestActivity activity = (SpeedTestActivity) getActivity();
                        if (activity != null) {
                            // Paging was presumably locked during the run, and cancelling
                            // re-enables it even if the view is gone.
                            activity.viewPager.setPagingEnabled(true);
                        }

                        if (runningTask == null || runningTask.getTask() == null) {
                            downloadFragment.setImage(-1, null);
                            uploadFragment.setImage(-1, null);
                            latencyFragment.setImage(-1, null);
                        } else {
                            Task task = runningTask.getTask();
                            switch (task.getType()) {
                                case Http:
                                    if (((HttpTask) task).getNetDirection() == Types.NetDirection.Upload) {
                                        uploadFragment.setFooterText(problemText);
                                    } else {
                                        downloadFragment.setFooterText(problemText);
                                    }
                                    break;
                                case HttpStreams:
                                    if (((HttpStreamsTask) task).getNetDirection() == Types.NetDirection.Upload) {
                                        uploadFragment.setFooterText(problemText);
                                    } else {
                                        downloadFragment.setFooterText(problemText);
                                    }
                                    break;
                                case Ping:
                                case Udp:
                                    latencyFragment.setFooterText(problemText);
                                    break;
                                // Other task types mark no box.
                                default:
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onTaskStarted(final RunningTask runningTask, final float jobProgress, final float taskProgress) {
            handler.post(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        // Events can still be queued after the view is destroyed. The check drops
                        // them instead of touching views from a dead layout.
                        if (getView() == null) {
                            return;
                        }

                        try {
                            // Progress arrives as a fraction and is scaled to the 0 to 1000 range
                            // that refreshResults sets as the bar maximum. For example, 0.42
                            // becomes 420.
                            jobProgressBar.setProgress((int) (1000 * jobProgress));
                            taskProgressBar.setProgress((int) (1000 * taskProgress));

                            if (runningTask != null) {
                                applyRotation(runningTask.getTask());
                            }

                            // A new drawing fragment is placed for each started task, so the
                            // drawing follows the task type as the job moves on.
                            showTypeFragment();
                        } catch (Exception e) {
                            Log.d("MelteMex", Log.getStackTraceString(e));
                        }
                    }
                }
            });
        }

        @Override
        public void onTaskResult(final TaskReport taskReport) {
            handler.post(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        if (getView() == null) {
                            return;
                        }

                        // Ping and Udp reports fill the latency box. Http and HttpStreams reports
                        // fill the download box for the Download direction and the upload box for
                        // any other direction. Other types change nothing.
                        if (taskReport.getType() == Types.TaskType.Ping ||
                                taskReport.getType() == Types.TaskType.Udp) {
                            // A latency footer needs at least one successful repetition and a
                            // non-null average; otherwise the problem text is shown.
                            if (taskReport.getSuccessfulRepetitions() > 0) {
                                Integer average = taskReport.getAverage();
                                if (average != null) {
                                    latencyFragment.setFooterText(formatLatency(appContext, average));
                                } else {
                                    latencyFragment.setFooterText(problemText);
                                }
                            } else {
                                latencyFragment.setFooterText(problemText);
                            }
                        } else if (taskReport.getType() == Types.TaskType.Http ||
                                taskReport.getType() == Types.TaskType.HttpStreams) {
                            if (taskReport.getNetDirection() == Types.NetDirection.Download) {
                                if (taskReport.getSuccessfulRepetitions() > 0) {
                                    Integer sustainedThroughput = taskReport.getSustainedThroughput();
                                    // Sustained throughput is preferred when it is positive, with
                                    // the average as fallback. For example, sustained 0 and
                                    // average 3,200,000 gives formatSpeed(3,200,000), which is 3.2
                                    // in the Mbps format.
                                    if (sustainedThroughput != null && sustainedThroughput > 0) {
                                        downloadFragment.setFooterText(formatSpeed(SpeedTestFragment.this, sustainedThroughput));
                                    } else {
                                        Integer average = taskReport.getAverage();
                                        if (average != null) {
                                            String text = formatSpeed(SpeedTestFragment.this, average);
                                            downloadFragment.setFooterText(text);
                                        } else {
                                            downloadFragment.setFooterText(problemText);
                                        }
                                    }
                                } else {
                                    downloadFragment.setFooterText(problemText);
                                }
                            } else {
                                // Same choice as the download branch: positive sustained
                                // throughput, then the average, then the problem text.
                                if (taskReport.getSuccessfulRepetitions() > 0) {
                                    Integer sustainedThroughput = taskReport.getSustainedThroughput();
                                    if (sustainedThroughput != null && sustainedThroughput > 0) {
                                        uploadFragment.setFooterText(formatSpeed(SpeedTestFragment.this, sustainedThroughput));
                                    } else {
                                        Integer average = taskReport.getAverage();
                                        if (average != null) {
                                            String text = formatSpeed(SpeedTestFragment.this, average);
                                            uploadFragment.setFooterText(text);
                                        } else {
                                            uploadFragment.setFooterText(problemText);
                                        }
                                    }
                                } else {
                                    uploadFragment.setFooterText(problemText);
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onJobStarted(final RunningJob runningJob, final float jobProgress, final float taskProgress) {
            handler.post(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        if (getView() == null) {
                            return;
                        }

                        // Stored reports from the previous job are cleared so that a later
                        // refreshResults replays only this job's results.
                        MelteMexApp application = (MelteMexApp) getActivity().getApplication();
                        application.jobExecutor.clearReports();

                        if (runningJob != null && runningJob.getJob() != null) {
                            job = runningJob.getJob();
                            // refreshResults rebuilds the boxes and resets both bars to 0. The
                            // progress is therefore written after it, or the event's values would
                            // be wiped.
                            refreshResults();
                        }

                        jobProgressBar.setProgress((int) (1000 * jobProgress));
                        taskProgressBar.setProgress((int) (1000 * taskProgress));

                        showTypeFragment();
                    }
                }
            });
        }

        @Override
        public void onJobEndedWithJobProgress(final float jobProgress, final float taskProgress) {
            handler.post(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        if (getView() != null) {
                            try {
                                jobProgressBar.setProgress((int) (1000 * jobProgress));
                                taskProgressBar.setProgress((int) (1000 * taskProgress));

                                // When the job ends, the final progress is shown and the summary
                                // load starts, which also switches the buttons back to restart and
                                // job list.
                                runLoadTask();
                            } catch (Exception e) {
                                Log.d("MelteMex", Log.getStackTraceString(e));
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onTaskEnded(final RunningTask runningTask, final float jobProgress, final float taskProgress) {
            handler.post(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        if (getView() != null) {
                            try {
                                jobProgressBar.setProgress((int) (1000 * jobProgress));
                                taskProgressBar.setProgress((int) (1000 * taskProgress));
                            } catch (Exception e) {
                                Log.d("MelteMex", Log.getStackTraceString(e));
                            }
                        }

                        // Paging is re-enabled after every task, outside the view check, so it
                        // happens even when the view is gone.
                        SpeedTestActivity activity = (SpeedTestActivity) getActivity();
                        if (activity != null) {
                            activity.viewPager.setPagingEnabled(true);
                        }
                    }
                }
            });
        }

        @Override
        public void onUpdatedProgress(final float jobProgress, final float taskProgress) {
            handler.post(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        if (getView() != null) {
                            try {
                                jobProgressBar.setProgress((int) (1000 * jobProgress));
                                taskProgressBar.setProgress((int) (1000 * taskProgress));
                            } catch (Exception e) {
                                Log.d("MelteMex", Log.getStackTraceString(e));
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onWebViewNeedRefresh(final WebView view) {
            handler.post(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        // A WebView is only attached while the current drawing is a WebFragment;
                        // it is ignored for other drawings.
                        if (currentFragment != null && currentFragment instanceof WebFragment) {
                            WebFragment webFragment = (WebFragment) currentFragment;
                            webFragment.attachWebView(view);
                        }
                    }
                }
            });
        }

        /**
         * The SMS, cycle, throughput, transferred-data and RTT events do not change this screen.
         */
        @Override
        public void onSmsUpdateState(Integer percent, String pingedHost) {
        }

        @Override
        public void onCycleStartedWithJobProgress(float jobProgress, float cycleProgress) {
        }

        @Override
        public void onCycleEndedWithJobProgress(float jobProgress, float cycleProgress) {
        }

        @Override
        public void onNewThroughputInfo(long newValueBits) {
        }

        @Override
        public void onTaskTransferredData(RunningTask runningTask, int newTransferredBytes) {
        }

        @Override
        public void onTaskRttData(RunningTask runningTask, int newValueMs) {
        }

        /**
         * Unlike the other callbacks, this runs directly on the calling thread without a handler
         * post or the lock.
         */
        @Override
        public void onYouTubePlayerRequested() {
            Types.TaskType taskType = Types.TaskType.Unknown;

            MelteMex sharedInstance = MelteMex.sharedInstance();
            if (sharedInstance.getRunningJob() != null) {
                RunningTask runningTask = sharedInstance.getRunningTask();
                if (runningTask != null) {
                    taskType = runningTask.getTask().getType();
                }
            }

            // Only a VideoStreaming task creates a YouTubeFragment. For other types the previous
            // currentFragment, if any, is placed again.
            if (taskType == Types.TaskType.VideoStreaming) {
                currentFragment = new YouTubeFragment();
            }

            if (currentFragment != null) {
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction t = fm.beginTransaction();
                t.replace(R.id.DrawingContainer, currentFragment);
                t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                t.commit();
            }
        }
    }

    /**
     * Recreates the result boxes and restores the progress and results of the running job.
     */
    public final void refreshResults() {
        // Each old box and the summary is removed in its own transaction before new boxes are
        // added, so boxes from an earlier run do not pile up in AverageContainer.
        if (summaryFragment != null) {
            FragmentManager f = getChildFragmentManager();
            FragmentTransaction t = f.beginTransaction();
            t.remove(summaryFragment);
            t.commit();
        }

        if (uploadFragment != null) {
            FragmentManager f = getChildFragmentManager();
            FragmentTransaction t = f.beginTransaction();
            t.remove(uploadFragment);
            t.commit();
        }

        if (downloadFragment != null) {
            FragmentManager f = getChildFragmentManager();
            FragmentTransaction t = f.beginTransaction();
            t.remove(downloadFragment);
            t.commit();
        }

        if (latencyFragment != null) {
            FragmentManager f = getChildFragmentManager();
            FragmentTransaction t = f.beginTransaction();
            t.remove(latencyFragment);
            t.commit();
        }

        {
            // The three boxes are added to AverageContainer in the order latency, download,
            // upload. Each is created with the shared third-of-screen width.
            latencyFragment = ResultBoxFragment.newInstance(appContext.getString(R.string.latency), averageWidth);

            FragmentManager f = getChildFragmentManager();
            FragmentTransaction t = f.beginTransaction();
            t.add(R.id.AverageContainer, latencyFragment);
            t.commit();
        }

        {
            downloadFragment = ResultBoxFragment.newInstance(appContext.getString(R.string.download), averageWidth);

            FragmentManager f = getChildFragmentManager();
            FragmentTransaction t = f.beginTransaction();
            t.add(R.id.AverageContainer, downloadFragment);
            t.commit();
        }

        {
            uploadFragment = ResultBoxFragment.newInstance(appContext.getString(R.string.upload), averageWidth);

            FragmentManager f = getChildFragmentManager();
            FragmentTransaction t = f.beginTransaction();
            t.add(R.id.AverageContainer, uploadFragment);
            t.commit();
        }

        boolean isRunning = MelteMex.sharedInstance().getRunningJob() != null;
        // The bars always start at 0. The 0 to 1000 maximum and the live values from the shared
        // instance are applied only while a job is running.
        jobProgressBar.setProgress(0);
        taskProgressBar.setProgress(0);
        if (isRunning) {
            jobProgressBar.setMax(1000);
            taskProgressBar.setMax(1000);

            MelteMex sharedInstance = MelteMex.sharedInstance();
            jobProgressBar.setProgress((int) (1000 * sharedInstance.getJobProgress()));
            taskProgressBar.setProgress((int) (1000 * sharedInstance.getTaskProgress()));
        }

        // Stored reports are replayed by posting to the listener's handler rather than applied
        // inline. This puts each footer update behind the transactions committed above in the main
        // thread's queue. It needs jobListener to be non-null, which holds between onCreateView
        // and onDestroyView.
        List<TaskReport> reports = ((MelteMexApp) getActivity().getApplication()).jobExecutor.getReports();
        for (final TaskReport report : reports) {
            jobListener.handler.post(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        if (getView() == null) {
                            return;
                        }

                        // This replay uses the same footer rules as onTaskResult, so a rebuilt
                        // screen shows the same texts as one that got the live events.
                        if (report.getType() == Types.TaskType.Ping ||
                                report.getType() == Types.TaskType.Udp) {
                            if (report.getSuccessfulRepetitions() > 0) {
                                Integer average = report.getAverage();
                                if (average != null) {
                                    latencyFragment.setFooterText(formatLatency(appContext, average));
                                } else {
                                    latencyFragment.setFooterText(problemText);
                                }
                            } else {
                                latencyFragment.setFooterText(problemText);
                            }
                        } else if (report.getType() == Types.TaskType.Http ||
                                report.getType() == Types.TaskType.HttpStreams) {
                            if (report.getNetDirection() == Types.NetDirection.Download) {
                                if (report.getSuccessfulRepetitions() > 0) {
                                    Integer sustainedThroughput = report.getSustainedThroughput();
                                    if (sustainedThroughput != null && sustainedThroughput > 0) {
                                        downloadFragment.setFooterText(formatSpeed(SpeedTestFragment.this, sustainedThroughput));
                                    } else {
                                        Integer average = report.getAverage();
                                        if (average != null) {
                                            String text = formatSpeed(SpeedTestFragment.this, average);
                                            downloadFragment.setFooterText(text);
                                        } else {
                                            downloadFragment.setFooterText(problemText);
                                        }
                                    }
                                } else {
                                    downloadFragment.setFooterText(problemText);
                                }
                            } else {
                                if (report.getSuccessfulRepetitions() > 0) {
                                    Integer sustainedThroughput = report.getSustainedThroughput();
                                    if (sustainedThroughput != null && sustainedThroughput > 0) {
                                        uploadFragment.setFooterText(formatSpeed(SpeedTestFragment.this, sustainedThroughput));
                                    } else {
                                        Integer average = report.getAverage();
                                        if (average != null) {
                                            String text = formatSpeed(SpeedTestFragment.this, average);
                                            uploadFragment.setFooterText(text);
                                        } else {
                                            uploadFragment.setFooterText(problemText);
                                        }
                                    }
                                } else {
                                    uploadFragment.setFooterText(problemText);
                                }
                            }
                        }
                    }
                }
            });
        }

        // The running-state controls are shown here. ResultLoadTask's result hides them again once
        // the summary loads.
        stopButton.setVisibility(View.VISIBLE);
        restartView.setVisibility(View.GONE);
        showJobListView.setVisibility(View.GONE);
        jobProgressBar.setVisibility(View.VISIBLE);
        taskProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Run the load task to give an overview of latest speed test results.
     */
    public final synchronized void runLoadTask() {
        // A LoadingFragment is created in TestContainer with a new ResultLoadTask as its callback,
        // and its startTask is called.
        FragmentManager f = getChildFragmentManager();
        ViewGroup container = rootView.findViewById(R.id.TestContainer);
        LoadingFragment.newInstance(f, container, new ResultLoadTask()).startTask();
    }

    public class ResultLoadTask extends AsyncTask<Void, Void, Boolean> implements LoadingFragment.LoadingCallback {
        /**
         * Filled by doInBackground and read in onPostExecute to set up the summary. Each stays
         * null when no usable report of its kind exists.
         */
        public Integer pingAverage;
        public Integer downloadSpeed;
        public Integer uploadSpeed;

        @Override
        public Boolean doInBackground(Void... params) {
            // Without a job there is nothing to summarize, and onPostExecute gets false.
            if (job == null) {
                return false;
            }

            MelteMexApp app = (MelteMexApp) appContext.getApplicationContext();
            // The executor must hold at least one download or upload report of type Http or
            // HttpStreams, or any ping or udp report. Otherwise the stored reports are not read.
            boolean isComplete = (app.jobExecutor.httpDownloadReport != null &&
                    app.jobExecutor.httpDownloadReport.getType() == Types.TaskType.Http);

            if (!isComplete) {
                isComplete = (app.jobExecutor.httpDownloadReport != null &&
                        app.jobExecutor.httpDownloadReport.getType() == Types.TaskType.HttpStreams);
            }

            if (!isComplete) {
                isComplete = (app.jobExecutor.httpUploadReport != null &&
                        app.jobExecutor.httpUploadReport.getType() == Types.TaskType.Http);
            }

            if (!isComplete) {
                isComplete = (app.jobExecutor.httpUploadReport != null &&
                        app.jobExecutor.httpUploadReport.getType() == Types.TaskType.HttpStreams);
            }

            if (!isComplete) {
                isComplete = (app.jobExecutor.pingReport != null || app.jobExecutor.udpReport != null);
            }

            if (!isComplete) {
                return false;
            }

            List<TaskReport> reports = app.jobExecutor.getReports();
            for (TaskReport report : reports) {
                // Reports with no successful repetition are skipped, and a later report of the
                // same kind overwrites an earlier one.
                if (report.getSuccessfulRepetitions() == 0)
                    continue;

                if (report.getType() == Types.TaskType.Http ||
                        report.getType() == Types.TaskType.HttpStreams) {
                    if (report.getNetDirection() == Types.NetDirection.Download) {
                        // Sustained throughput is used when non-null, even if 0, otherwise the
                        // average. This differs from the footer rule, which needs it to be
                        // positive.
                        downloadSpeed = (report.getSustainedThroughput() != null) ? report.getSustainedThroughput() : report.getAverage();
                    } else {
                        uploadSpeed = (report.getSustainedThroughput() != null) ? report.getSustainedThroughput() : report.getAverage();
                    }
                } else if (report.getType() == Types.TaskType.Ping ||
                        report.getType() == Types.TaskType.Udp) {
                    pingAverage = report.getAverage();
                }
            }

            // true when at least one of the three values was found.
            return downloadSpeed != null || uploadSpeed != null || pingAverage != null;
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread, so the child fragment manager and views can
            // be used directly.
            FragmentManager f = getChildFragmentManager();
            FragmentTransaction t = f.beginTransaction();

            if (result) {
                // The ping or udp average is passed to the comparison as messagingSpeed.
                ComparisonFragment comparisonFragment = new ComparisonFragment();
                comparisonFragment.messagingSpeed = pingAverage;
                comparisonFragment.downloadSpeed = downloadSpeed;
                comparisonFragment.uploadSpeed = uploadSpeed;
                summaryFragment = comparisonFragment;
                t.replace(R.id.TestContainer, summaryFragment, null);
            }

            // The live drawing is removed in the same transaction, whether or not a summary was
            // added.
            if (currentFragment != null) {
                t.remove(currentFragment);
            }

            // Committing with state loss allowed lets the result be shown even if the task
            // finishes after the fragment's state was saved.
            t.commitAllowingStateLoss();

            // On both results the stop button is hidden and the restart and job-list controls
            // appear.
            stopButton.setVisibility(View.GONE);
            restartView.setVisibility(View.VISIBLE);
            showJobListView.setVisibility(View.VISIBLE);
        }

        @Override
        public String getMessage() {
            return appContext.getString(R.string.loading);
        }
    }

    /**
     * The box for the task's type and direction gets the spinning outline image. Ping and Udp go
     * to latency; Http and HttpStreams go to upload for the Upload direction, otherwise download.
     * A null task or any other type changes nothing.
     */
    public final void applyRotation(Task task) {
        if (task == null) {
            return;
        }

        if (task.getType() == Types.TaskType.Ping ||
                task.getType() == Types.TaskType.Udp) {
            latencyFragment.setImage(R.drawable.button_circle_outside, rotateAnimation);
        } else if (task.getType() == Types.TaskType.Http) {
            if (((HttpTask) task).getNetDirection() == Types.NetDirection.Upload) {
                uploadFragment.setImage(R.drawable.button_circle_outside, rotateAnimation);
            } else {
                downloadFragment.setImage(R.drawable.button_circle_outside, rotateAnimation);
            }
        } else if (task.getType() == Types.TaskType.HttpStreams) {
            if (((HttpStreamsTask) task).getNetDirection() == Types.NetDirection.Upload) {
                uploadFragment.setImage(R.drawable.button_circle_outside, rotateAnimation);
            } else {
                downloadFragment.setImage(R.drawable.button_circle_outside, rotateAnimation);
            }
        }
    }

    public final void showTypeFragment() {
        MelteMex sharedInstance = MelteMex.sharedInstance();
        if (sharedInstance == null) {
            return;
        }

        // The type comes from the running task when there is one. Otherwise it is the first task
        // in the job's list, so a drawing can show before the first task starts.
        Types.TaskType taskType = Types.TaskType.Unknown;

        if (sharedInstance.getRunningJob() != null) {
            RunningTask runningTask = sharedInstance.getRunningTask();
            if (runningTask != null) {
                taskType = runningTask.getTask().getType();
            }
        }

        if (taskType == Types.TaskType.Unknown) {
            // Uses job directly, so job must be set when no task is running.
            List<Task> taskList = job.getTaskList();
            if (taskList != null && taskList.size() > 0) {
                taskType = taskList.get(0).getType();
            }
        }

        // Ping and Udp map to PingFragment; Http, HttpStreams and Ftp to SpeedometerFragment;
        // Browsing to WebFragment. Any other type leaves currentFragment as it was, and that
        // earlier instance is placed again if not null.
        if (taskType == Types.TaskType.Ping || taskType == Types.TaskType.Udp) {
            currentFragment = new PingFragment();
        } else if (taskType == Types.TaskType.Http ||
                taskType == Types.TaskType.HttpStreams ||
                taskType == Types.TaskType.Ftp) {
            currentFragment = new SpeedometerFragment();
        } else if (taskType == Types.TaskType.Browsing) {
            currentFragment = new WebFragment();
        }

        if (currentFragment != null) {
            FragmentManager f = getChildFragmentManager();
            FragmentTransaction t = f.beginTransaction();
            t.replace(R.id.DrawingContainer, currentFragment, null);
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            t.commit();
        }
    }

    private static String formatLatency(Context context, Integer latency) {
        // The raw value is divided by 1000, and the seconds format is used only when the quotient
        // is above 1. For example, 1500 gives 1.5 in the seconds format, while 800 and also
        // exactly 1000 keep the raw value in the milliseconds format.
        float latencyMillis = ((float) latency) / 1000f;
        if (latencyMillis > 1f) {
            return String.format(context.getString(R.string.sec_format), latencyMillis);
        } else {
            return String.format(context.getString(R.string.msec_format), latency);
        }
    }

    /**
     * Reads appContext from the given fragment, so that fragment must have passed onCreateView.
     */
    public static String formatSpeed(SpeedTestFragment fragment, Integer netSpeed) {
        // The value is divided by 1000 twice, and the Mbps format is used only above 1. For
        // example, 2,500,000 gives 2.5 in the Mbps format, 640,000 gives 640 in the kbps format,
        // and exactly 1,000,000 gives 1000 in the kbps format.
        float kiloBits = ((float) netSpeed) / 1000f;
        float megaBits = kiloBits / 1000f;
        if (megaBits > 1f) {
            return String.format(fragment.appContext.getString(R.string.mbps_format), megaBits);
        } else {
            return String.format(fragment.appContext.getString(R.string.kbps_format), kiloBits);
        }
    }

    /**
     * Declares no methods; the job-list click casts the host to JobTestFragment to reach
     * showJobList.
     */
    public interface ListHost {
    }
}
